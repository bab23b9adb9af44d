/*
 * Asks the JOSHIGE server for the latest app version without reading a body. The request is
 * flagged to return the redirect Location, and the version and update type are read as query
 * parameters of that URL. The delegate is called from finally, so it always receives a map with
 * "version" and "updateType".
 */
package com.renralia.joshige.mirror.task;

import android.net.Uri;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.delegate.TaskDelegate;

import java.util.HashMap;

/**
 * 最新のアプリバージョンの取得
 *
 */
public class AppVersionCheckTask {

	/**
	 * 最新のアプリバージョンの取得
	 * @param delegate コールバック
	 */
	public void execute(final TaskDelegate<HashMap<String, Integer>> delegate) {
		BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.JOSHIGE, App.getInstance()
				.getString(R.string.latest_appversion_request_url));

		String appId;
		if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
			appId = App.getInstance().getString(R.string.test_app_id);
		} else {
			appId = App.getInstance().getString(R.string.app_id);
		}
		request.addParams("app_id", appId);
		request.setResponseUrl();

		new BaseHttpRequestTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				HashMap<String, Integer> data = new HashMap<String, Integer>();
				try {
					// Example: a Location ending in ?version=12&update_type=2 yields version 12
					// and updateType 2; a missing or non-numeric parameter makes parseInt throw.
					Uri url = Uri.parse(result);
					String version = url.getQueryParameter("version");
					String updateType = url.getQueryParameter("update_type");
					// 最新バージョンのセット
					data.put("version", Integer.parseInt(version));
					// 更新タイプのセット
					data.put("updateType", Integer.parseInt(updateType));
				} catch (Exception e) {
					// If version was parsed but updateType failed, these puts overwrite it, giving
					// version 0 and updateType 1.
					data.put("version", 0);
					data.put("updateType", 1);
				} finally {
					delegate.onCompleted(data);
				}
			}
		}.execute(request);
	}
}
