/*
 * Restores account data from a non-member screen. It POSTs the app ID and two VLink identifiers,
 * asks for the redirect Location instead of a body, and parses JSON from that URL's send_data
 * parameter. Status "0" stores the returned SNS ID with an empty start time. Recovery status "1"
 * then saves a callback URL and the request's cookies and shows a success dialog, while other
 * values show a no-data dialog. Failures show an error dialog, each dialog is kept in
 * NonmemberActivity.alertDialog, and the delegate is called at the end.
 */
package com.renralia.joshige.mirror.task;

import android.app.Activity;
import android.net.Uri;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.dialog.alert.NoDataDialog;
import com.renralia.joshige.mirror.dialog.alert.NonmemberConnectionErrorDialog;
import com.renralia.joshige.mirror.dialog.alert.RecoveryErrorDialog;
import com.renralia.joshige.mirror.dialog.alert.RecoverySuccuessDialog;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * データ復旧
 *
 */
public class DataRecoveryTask {

	/** ステータス */
	private static final String STATUS = "status";

	/** 復旧ステータス */
	private static final String RECOVERY_STATUS = "recovery_status";

	/** コールバック */
	private static final String CALL_BACK = "call_back";

	/** snsID */
	private static final String SNS_ID = "sns_id";

	/** Activity */
	private Activity context;

	/**
	 * 初期化
	 *
	 * @param context Activity
	 */
	public DataRecoveryTask(Activity context) {
		this.context = context;
	}

	/**
	 * 実行
	 *
	 * @param delegate コールバック
	 */
	public void execute(final TaskDelegate<Void> delegate) {
		final JsgCommonHelper joshigeCommonHelper = new JsgCommonHelper(App.getInstance());

		// Final so the callback can read the cookies this request captured after it ran.
		final BaseHttpRequest request = new BaseHttpRequest(RequestMethod.POST, HttpRequestUrlType.JOSHIGE, App
				.getInstance().getString(R.string.data_recovery_request_url));

		// パラメータ設定
		String appId;
		// debug_flag "1" selects the test app ID.
		if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
			appId = App.getInstance().getString(R.string.test_app_id);
		} else {
			appId = App.getInstance().getString(R.string.app_id);
		}

		request.addParams("app_id", appId);
		request.addParams("phone_identifier_key", VLinkHelper.getVID3());
		request.addParams("vlink_key", VLinkHelper.getVID1());
		// The server answers with a redirect, so execute returns the Location URL rather than a
		// body.
		request.setResponseUrl();

		new BaseHttpRequestTask() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				try {
					// A failed request returns the literal "" from execute, which shows the error
					// dialog; the return still runs finally, so the delegate is notified.
					if (result == "") {
						NonmemberActivity.alertDialog = new RecoveryErrorDialog(context);
						NonmemberActivity.alertDialog.show();
						return;
					}
					Uri uri = Uri.parse(result);

					// getQueryParameter percent-decodes the value. A missing parameter gives null,
					// which makes the JSONObject constructor throw and leads to the error dialog.
					String send_data = uri.getQueryParameter("send_data");

					JSONObject responseJson = new JSONObject(send_data);
					// All four keys are required, so a missing one throws into the error dialog
					// even when status is "0".
					String status = responseJson.getString(STATUS);
					String recoveryStatus = responseJson.getString(RECOVERY_STATUS);
					String callBack = responseJson.getString(CALL_BACK);
					String snsId = responseJson.getString(SNS_ID);

					// ステータスチェック
					if (status.equals("0")) {
						joshigeCommonHelper.setAppSnsId(snsId);
						// The recovered SNS ID is saved together with an empty start time.
						joshigeCommonHelper.setAppStartTime("");
						Preference.saveAppStartData(joshigeCommonHelper);

						if (recoveryStatus.equals("1")) {
							// 回復処理
							if (callBack.length() > 0) {
								try {
									callBack = URLDecoder.decode(callBack, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									// UTF-8 is a charset every Java platform must support, so this
									// branch does not run; if it did, the undecoded value would
									// still be saved.
									new NonmemberConnectionErrorDialog(context).show();
								}
								Preference.saveCallbackUrl(callBack);
							} else {
								String url;
								if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
									url = App.getInstance().getString(R.string.joshige_test_url);
								} else {
									url = App.getInstance().getString(R.string.joshige_url);
								}
								Preference.saveCallbackUrl(url + context.getString(R.string.top_url));
							}

							// Cookies come from the request's CookieManager after the request ran
							// and are saved as one "name=value; ..." string.
							Preference.saveCookie(request.getCookie());
							// 成功ダイアログ
							NonmemberActivity.alertDialog = new RecoverySuccuessDialog(context);
							NonmemberActivity.alertDialog.show();
						} else {
							// 復旧データなし
							NonmemberActivity.alertDialog = new NoDataDialog(context);
							NonmemberActivity.alertDialog.show();
						}
					} else {
						// Any status other than "0" shows the error dialog and leaves stored data
						// untouched.
						NonmemberActivity.alertDialog = new RecoveryErrorDialog(context);
						NonmemberActivity.alertDialog.show();
					}
				} catch (Exception e) {
					// Catches JSON errors, missing keys and a null send_data.
					NonmemberActivity.alertDialog = new RecoveryErrorDialog(context);
					NonmemberActivity.alertDialog.show();
				} finally {
					// Runs on every path, including the early return for an empty result.
					delegate.onCompleted(null);
				}
			}

		}.execute(request);
	}
}
