/*
 * Single-button confirmation-complete notice. The empty negative label means there is no second
 * button, and OK only dismisses it.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;

public class ConfirmationCompleteDialog extends BaseAlertDialogs {
    public ConfirmationCompleteDialog(Activity _context) {
        super(_context, _context.getString(R.string.confirmation_title), _context.getString(R.string.confirmation_message), _context.getString(R.string.ok), "");
    }
}
