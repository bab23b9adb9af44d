/*
 * Non-cancelable spinner dialog with no title that shows the acquiring-data message.
 */
package com.renralia.joshige.mirror.dialog.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import com.renralia.joshige.mirror.R;

/**
 * Dialog
 */
public class AcquiringDataProgressDialog extends BaseProgressDialogs {

	public AcquiringDataProgressDialog(Activity context) {
		super(context, "", context.getString(R.string.acquiring_data));
	}

	@Override
	public void setDialog() {
		super.setDialog();
		// This must run after super.setDialog(), which creates the dialog and sets the horizontal
		// style replaced here.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
}
