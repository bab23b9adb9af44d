/*
 * Reports purchase-flow events to the platform server as background HTTP POSTs. Each public send
 * method starts a LogAsyncTask, whose mode picks one of three POST routines. Every routine posts a
 * single form field, send_data, holding a JSON object, and sends the agent string from
 * JsgCommonHelper and the cookies that CookieManager holds for the URL. Values come from two
 * sources: the JsgChargeHelper's loaded data, and the SNS id, product id, charge info id and log
 * flag kept in a private SharedPreferences file written by saveJoshigeLog and
 * saveChargeRequestData. ProblemReport runs only while the stored log flag is "1", and it first
 * asks IabHelper whether the product is already purchased.
 */
package com.renralia.joshige.mirror.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.renralia.joshige.mirror.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JsgLogHelper {

	// ----------------------------
	// constant
	// ----------------------------
	private static final boolean JSG_LOG = true;	// ログ出力ON/OFF
	/**
	 * Paths are appended directly to joshigePfUrl; no separator is inserted between the base and
	 * the path.
	 */
	private static final String JSG_CHARGE_START_HISTORY_URL  = "android_app/charge_start_history";
	private static final String JSG_START_HELPER_TIMER_URL    = "android_app/start_helper_timer";
	private static final String JSG_PROBLEM_REPORT_URL        = "android_app/problem_report";
	
	/**
	 * Keys in the SharedPreferences file named by preference_name_joshigelog; saveJoshigeLog,
	 * saveChargeRequestData, loadLogFlag and loadJoshigeLogParam all use this file.
	 */
	private static final String PREFERENCE_KEY_SNS_ID         = "sns_id";
	private static final String PREFERENCE_KEY_PRODUCT_ID     = "product_id";
	private static final String PREFERENCE_KEY_CHARGE_INFO_ID = "u_charge_info_id";
	private static final String PREFERENCE_KEY_LOG_FLAG       = "log_flag";
	
	/**
	 * Stored values of the log flag: "1" allows one ProblemReport, and "0", also the default when
	 * the flag is unset, blocks it.
	 */
	private static final String LOG_OUTPUT                    = "1";
	private static final String LOG_NOT_OUTPUT                = "0";
	
	/**
	 * JSON field names inside the posted send_data value.
	 */
	private static final String PARAM_U_CHARGE_INFO_ID        = "u_charge_info_id";
	private static final String PARAM_SNS_ID                  = "sns_id";
	private static final String PARAM_PRODUCT_ID              = "product_id";
	private static final String PARAM_HELPER_STEP_PROGRESS    = "helper_step_progress";
	private static final String PARAM_REST_TRANSACTION_CNT    = "rest_transaction_count";
	private static final String PARAM_APP_ID                  = "app_id";
	private static final String PARAM_APP_VERSION             = "app_version";
	private static final String PARAM_RESPONSE_TYPE           = "response_type";
	private static final String PARAM_ACTION_TYPE             = "action_type";
	
	// 非同期の処理の種類
	private enum AsyncTaskMode {
		/**
		 * Selects which POST routine LogAsyncTask.doInBackground runs.
		 */
		ChargeStartHistory,
		StartHelperTimer,
		ProblemReport,
	}		
	
	//----------------------------
	// valiable
	//----------------------------
	private Context context;
	private JsgCommonHelper jsgCommonIf; 	// 共通IF
	private JsgChargeHelper jsgChargeIf;	// 決済IF
	/**
	 * ProblemReport replaces this with a new instance; StartHelperTimer reads helper step progress
	 * from whichever instance is current when its task runs.
	 */
	private IabHelper           billingHelper;		// Helper処理用
	// JOSHIGE PFのURL
	private String joshigePfUrl;
	// アプリID
	private String appId;
	
	//ASyncセッティング値
	// SnsID
	private String snsId;
	// 選択された商品ID
	private String productId;
	// チャージ情報ID
	private String uChargeInfoId;
	// アイテムの購入件数
	private String restTransactionCnt;

	// ----------------------------
	// methods
	// ----------------------------
	public JsgLogHelper(Context context, String joshigePfUrl, String appId, String siteId, String pointUrl) {
		// siteId and pointUrl are only passed on to JsgChargeHelper; startSetup is not called on
		// the IabHelper made here, and ProblemReport builds and sets up its own.
		this.jsgCommonIf = new JsgCommonHelper(context);
		this.jsgChargeIf = new JsgChargeHelper(context,appId,siteId, pointUrl);
		this.billingHelper = new IabHelper(context);
		this.context      = context;
		this.joshigePfUrl = joshigePfUrl;
		this.appId        = appId;
	}
	
	/*
	 * 決済開始履歴の送信メソッド
	 */
	public void ChargeStartHistory(){
		// The task ignores its String argument; the one-element array only satisfies execute.
		// AsyncTask.execute must be called on the UI thread, and each task instance can run once,
		// so a new one is made per call.
		LogAsyncTask asyncTask = new LogAsyncTask(AsyncTaskMode.ChargeStartHistory);
		
		String[] tempArray = {""};
		asyncTask.execute(tempArray);
	}
	/*
	 * ヘルパーステップ進捗の送信メソッド
	 */
	public void StartHelperTimer(){
		LogAsyncTask asyncTask = new LogAsyncTask(AsyncTaskMode.StartHelperTimer);
		
		String[] tempArray = {""};
		asyncTask.execute(tempArray);
	}
	/*
	 * 問題報告メソッド
	 */
	public void ProblemReport(){
		
		// Nothing is sent unless the stored flag is "1". The flag is then reset to "0" before
		// sending, and the empty sns_id leaves the stored id unchanged, so each time the flag is
		// set to "1" it allows one report, even if that send fails.
		if(!LOG_OUTPUT.equals(loadLogFlag())) return;
		// ログ送信フラグを初期化
		saveJoshigeLog("", LOG_NOT_OUTPUT);
		
		// 保存済みのログ用パラメータを取得
		loadJoshigeLogParam();
		
		// Helper機能から購入済みのデータを取得
		billingHelper = new IabHelper(context);
		
		// The stored parameters are loaded before setup, so productId is ready when the callback
		// runs. The callback does not check whether setup succeeded: a non-null purchase record
		// for productId sets restTransactionCnt to "1", otherwise "0". Only then is the task
		// started, because sendPostProblemReport reads that field.
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				
				if(billingHelper.checkPurchasedItem(productId) != null){
					// 同じ商品が購入済みなので購入件数をセット
					restTransactionCnt = "1";
				}else{
					// 購入済みの商品がないのでデフォルト値
					restTransactionCnt = "0";
				}
				// バックグランドで実行する為の処理
				LogAsyncTask asyncTask = new LogAsyncTask(AsyncTaskMode.ProblemReport);
				
				String[] tempArray = {""};
				asyncTask.execute(tempArray);
			}
		});
	}
	
	/*
	 * ごしげ情報の保存
	 */
	public void saveJoshigeLog(String sns_id, String log_flg) {
		// Writes only non-empty arguments, so passing "" keeps the existing value; commit writes
		// synchronously on the calling thread.
		SharedPreferences localStorage
				= context.getSharedPreferences(
				context.getString(R.string.preference_name_joshigelog),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = localStorage.edit();
		if(!sns_id.equals("")){
			editor.putString(PREFERENCE_KEY_SNS_ID, sns_id);
		}
		if(!log_flg.equals("")){
			editor.putString(PREFERENCE_KEY_LOG_FLAG, log_flg);
		}
		editor.commit();
	}
	/*
	 * 決済に必要なパラメータの保存
	 */
	public void saveChargeRequestData(String product_id,String u_charge_info_fid) {
		SharedPreferences localStorage
				= context.getSharedPreferences(
				context.getString(R.string.preference_name_joshigelog),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = localStorage.edit();

		// Both values are written as given, including empty strings, unlike in saveJoshigeLog.
		editor.putString(PREFERENCE_KEY_PRODUCT_ID, product_id);
		editor.putString(PREFERENCE_KEY_CHARGE_INFO_ID, u_charge_info_fid);

		editor.commit();
	}
	
	/*
	 * ログ出力フラグの取得
	 */
	public String loadLogFlag() {
		SharedPreferences localStorage
				= context.getSharedPreferences(
				context.getString(R.string.preference_name_joshigelog),
				Context.MODE_PRIVATE);

		// Returns "0" when the flag was never stored.
		return localStorage.getString(PREFERENCE_KEY_LOG_FLAG, LOG_NOT_OUTPUT);
	}
	
	/*
	 * jsgに必要なパラメータの取得
	 */
	private void loadJoshigeLogParam() {
		SharedPreferences localStorage
				= context.getSharedPreferences(
				context.getString(R.string.preference_name_joshigelog),
				Context.MODE_PRIVATE);

		// Fills the shared fields that the POST routines read; a missing charge info id defaults
		// to "0", and the other two default to empty.
		snsId         = localStorage.getString(PREFERENCE_KEY_SNS_ID, "");
		productId     = localStorage.getString(PREFERENCE_KEY_PRODUCT_ID, "");
		uChargeInfoId = localStorage.getString(PREFERENCE_KEY_CHARGE_INFO_ID, "0");
	}
	
	/**
	 * 
	 * 
	 * JSGログの為の非同期処理のクラス
	 * 
	 */
	private class LogAsyncTask extends AsyncTask<String, Integer, Long> {

		private AsyncTaskMode asyncMode;
		
		private LogAsyncTask(AsyncTaskMode mode) {
			asyncMode = mode;			
		}
		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Long doInBackground(String... contents) {
			// Runs on a background thread, where the mode set in the constructor picks the
			// routine; the returned 0 is unused, since onPostExecute is empty.
			if (AsyncTaskMode.ChargeStartHistory == asyncMode) {
				sendPostChargeStartHistory();	// Httpコネクションを作成し、データを送信する。
			}else if(AsyncTaskMode.StartHelperTimer == asyncMode){
				sendPostStartHelperTimer();
			}else if(AsyncTaskMode.ProblemReport == asyncMode){
				sendPostProblemReport();
			}
			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Long result) {

		}
		
		/**
		 * 決済開始履歴送信
		 * 
		 * HttpClient4を使用しHTTP Post接続する。
		 */
		protected void sendPostChargeStartHistory() {
			
			// Posts the charge start history using the charge helper's data instead of this
			// class's stored preferences.
			String requestURL = joshigePfUrl + JSG_CHARGE_START_HISTORY_URL;
			
			HttpPost httpPost      = new HttpPost(requestURL);

			String user_agent = jsgCommonIf.getUA();	
			
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			// httpParameters is the client's own params object, so the timeouts set on it (5000 ms
			// to connect, 10000 ms between reads) and the agent string apply to this client.
			HttpParams httpParameters = defaultHttpClient.getParams();
			//Redirectは使用しない
			defaultHttpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(defaultHttpClient.getParams(), false);//100-continueは無効とする。
			// タイムアウトを設定  
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			//Socketのタイムアウトを設定  
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			httpParameters.setParameter("http.useragent",user_agent);
			
			//CookieManagerからCookie取得
			CookieManager cm = CookieManager.getInstance();
			// Cookies that the WebView side holds for this URL are forwarded with the request.
			String cookieStr = cm.getCookie(requestURL);
			
			httpPost.setHeader("Cookie",cookieStr);
			
			String sendData = "";
			
			// loadData runs before the getters below are read.
			jsgChargeIf.loadData();
			//postsの設定
			try {
				JSONObject postJson = new JSONObject();
				postJson.put(PARAM_U_CHARGE_INFO_ID, jsgChargeIf.getChargeInfoId());
				postJson.put(PARAM_SNS_ID, jsgChargeIf.getSnsId());
				postJson.put(PARAM_APP_ID, appId);
				postJson.put(PARAM_APP_VERSION, jsgCommonIf.getVersionCode());
				
				// If building the JSON throws, sendData stays empty, and an empty send_data field
				// is still posted.
				sendData = postJson.toString();
				
			}catch (JSONException e) {
				
			}
							    	
			ArrayList<BasicNameValuePair> arrayPostStr = new ArrayList<BasicNameValuePair>();
						
			arrayPostStr.add(new BasicNameValuePair("send_data",sendData));		
			
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(arrayPostStr, "utf-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {									
				// The status code is read but discarded and every exception is caught, so the
				// caller gets no result either way; shutdown then releases the connection manager
				// in both cases.
				defaultHttpClient.execute(httpPost).getStatusLine().getStatusCode();
			}catch (Exception e) {
			}
			defaultHttpClient.getConnectionManager().shutdown();
		}		
		
		protected void sendPostStartHelperTimer() {
			String requestURL = joshigePfUrl + JSG_START_HELPER_TIMER_URL;

			HttpPost httpPost      = new HttpPost(requestURL);

			String user_agent = jsgCommonIf.getUA();	
			
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			HttpParams httpParameters = defaultHttpClient.getParams();
			//Redirectは使用しない
			defaultHttpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(defaultHttpClient.getParams(), false);//100-continueは無効とする。
			// タイムアウトを設定  
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			//Socketのタイムアウトを設定  
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			httpParameters.setParameter("http.useragent",user_agent);
			
			//CookieManagerからCookie取得
			CookieManager cm = CookieManager.getInstance();
			String cookieStr = cm.getCookie(requestURL);
			
			httpPost.setHeader("Cookie",cookieStr);			
			// 保存済みのログ用パラメータを取得
			loadJoshigeLogParam();
			
			// loadJoshigeLogParam, just above, refreshes snsId and uChargeInfoId from preferences
			// on this background thread before they go into the JSON.
			String sendData        = "";			
			// ヘルパーステップ進捗と保存済みの情報をセット
			try {
				JSONObject postJson = new JSONObject();
				// Helper step progress is taken from billingHelper as it stands when the task
				// runs.
				postJson.put(PARAM_HELPER_STEP_PROGRESS, billingHelper.getHelperStepProgress());
				postJson.put(PARAM_U_CHARGE_INFO_ID, uChargeInfoId);
				postJson.put(PARAM_SNS_ID, snsId);
				postJson.put(PARAM_APP_ID, appId);
				postJson.put(PARAM_APP_VERSION, jsgCommonIf.getVersionCode());
				sendData = postJson.toString();
			} catch (JSONException e) {}
			
			ArrayList<BasicNameValuePair> arrayPostStr = new ArrayList<BasicNameValuePair>();
			arrayPostStr.add(new BasicNameValuePair("send_data",sendData));
			
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(arrayPostStr, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}		
			
			try {									
				defaultHttpClient.execute(httpPost).getStatusLine().getStatusCode();
			} catch(Exception e) {
			}
			defaultHttpClient.getConnectionManager().shutdown();
		}
		
		protected void sendPostProblemReport() {
			String requestURL = joshigePfUrl + JSG_PROBLEM_REPORT_URL;

			HttpPost httpPost      = new HttpPost(requestURL);

			String user_agent = jsgCommonIf.getUA();	
			
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			HttpParams httpParameters = defaultHttpClient.getParams();
			//Redirectは使用しない
			defaultHttpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(defaultHttpClient.getParams(), false);//100-continueは無効とする。
			// タイムアウトを設定  
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			//Socketのタイムアウトを設定  
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			httpParameters.setParameter("http.useragent",user_agent);
			
			//CookieManagerからCookie取得
			CookieManager cm = CookieManager.getInstance();
			String cookieStr = cm.getCookie(requestURL);
			
			httpPost.setHeader("Cookie",cookieStr);

			
			// The charge data and its saved response are loaded before the JSON is built, so
			// getAction and getResponseCode are read after both loads in the purchased branch.
			jsgChargeIf.loadData();
			// レスポンスを読み込む
			jsgChargeIf.loadResponseData();
			// 保存済みのログ用パラメータを取得
			loadJoshigeLogParam();
			
			String sendData = "";
			//postsの設定
			try {
				JSONObject postJson = new JSONObject();
				// 購入済みの商品が無い場合はsns_id以外に既定値をセット
				if("0".equals(restTransactionCnt)){
					postJson.put(PARAM_PRODUCT_ID, "blank");
					postJson.put(PARAM_SNS_ID, snsId);
					postJson.put(PARAM_U_CHARGE_INFO_ID, "0");
					postJson.put(PARAM_REST_TRANSACTION_CNT, restTransactionCnt);
					postJson.put(PARAM_APP_ID, appId);
					postJson.put(PARAM_APP_VERSION, jsgCommonIf.getVersionCode());		
					postJson.put(PARAM_ACTION_TYPE, "0");
					postJson.put(PARAM_RESPONSE_TYPE, "0");
				}else{
					postJson.put(PARAM_PRODUCT_ID, productId);
					postJson.put(PARAM_SNS_ID, snsId);
					postJson.put(PARAM_U_CHARGE_INFO_ID, uChargeInfoId);
					postJson.put(PARAM_REST_TRANSACTION_CNT, restTransactionCnt);
					postJson.put(PARAM_APP_ID, appId);
					postJson.put(PARAM_APP_VERSION, jsgCommonIf.getVersionCode());
					postJson.put(PARAM_ACTION_TYPE, jsgChargeIf.getAction());
					postJson.put(PARAM_RESPONSE_TYPE, String.valueOf(jsgChargeIf.getResponseCode()));
				}
				
				
				sendData = postJson.toString();
			} catch (JSONException e) {}

			
			ArrayList<BasicNameValuePair> arrayPostStr = new ArrayList<BasicNameValuePair>();
						
			arrayPostStr.add(new BasicNameValuePair("send_data",sendData));		
			
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(arrayPostStr, "utf-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
						
			try {									
				// As in the other routines, the result is ignored and errors are caught before
				// shutdown.
				defaultHttpClient.execute(httpPost).getStatusLine().getStatusCode();
			}catch(Exception e) {
			}
			defaultHttpClient.getConnectionManager().shutdown();
		}		
	}
}
