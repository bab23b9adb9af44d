/*
 * Connection-error alert that adds the push icon after the base builder setup. Its OK button
 * clears NonmemberActivity's static isDisplayLock flag.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.R;

public class NonmemberConnectionErrorDialog extends BaseAlertDialogs {

    public NonmemberConnectionErrorDialog(Activity _context) {
        super(_context, _context.getString(R.string.connection_error_title), _context.getString(R.string.connection_error_message), _context.getString(R.string.ok), "");
    }

    @Override
    protected void setDialog() {
        super.setDialog();
        // The icon must be set after super.setDialog, because that call creates the builder this
        // line uses.
        alertDialogBuilder.setIcon(R.drawable.icon_push);//アイコンセット
    }
    // PositiveButtonのアクション
    @Override
    protected void onClickPositiveButton(){
        NonmemberActivity.isDisplayLock = false;
    }
}
