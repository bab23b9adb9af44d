/*
 * Untitled, non-cancelable spinner dialog showing the restoring-data message.
 */
package com.renralia.joshige.mirror.dialog.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import com.renralia.joshige.mirror.R;

/**
 * Dialog
 */
public class RestoringDataProgressDialog extends BaseProgressDialogs {

	public RestoringDataProgressDialog(Activity context) {
		super(context, "", context.getString(R.string.restoring_data));
	}

	@Override
	public void setDialog() {
		super.setDialog();
		// This replaces the horizontal style that super.setDialog() has just applied.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
}
