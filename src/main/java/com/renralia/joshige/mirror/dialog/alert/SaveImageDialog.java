/*
 * One-button notice that shows a message supplied by the caller and no title; OK only dismisses
 * it.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;

public class SaveImageDialog extends BaseAlertDialogs {

    public SaveImageDialog(Activity _context, String message) {
        super(_context, "", message, _context.getString(R.string.ok), "");
    }
}
