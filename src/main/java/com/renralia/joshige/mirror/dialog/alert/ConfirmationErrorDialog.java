/*
 * Yes/no alert for a confirmation error. Yes loads the app-id start URL in the host activity,
 * which must implement ControlUrl. No removes all cookies, clears the web view if it is not
 * already cleared, and restarts at NonmemberActivity.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.webviewif.ControlUrl;

public class ConfirmationErrorDialog extends BaseAlertDialogs {

    public ConfirmationErrorDialog(Activity _context) {
        super(_context, _context.getString(R.string.confirmation_error_title), _context.getString(R.string.confirmation_error_message), _context.getString(R.string.yes), _context.getString(R.string.no));
    }

    @Override
    protected void onClickPositiveButton() {
        ((ControlUrl) context).loadUrl(loadUrl);
    }
    @Override
    protected void onClickNegativeButton() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are removed before the activity switch so none carry over into the
        // NonmemberActivity screen.
        cookieManager.removeAllCookie();
        if (!((ControlUrl) context).isWebViewCleared()) {
            ((ControlUrl) context).clearWebView();
        }
        Intent intent = new Intent(context, NonmemberActivity.class);
        context.startActivity(intent);
        // The current activity is finished so that back navigation does not return to it.
        context.finish();
    }
}
