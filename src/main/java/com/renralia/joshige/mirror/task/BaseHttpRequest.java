/*
 * Wraps one HttpURLConnection request. The constructor resolves the URL through
 * HttpRequestUrlType, keeps the part before the query and moves any query parameters into the
 * parameter list. Callers then add parameters and flags and call execute on a worker thread.
 * execute sends the parameters as a query string for GET or as a form body for POST, and returns
 * either the decoded body or the Location header, or "" after any exception. getCookie reads the
 * cookies captured by the CookieManager that execute installs, so it needs a prior execute.
 */
package com.renralia.joshige.mirror.task;

import android.net.Uri;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.JsgCommonHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

// ResponseCodeは関知しない

/**
 * HttpURLConnectionのベースクラス
 *
 */
public class BaseHttpRequest {

	// ＜フィールド＞

	/** リクエストパラメータ */
	private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

	/** クエリを除いたURLの文字列 */
	private String requestUrlLeftPartString;

	/** Cookieのマネージャ */
	private CookieManager manager;

	/** Cookieのストア */
	private CookieStore store;

	/** 同期先のレスポンスURLの返却を行う場合 */
	private boolean isResponseUrl = false;

	/** Cookieをセットするフラグ */
	private Boolean isSetCookie = false;

	/** JoshigeCommonIf */
	private JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());

	/** User-Agent */
	private final String userAgent = mJoshigeCommonIf.getUserAgent();

	/** request method種別 */
	private RequestMethod methodType;

	// ＜メソッド＞

	/**
	 * コンストラクタ
	 *
	 * @param methodType
	 *            メソッドタイプ
	 * @param urlType
	 *            URL種別
	 * @param url
	 *            リクエストするURL
	 */
	public BaseHttpRequest(RequestMethod methodType, HttpRequestUrlType urlType, String url) {
		this.methodType = methodType;
		String httpRequestUrl = HttpRequestUrlType.getUrl(urlType, url);
		// The query is cut off here because prepare appends the parameters again for GET, and
		// keeping it would send them twice.
		requestUrlLeftPartString = this.getLeftPart(httpRequestUrl);
		setDefaultParameter(httpRequestUrl);
	}

	/**
	 * リクエストのパラメータ追加
	 *
	 * @param paramStr
	 *            パラメータ名
	 * @param paramValue
	 *            パラメータ値
	 */
	public void addParams(String paramStr, String paramValue) {
		params.add(new BasicNameValuePair(paramStr, paramValue));
	}

	/**
	 * URLに含まれるクエリパラメータをrequestにセット
	 *
	 * @param httpRequestUrl リクエストURL
	 */
	private void setDefaultParameter(String httpRequestUrl) {
		Uri url = Uri.parse(httpRequestUrl);
		for (String p : url.getQueryParameterNames()) {
			this.addParams(p, url.getQueryParameter(p));
		}
	}

	/**
	 * URLからクエリを除いた文字列（scheme、authority、path）を返す
	 *
	 * @param httpRequestUrl リクエストURL
	 * @return クエリを除いたURLの文字列
	 */
	private String getLeftPart(String httpRequestUrl) {
		String url = "";

		try {
			Uri uri = Uri.parse(httpRequestUrl);
			// Only scheme, host, port and path are rebuilt. Uri.getPort gives -1 when no port is
			// present, which URL treats as the default port.
			URL baseUrl = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath());
			url = baseUrl.toString();
		} catch (Exception e) {
			// 取得に失敗したらURL全文を使う
			url = Uri.parse(httpRequestUrl).toString();
		}

		return url;
	}

	/**
	 * 実行
	 *
	 * @return 非同期処理のレスポンス結果
	 */
	public String execute() {
		HttpURLConnection con = null;
		try {
			// A new manager is made on each call. store is null until getCookie fills it, so the
			// first call uses a default in-memory store. Setting the manager as the process-wide
			// default lets HttpURLConnection record response cookies.
			manager = new CookieManager(store, CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(manager);
			con = this.prepare();

			// With setAddCookie, the cookies the WebView holds for the query-less URL are sent as
			// the Cookie header.
			if (isSetCookie) {
				con.setRequestProperty("Cookie",
						android.webkit.CookieManager.getInstance().getCookie(requestUrlLeftPartString));
			}

			// POST writes the parameters as the body, while GET has already put them in the URL in
			// prepare.
			if (methodType.equals(RequestMethod.POST)) {
				con.setDoOutput(true);
				// writeBytes writes the low byte of each char, which is enough for URL-encoded
				// text because it is ASCII.
				String content = new String(this.getParam());
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(content);
				wr.flush();
				wr.close();
			}
			con.connect();

			if (isResponseUrl) {
				return getHttpRedirectParam(con);
			} else {
				return this.getHttpSource(con);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		// Reached only after an exception was caught and logged; "" is the failure value callers
		// receive.
		return "";
	}

	/**
	 * GETの時はURLにクエリを付与
	 *
	 * @return 設定したクエリストリング
	 */
	private String setQueryParam() {
		// Example: GET with a=1 gives "?a=1&" followed by the timestamp parameter; POST gives "".
		return methodType.equals(RequestMethod.GET) ? ("?" + getParam()) : "";
	}

	/**
	 * 準備処理
	 *
	 * @return HttpURLConnection
	 * @throws Exception 発生したExceptionを投げる
	 */
	private HttpURLConnection prepare() throws Exception {
		String param = this.setQueryParam();
		HttpURLConnection con = null;

		try {
			con = (HttpURLConnection) new URL(requestUrlLeftPartString + param).openConnection();
			// Caching is off so each call reaches the server.
			con.setUseCaches(false);
			con.setRequestMethod(methodType.getMethodName());
			con.setRequestProperty("User-Agent", userAgent);
		} catch (Exception e) {
			// The connection is released if setup fails partway, and the exception is rethrown to
			// execute.
			if (con != null) {
				con.disconnect();
			}
			throw e;
		}

		return con;
	}

	/**
	 * Http通信で取得されたデータ（ソース）を取得
	 *
	 * @param con HttpURLConnection
	 * @return リクエスト先のHTML
	 * @throws Exception 発生したExceptionを投げる
	 */
	private String getHttpSource(HttpURLConnection con) throws Exception {
		InputStream is = null;
		String source = "";
		try {
			ByteArrayOutputStream src = new ByteArrayOutputStream();
			try {
				is = con.getInputStream();

				byte[] bytes;
				for (;;) {
					bytes = new byte[1024];
					int length = is.read(bytes);
					// read returns -1 at end of stream. Data is read in 1024-byte chunks, and the
					// bytes are decoded together with character_code once reading ends.
					if (length <= 0) {
						break;
					}
					src.write(bytes, 0, length);
				}
			} catch (Exception e) {
				// After a read error is logged, the bytes received so far are still decoded and
				// returned.
				e.printStackTrace();
			}
			// The charset name comes from character_code; an unknown name throws out of this
			// method and execute turns it into "".
			source = src.toString(App.getInstance().getString(R.string.character_code));
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return source;
	}

	/**
	 * リダイレクト先のparamを取得
	 *
	 * @param con HttpURLConnection
	 * @return リダイレクト先のurl
	 * @throws Exception 発生したExceptionを投げる
	 */
	private String getHttpRedirectParam(final HttpURLConnection con) throws Exception {
		String redirectUrl = "";
		try {
			con.setInstanceFollowRedirects(false);
			redirectUrl = con.getHeaderField("location");
		} catch (Exception e) {
		}

		return redirectUrl.toString();
	}

	/**
	 * クッキーを付けるようにセット
	 */
	public void setAddCookie() {
		isSetCookie = true;
	}

	/**
	 * リクエストで取得されたCookieを取得
	 *
	 * @return Cookie文字列
	 */
	public String getCookie() {
		// This uses the manager from the last execute. Keeping its store in the field makes the
		// next execute's new manager reuse the same cookie store.
		store = manager.getCookieStore();
		List<HttpCookie> cookies = store.getCookies();
		String cookieString = "";
		if (cookies != null) {
			for (int i = 0; i < cookies.size(); i++) {
				HttpCookie cookie = cookies.get(i);
				if (cookieString.equals("")) {
					// Example: cookies a=1 and b=2 give "a=1; b=2"; no cookies give "".
					cookieString = cookie.getName() + "=" + cookie.getValue();
				} else {
					cookieString = cookieString + "; " + cookie.getName() + "=" + cookie.getValue();
				}
			}
		}
		return cookieString;
	}

	/**
	 * Makes execute return the Location header instead of the body.
	 */
	public void setResponseUrl() {
		isResponseUrl = true;
	}

	/**
	 * パラメータが入った配列からURLのクエリを生成
	 *
	 * @return パラメータを文字列に変換して返す
	 */
	private String getParam() {
		// Each call appends a fresh timestamp to the shared list; execute reaches it once, through
		// prepare for GET or the POST branch.
		params.add(new BasicNameValuePair(App.getInstance().getString(R.string.param_timestamp),
				mJoshigeCommonIf.getTimeStamp()));

		// Names and values are form-encoded with the character_code charset and joined by &.
		return URLEncodedUtils.format(params, App.getInstance().getString(R.string.character_code));
	}
}
