/*
 * Yes/no prompt for data recovery. Yes stores a restoring-data progress dialog in
 * NonmemberActivity's static field, shows it, and starts recovery through RecoveryStartService. No
 * clears the static isDisplayLock flag.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.dialog.progress.RestoringDataProgressDialog;
import com.renralia.joshige.mirror.service.RecoveryStartService;

public class RecoveryCheckDialog extends BaseAlertDialogs {

    public RecoveryCheckDialog(Activity _context) {
        super(_context, "", _context.getString(R.string.recovery_check_message), _context.getString(R.string.yes), _context.getString(R.string.no));
    }
    @Override
    protected void onClickPositiveButton() {
        NonmemberActivity.dialog = new RestoringDataProgressDialog(context);
        // The progress dialog is shown before recovery starts, and nothing here dismisses it.
        NonmemberActivity.dialog.show();
        new RecoveryStartService(context)
                .executeDataRecovery();
    }
    @Override
    protected void onClickNegativeButton() {
        NonmemberActivity.isDisplayLock = false;
    }

}
