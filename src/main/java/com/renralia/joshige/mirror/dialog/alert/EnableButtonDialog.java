/*
 * Single-button notice built from the enable_button_message string; OK only dismisses it.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;

public class EnableButtonDialog extends BaseAlertDialogs {

    public EnableButtonDialog(Activity _context) {
        super(_context, "", _context.getString(R.string.enable_button_message), _context.getString(R.string.ok), "");
    }
}
