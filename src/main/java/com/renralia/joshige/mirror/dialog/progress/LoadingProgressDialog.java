/*
 * Untitled, non-cancelable spinner dialog showing the loading message. The style is switched after
 * the base setup has set a horizontal bar.
 */
package com.renralia.joshige.mirror.dialog.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import com.renralia.joshige.mirror.R;

public class LoadingProgressDialog extends BaseProgressDialogs {

	public LoadingProgressDialog(Activity context) {
		super(context, "", context.getString(R.string.loading));
	}

	@Override
	protected void setDialog() {
		super.setDialog();
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
}
