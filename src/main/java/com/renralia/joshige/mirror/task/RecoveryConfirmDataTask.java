/*
 * Asks the joshige server to confirm recovery data for this device, retrying while the server
 * reports a non-zero status. The reply is a URL whose send_data parameter holds JSON. On status
 * "0", the reply's status, confirm_status and sns_id go into a JsgCommonHelper and are saved with
 * Preference.saveRecoveryData. The delegate receives true on success and false otherwise.
 */
package com.renralia.joshige.mirror.task;

import android.net.Uri;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.json.JSONObject;

public class RecoveryConfirmDataTask {
	
	private static final String STATUS  = "status";
    private static final String CONFIRM_STATUS  = "confirm_status";
    private static final String SNS_ID  = "sns_id";

	private static final int CONFIRM_RETRY_COUNT = 5;

	/**
	 * Counts non-zero replies across every executeTask call on this instance. It is never reset,
	 * so one instance allows five retries in total.
	 */
	private int dataConfirmRequestCount = 0;
	
	public void execute(final TaskDelegate<Boolean> delegate) {
		final BaseHttpRequest request = new BaseHttpRequest(RequestMethod.POST,HttpRequestUrlType.JOSHIGE,App.getInstance().getString(R.string.recovery_confirm_request_url));

		String app_id;
		if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
		    app_id = App.getInstance().getString(R.string.test_app_id);
		} else {
		    app_id = App.getInstance().getString(R.string.app_id);
		}
		request.addParams("app_id", app_id);
		request.addParams("phone_identifier_key", VLinkHelper.getVID3());
		request.addParams("vlink_key", VLinkHelper.getVID1());
		
		request.setResponseUrl();
		
		executeTask(request, delegate);
	}
	
	private void executeTask(final BaseHttpRequest request, final TaskDelegate<Boolean> delegate) {
		new BaseHttpRequestTask() {
			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);

				boolean result = false;
				boolean retry = false;
				try {
					final JSONObject jsObj;
					Uri uri = Uri.parse(response);
					String url_result = uri.getQueryParameter("send_data");
					jsObj = new JSONObject(url_result);
					final String status = jsObj.getString(STATUS);
					if (!status.equals("0")) {
						dataConfirmRequestCount++;
						// With a limit of 5, the count reaches 1 to 5 on retries, giving up to six
						// requests. The sixth non-zero reply makes the count 6 and ends with
						// false.
						if (CONFIRM_RETRY_COUNT >= dataConfirmRequestCount) {
							// The same request object is sent again, with the parameters it
							// already holds.
							executeTask(request, delegate);
							retry = true;
						}
					} else {
						JsgCommonHelper commonHelper = new JsgCommonHelper(App.getInstance());
						commonHelper.setStatus(jsObj.getString(STATUS));
						commonHelper.setConfirmStatus(jsObj.getString(CONFIRM_STATUS));
						commonHelper.setRecoverySnsId(jsObj.getString(SNS_ID));

						Preference.saveRecoveryData(commonHelper);
						result = true;
					}
				} catch (Exception e) {

				} finally {
					// A scheduled retry reports for itself, so the delegate is called once, with
					// false only when the retries are used up or the reply cannot be read.
					if (!retry) {
						delegate.onCompleted(result);
					}
				}

			}
		}.execute(request);
		
	}
}
