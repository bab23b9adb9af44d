/*
 * Billing-error alert. Its positive button loads the base class's app-id start URL in the hosting
 * activity, which must implement ControlUrl. The negative button only closes the dialog.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.webviewif.ControlUrl;

public class BillingErrorDialog extends BaseAlertDialogs {
    public BillingErrorDialog(Activity _context) {
        super(_context, _context.getString(R.string.billing_error_title), _context.getString(R.string.billing_error_message), _context.getString(R.string.information), _context.getString(R.string.close));
    }

    @Override
    protected void onClickPositiveButton() {
        ((ControlUrl) context).loadUrl(loadUrl);
    }
}
