/*
 * Untitled, non-cancelable spinner dialog showing the starting-game message. The spinner style
 * overrides the base class's horizontal bar.
 */
package com.renralia.joshige.mirror.dialog.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import com.renralia.joshige.mirror.R;

/**
 * Dialog
 */
public class StartingProgressDialog extends BaseProgressDialogs {

	public StartingProgressDialog(Activity context) {
		super(context, "", context.getString(R.string.starting_game));
	}

	@Override
	public void setDialog() {
		super.setDialog();
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
}
