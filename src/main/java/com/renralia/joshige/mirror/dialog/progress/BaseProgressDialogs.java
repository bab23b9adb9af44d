/*
 * Wraps an Android ProgressDialog that is built late. The constructor only stores the title and
 * message, and each show() calls setDialog() to create and configure a new dialog before
 * displaying it. Until the first show(), progressDialog is null, so setMax, setProgress, dismiss,
 * cancel and isShowing need show() first. setIcon() affects only dialogs built after it is called.
 */
package com.renralia.joshige.mirror.dialog.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import com.renralia.joshige.mirror.R;

public class BaseProgressDialogs {

	protected Activity context;
	protected ProgressDialog progressDialog;
	protected String loadUrl;
	private boolean icon;
	private String title;
	private String message;

	public BaseProgressDialogs(Activity context, String title, String message) {
		this.context = context;
		this.title = title;
		this.message = message;
		icon = false;
	}

	protected void setDialog() {
		progressDialog = new ProgressDialog(context);
		if (icon) {
			progressDialog.setIcon(R.drawable.icon_push);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// An empty title or message is skipped rather than set, so subclasses pass "" to leave it
		// out.
		if (!title.isEmpty()) {
			progressDialog.setTitle(title);
		}
		if (!message.isEmpty()) {
			progressDialog.setMessage(message);
		}
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);
	}

	public void show() {
		setDialog();
		progressDialog.show();
	}

	public void setMax(int max) {
		progressDialog.setMax(max);
	}

	public void setProgress(int progress) {
		progressDialog.setProgress(progress);
	}

	public void setIcon() {
		icon = true;
	}

	public void dismiss() {
		progressDialog.dismiss();
	}

	public void cancel() {
		progressDialog.cancel();
	}

	public boolean isShowing() {
		return progressDialog.isShowing();
	}
}
