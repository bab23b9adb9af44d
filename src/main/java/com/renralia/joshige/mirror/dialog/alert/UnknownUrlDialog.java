/*
 * Alert showing the unknown-URL message with an exit label, passing empty strings for the title
 * and negative text. Pressing the positive button finishes the activity that hosts it.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;

public class UnknownUrlDialog extends BaseAlertDialogs {

	public UnknownUrlDialog(Activity context) {
		super(context, "", context.getString(R.string.unknow_url_message),
				context.getString(R.string.app_exit), "");
	}

	@Override
	protected void onClickPositiveButton() {
		context.finish();
	}
}
