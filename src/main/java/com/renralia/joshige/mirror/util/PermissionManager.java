/*
 * Requests storage read and write permissions and handles the result with dialogs whose buttons
 * all finish the calling activity. If the system still offers a rationale for either permission, a
 * plain OK dialog is shown. Otherwise showDialogToLaunchSettings checks the grant results and
 * offers the app's settings screen when a permission is missing.
 */
package com.renralia.joshige.mirror.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class PermissionManager {

	//メッセージ
	static final String MESSAGE_OF_LAUNCH_SETTINGS	= "本アプリをプレイするには、「設定画面＞許可」からストレージへのアクセスを許可してください。";
	static final String MESSAGE_OF_REQUEST_PERMISSION_RESULT	= "本アプリをプレイするには、権限許可が必要です。";

	//タイトル
	static final String TITLE_OF_LAUNCH_SETTINGS	= "パーミッション取得エラー";
	//ボタン
	static final String POSITIVE_OF_LAUNCH_SETTINGS	= "今はしない";
	static final String NEGATIVE_OF_LAUNCH_SETTINGS	= "設定画面へ";
	static final String POSITIVE_OF_REQUEST_PERMISSION_RESULT	= "OK";

	/**
	 * Passed to requestPermissions and compared in showDialogToLaunchSettings; a result with any
	 * other code shows nothing.
	 */
	public static int PERMISSION_REQUEST_CODE = 1;

	/**
	 * Number of grant results checked, one for each of the two permissions requested.
	 */
	static final int MAX_PERMISSION = 2;

	public static void showDialogToRequestPermission(Activity context) {
		ActivityCompat.requestPermissions(
			context,
			new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE },
			PERMISSION_REQUEST_CODE);
	}

	public static void showDialogToRequestPermissionResult(final Activity context, int requestCode, int[] grantResults)  {

		// grantResults is not examined on this path; a rationale for either permission alone
		// selects the OK dialog.
		if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE) ||
			ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			//一度以上拒否されている。
			new AlertDialog.Builder(context)
				.setMessage(MESSAGE_OF_REQUEST_PERMISSION_RESULT)
				.setPositiveButton(POSITIVE_OF_REQUEST_PERMISSION_RESULT, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.finish();
					}
				})
				.create()
				.show();
		} else {
			showDialogToLaunchSettings(context, requestCode, grantResults);
		}
	}

	public static void showDialogToLaunchSettings(final Activity context, int requestCode, int[] grantResults) {
		// No dialog appears only when both results are present and both are granted. Example:
		// {GRANTED, DENIED} shows the dialog.
		if (PERMISSION_REQUEST_CODE == requestCode && MAX_PERMISSION <= grantResults.length) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				//許可されていない
				new AlertDialog.Builder(context)
					.setTitle(TITLE_OF_LAUNCH_SETTINGS)
					.setMessage(MESSAGE_OF_LAUNCH_SETTINGS)
					.setNegativeButton(NEGATIVE_OF_LAUNCH_SETTINGS, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							launchSettings(context);
							context.finish();
						}
					})
					.setPositiveButton(POSITIVE_OF_LAUNCH_SETTINGS, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							context.finish();
						}
					})
					.create()
					.show();
			}
		}
	}

	public static void launchSettings(Activity context) {
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Builds a "package:<package name>" URI so the system opens this app's own details page;
		// NEW_TASK starts it in a separate task.
		i.setData(Uri.fromParts("package", context.getPackageName(), null));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
