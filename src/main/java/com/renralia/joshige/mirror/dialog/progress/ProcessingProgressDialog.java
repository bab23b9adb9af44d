/*
 * Untitled, non-cancelable spinner dialog showing the processing message. The spinner style
 * overrides the horizontal bar set by the base setup.
 */
package com.renralia.joshige.mirror.dialog.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import com.renralia.joshige.mirror.R;

public class ProcessingProgressDialog extends BaseProgressDialogs {

	public ProcessingProgressDialog(Activity context) {
		super(context, "", context.getString(R.string.processing));
	}

	@Override
	public void setDialog() {
		super.setDialog();
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
}
