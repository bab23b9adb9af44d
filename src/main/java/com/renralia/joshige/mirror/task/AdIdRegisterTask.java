/*
 * Registers advertising identifiers with the SITE server. It builds a GET request carrying the
 * stored SNS ID, the VLink ad code, a VLink terminal key and the app start time, attaches WebView
 * cookies, and runs it on a background task. Only a JSON reply whose "result" is "1" is recorded
 * in Preference as a successful registration.
 */
package com.renralia.joshige.mirror.task;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.json.JSONObject;

/**
 * ID登録
 *
 */
public class AdIdRegisterTask {

	/**
	 * ID登録
	 *
	 */
	public void execute() {
		// ヘルパー
		JsgCommonHelper joshigeCommonHelper = new JsgCommonHelper(App.getInstance());

		BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.SITE, App.getInstance()
				.getString(R.string.ad_id_regist_request_url));

		// Fills the helper from saved start data before the getters below read the SNS ID and
		// start time from it.
		Preference.loadAppStartData(joshigeCommonHelper);

		// パラメータ設定
		request.addParams(App.getInstance().getString(R.string.ad_id_regist_param_sns_id),
				joshigeCommonHelper.getAppSnsId());
		request.addParams(App.getInstance().getString(R.string.ad_id_regist_param_ad_id),
				VLinkHelper.getVLinkAccd());
		request.addParams(App.getInstance().getString(R.string.ad_id_regist_param_terminal_key),
				VLinkHelper.getVID3());
		request.addParams(App.getInstance().getString(R.string.ad_id_regist_param_install_date),
				joshigeCommonHelper.getAppStartTime());
		request.setAddCookie();

		new BaseHttpRequestTask() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				try {
					JSONObject responseJson = new JSONObject(result);
					// A body that is not JSON, or that lacks "result", throws into the empty
					// catch, so nothing is saved.
					if (responseJson.getString("result").equals("1")) {
						Preference.saveAdIdResistResult(true);
					}
				} catch (Exception e) {
				}
			}

		}.execute(request);
	}
}
