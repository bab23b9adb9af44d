/*
 * Asks the joshige server for pop-up banner ids and stores them. The reply is read as a URL whose
 * send_data parameter holds JSON. When its status is "0", the text after the first "[" is stripped
 * of braces, quotes and "]", and the rest is saved with Preference.savePopupIds if anything is
 * left. The delegate is called from finally after every reply, including a non-zero status or a
 * parse failure.
 */
package com.renralia.joshige.mirror.task;

import android.net.Uri;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.util.Preference;

import org.json.JSONObject;

public class PopUpRequestTask {
    private static final String STATUS = "status";
	
	public void execute(final TaskDelegate<Void> delegate) {
		final BaseHttpRequest request = new BaseHttpRequest(RequestMethod.POST,HttpRequestUrlType.JOSHIGE,App.getInstance().getString(R.string.pop_up_banner_request_url));

		String app_id;
		if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
		    app_id = App.getInstance().getString(R.string.test_app_id);
		} else {
		    app_id = App.getInstance().getString(R.string.app_id);
		}
		request.addParams("app_id", app_id);

		request.setAddCookie();
		request.setResponseUrl();
		new BaseHttpRequestTask() {
			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);

				try {
					Uri uri = Uri.parse(response);
					String result = uri.getQueryParameter("send_data");
					JSONObject jsObj = new JSONObject(result);
					final String status = jsObj.getString(STATUS);
					if (!status.equals("0")) {
						return;
					}

				    // Example: send_data {"status":"0","ids":[{"id":"3"},{"id":"7"}]} leaves
				    // id:3,id:7 after the replacements below.
				    int category_top_position = result.indexOf("[");
				    String category_list = "";
				    // Without a "[" the list stays empty and nothing is saved.
				    if (category_top_position != -1) {
						category_list = result.substring(category_top_position + 1);
					}

				    try {
					    category_list = category_list.replace("{", "");
			            category_list = category_list.replace("}", "");
				    	category_list = category_list.replaceAll("\"", "");
				    	category_list = category_list.replace("]", "");

					} catch (IllegalArgumentException e) {

					} catch (Exception e) {
						throw new RuntimeException(e);
					}

				    if(!category_list.equals("")) {
						Preference.savePopupIds(category_list);
				    }
				} catch (Exception e) {

				} finally {
					delegate.onCompleted(null);
				}
			}
		}.execute(request);		
	}
}
