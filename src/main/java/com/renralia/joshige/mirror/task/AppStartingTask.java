/*
 * Reports an app launch to the JOSHIGE server with the app ID and cookies. On reply it reads
 * sns_id, log_flag and call_back from the JSON, saves a log through JsgLogHelper and stores the
 * callback URL. It saves the returned SNS ID as start data only when none was stored before, and
 * it stops at the first parse error.
 */
package com.renralia.joshige.mirror.task;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.JsgLogHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.json.JSONObject;

/**
 * ゲーム起動時の処理
 *
 */
public class AppStartingTask {

	/**
	 * ゲーム起動時の処理
	 *
	 */
	public void execute() {
		BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.JOSHIGE, App.getInstance()
				.getString(R.string.jsg_app_start_url));

		String appId;
		// debug_flag "1" selects the test app ID and any other value selects the production one;
		// the callback reuses the same ID for the log helper.
		if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
			appId = App.getInstance().getString(R.string.test_app_id);
		} else {
			appId = App.getInstance().getString(R.string.app_id);
		}
		request.addParams("app_id", appId);
		request.setAddCookie();

		new BaseHttpRequestTask() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				JsgCommonHelper joshigeCommonHelper = new JsgCommonHelper(App.getInstance());
				if (result == "") {
					return;
				}
				JSONObject responseJson = null;
				try {
					responseJson = new JSONObject(result);

					String url;

					// The log helper's base URL follows the same debug_flag switch as the app ID.
					if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
						url = App.getInstance().getString(R.string.joshige_test_url);
					} else {
						url = App.getInstance().getString(R.string.joshige_url);
					}

					JsgLogHelper jsgLogHelper = new JsgLogHelper(App.getInstance(),
							url,
							appId,
							App.getInstance().getString(R.string.advertisement_flag),
							App.getInstance().getString(R.string.advertisement_type));

					// getString throws when a key is missing, so a reply that lacks any of these
					// three skips the log, callback and start-data saves.
					String snsId = responseJson.getString("sns_id");
					String logFlag = responseJson.getString("log_flag");
					String callBack = responseJson.getString("call_back");

					// ログ保存
					jsgLogHelper.saveJoshigeLog(snsId, logFlag);

					// コールバックURL保持
					Preference.saveCallbackUrl(callBack);

					Preference.loadAppStartData(joshigeCommonHelper);
					String appSnsId = joshigeCommonHelper.getAppSnsId();
					String appStartTime = joshigeCommonHelper.getAppStartTime();
					// Start data is written only while the stored SNS ID is empty, so later
					// launches keep the first ID.
					if (appSnsId.equals("")) {
						joshigeCommonHelper.setAppSnsId(snsId);
						joshigeCommonHelper.setAppStartTime(appStartTime);
						Preference.saveAppStartData(joshigeCommonHelper);
					}
				} catch (Exception e) {
				}
			}

		}.execute(request);
	}
}
