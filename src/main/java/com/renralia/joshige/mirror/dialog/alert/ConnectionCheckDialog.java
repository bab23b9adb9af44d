/*
 * Connection-check prompt with no title. OK only dismisses it, and the exit button finishes the
 * hosting activity.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;

public class ConnectionCheckDialog extends BaseAlertDialogs{

    public ConnectionCheckDialog(Activity _context) {
        super(_context, "", _context.getString(R.string.conection_check_message), _context.getString(R.string.ok), _context.getString(R.string.app_exit));
    }

    @Override
    protected void onClickNegativeButton() {
        context.finish();
    }
}
