/*
 * Offers a choice between a new game and data restore, with the recovery SNS id from ConfirmResult
 * and a closing parenthesis added to the message. New game opens a ResetCheckDialog to confirm.
 * Restore shows a progress dialog and starts data recovery.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.dialog.progress.RestoringDataProgressDialog;
import com.renralia.joshige.mirror.service.RecoveryStartService;
import com.renralia.joshige.mirror.util.ConfirmResult;

public class NewGameDialog extends BaseAlertDialogs{

    public NewGameDialog(Activity _context) {
        super(_context, "", _context.getString(R.string.new_game_message) + ConfirmResult.getRecoverySnsId() + ")", _context.getString(R.string.new_game), _context.getString(R.string.data_restore));
    }

    @Override
    protected void onClickPositiveButton() {
        // The follow-up dialog is stored in NonmemberActivity's static alertDialog field,
        // replacing whatever it held.
        NonmemberActivity.alertDialog = new ResetCheckDialog(context);
        NonmemberActivity.alertDialog.show();
    }
    @Override
    protected void onClickNegativeButton() {
        NonmemberActivity.dialog = new RestoringDataProgressDialog(
                context);
        NonmemberActivity.dialog.show();
        new RecoveryStartService(
                context)
                .executeDataRecovery();
    }
}
