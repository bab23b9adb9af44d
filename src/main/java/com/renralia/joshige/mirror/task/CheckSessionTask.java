/*
 * Checks the app session with the JOSHIGE server by POSTing the call kind and the stored session
 * ID with WebView cookies. The constructor starts WebView cookie syncing before any request. At
 * app start ("0"), a reply whose status and member_status are both "0" wipes the WebView cookies,
 * each listed preference group and the VLink data, and the delegate is then called. At a transfer
 * ("1") the reply is ignored, and for any other call kind no request is sent and the delegate is
 * never called.
 */
package com.renralia.joshige.mirror.task;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.util.Preference;

import org.json.JSONObject;

/**
 * セッションチェック
 *
 */
public class CheckSessionTask {

	/** アプリ起動時 */
	private static final String CALL_KIND_APP_START = "0";

	/** ゲーム画面遷移時 */
	private static final String CALL_KIND_TRANSFER = "1";

	/** 実行タイミング */
	private String callKind;

	/**
	 * 初期化
	 *
	 * @param callKind 実行タイミング
	 */
	public CheckSessionTask(String callKind) {
		this.callKind = callKind;
		// createInstance must come before getInstance, which throws otherwise; startSync starts
		// periodic syncing of WebView cookies to storage.
		CookieSyncManager.createInstance(App.getInstance());
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * 実行
	 *
	 * @param delegate コールバック
	 */
	public void execute(final TaskDelegate<Void> delegate) {
		BaseHttpRequest request = new BaseHttpRequest(RequestMethod.POST, HttpRequestUrlType.JOSHIGE, App.getInstance()
				.getString(R.string.session_check_url));

		request.addParams("call_kind", callKind);
		request.addParams("app_session_id", Preference.getSessionId());
		request.setAddCookie();

		// Only this branch reads the reply and calls the delegate.
		if (callKind.equals(CALL_KIND_APP_START)) {
			new BaseHttpRequestTask() {

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					try {
						// A failed request returns the literal "" from execute, which matches
						// here; the return still passes through finally, so the delegate is
						// called.
						if (result == "") {
							return;
						}

						JSONObject responseJson = new JSONObject(result);
						String status = responseJson.getString("status");
						String memberStatus = responseJson.getString("member_status");

						// 両ステータスが0の場合のみデータを削除
						if (!status.equals("0")) {
							return;
						}
						if (!memberStatus.equals("0")) {
							return;
						}
						// Cookies are cleared first, then each preference group in order; a
						// throwing call skips the remaining steps, and the delegate is still
						// notified.
						CookieManager.getInstance().removeAllCookie();
						// 初回起動データの削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_app_start_data));
						// データ復旧の削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_recovery));
						// ログインの削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_login));
						// 課金の削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_charge));
						// ログの削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_joshigelog));
						// KPIの削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_kpi));
						// ポップアップバナーの削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_popup_bannaer));
						// ダウンロードの削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_download));
						// アドIDの削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_ad_id_regist));
						// 広告配信の削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_adstore));
						// Tokenの削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_token));
						// footer情報の削除
						Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_footer));
						// VLinkデータの削除
						VLinkHelper.deleteVLinkData();
					} catch (Exception e) {
					} finally {
						// Runs on every path of this callback, including parse failures and the
						// early returns.
						delegate.onCompleted(null);
					}
				}
			}.execute(request);
		} else if (callKind.equals(CALL_KIND_TRANSFER)) {
			// The reply is sent but not inspected, and the delegate is not called.
			new BaseHttpRequestTask() {

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
				}
			}.execute(request);
		}
	}
}
