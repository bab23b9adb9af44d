/*
 * Gets the device's push token and registers it with the site server. execute starts an AsyncTask
 * whose background step does nothing, so the token lookup begins in onPostExecute on the main
 * thread. The lookup callback filters the token, keeps it in the static push_token, and sends a
 * GET with the token and the stored sns id. The token is saved to Preference only when the JSON
 * reply's result is "1".
 */
package com.renralia.joshige.mirror.task;

import android.os.AsyncTask;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;
import com.renralia.vcode.fcm.VCFirebaseInstanceIdDelegate;
import com.renralia.vcode.fcm.VCPushNotification;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class FCMTokenRegisterTask {

	/**
	 * Shared by all instances; it is set before each registration request and read again when that
	 * request's reply arrives.
	 */
	public static String push_token = "";

	public void execute() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				return null;
			}
            @Override
            protected void onPostExecute(Void unused) {
				super.onPostExecute(unused);
				VCPushNotification.getRegisterId(App.getActivity(), new VCFirebaseInstanceIdDelegate() {
					@Override
					public void onCompletedGetToken(String token) {
						// Stops on an empty or null token, and whenever Preference.isRegisterToken
						// rejects it, so no request is sent.
						if (StringUtils.isEmpty(token) || !Preference.isRegisterToken(token)) {
							return;
						}
						push_token = token;
						executeFCMTokenRegister();
					}
				});
            }
		}.execute();
	}

	private void executeFCMTokenRegister() {

		JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
		BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET,HttpRequestUrlType.SITE, App.getInstance().getString(R.string.set_device_token_id_url));

		// Runs before getAppSnsId is read below, and pairs with the saveAppStartData call in
		// GameStartTask that stores the sns id.
		Preference.loadAppStartData(mJoshigeCommonIf);

		request.addParams(App.getInstance().getString(R.string.site_param_push_token), push_token);
		request.addParams(App.getInstance().getString(R.string.param_sns_id), mJoshigeCommonIf.getAppSnsId());
		request.setAddCookie();
		new BaseHttpRequestTask() {
			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);
				try {
					JSONObject jsObj = new JSONObject(response);
					String result = jsObj.getString("result");
					if (result.equals("1")) {
						Preference.saveToken(push_token);
					}
				} catch (Exception e) {

				}
			}
		}.execute(request);
	}
}
