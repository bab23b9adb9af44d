/*
 * Non-cancelable dialog with a horizontal bar, titled with the download string and no message. Its
 * setDialog adds nothing to the base setup.
 */
package com.renralia.joshige.mirror.dialog.progress;

import android.app.Activity;

import com.renralia.joshige.mirror.R;

public class DownloadProgressDialog extends BaseProgressDialogs {

	public DownloadProgressDialog(Activity context) {
		super(context, context.getString(R.string.download), "");
	}

	@Override
	public void setDialog() {
		super.setDialog();
	}
}
