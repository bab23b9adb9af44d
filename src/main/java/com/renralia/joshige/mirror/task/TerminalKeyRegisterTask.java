/*
 * Registers this device's terminal key with the joshige server, retrying on failure and reporting
 * to no caller. The reply is read as a URL, and a status parameter of "0" ends the task.
 */
package com.renralia.joshige.mirror.task;

import android.net.Uri;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.adv.VLinkHelper;

public class TerminalKeyRegisterTask {
	private static final String STATUS = "status";
	
	private static final int RETRY_COUNT = 5;
	
	/**
	 * Counts non-zero replies so far. Retries happen while the count is at most 5, so at most six
	 * requests are sent per instance.
	 */
	private int connectionCount = 0;
	
	public void execute() {
		
		final BaseHttpRequest request = new BaseHttpRequest(
				RequestMethod.POST, HttpRequestUrlType.JOSHIGE,
				App.getInstance().getString(
						R.string.terminal_regist_request_url));

		String app_id;
		if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
			app_id = App.getInstance().getString(R.string.test_app_id);
		} else {
			app_id = App.getInstance().getString(R.string.app_id);
		}
		
		request.addParams("app_id", app_id);
		request.addParams("terminal_key",VLinkHelper.getVID3());
		request.addParams("vlink_key",VLinkHelper.getVID1());
		request.setAddCookie();
		request.setResponseUrl();
				
		executeTask(request);
		
	}
	
	private void executeTask(final BaseHttpRequest request) {
		new BaseHttpRequestTask() {
			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);
				try {
					Uri uri = Uri.parse(response);
					final String status = uri.getQueryParameter(STATUS);
					// A reply without a status parameter gives null here, and the exception is
					// swallowed, so the reply is neither retried nor counted.
					if (status.equals("0")) {
						return;
					}
					
					connectionCount++;
					if (RETRY_COUNT >= connectionCount) {
						executeTask(request);
						
					}
				} catch (Exception e) {
					
				}
			}
		}.execute(request);
		
	}

}
