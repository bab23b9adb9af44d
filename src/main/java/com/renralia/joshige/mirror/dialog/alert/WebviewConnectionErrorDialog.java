/*
 * Connection-error alert whose OK action clears the shared WebviewActivity error flag and asks the
 * host activity to reload. When the host also implements ControlButton, it switches its button to
 * the loading state.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.webviewif.ControlButton;
import com.renralia.joshige.mirror.webviewif.ControlUrl;

public class WebviewConnectionErrorDialog extends BaseAlertDialogs {

	public WebviewConnectionErrorDialog(Activity context) {
		super(context, context.getString(R.string.connection_error_title), context.getString(R.string.connection_error_message), context.getString(R.string.ok), "");
	}

	@Override
	protected void onClickPositiveButton() {
		WebviewActivity.ErrorFlag = false;
		((ControlUrl) context).reload();
		if (context instanceof ControlButton) {
			((ControlButton) context).setLoadingButton();
		}
	}

}
