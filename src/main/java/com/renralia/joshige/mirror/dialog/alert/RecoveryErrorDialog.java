/*
 * Recovery-error prompt. Yes retries recovery by storing a new progress dialog in
 * NonmemberActivity's static field and starting RecoveryStartService again. No only dismisses the
 * prompt and leaves isDisplayLock unchanged.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.dialog.progress.RestoringDataProgressDialog;
import com.renralia.joshige.mirror.service.RecoveryStartService;

public class RecoveryErrorDialog extends BaseAlertDialogs {

    public RecoveryErrorDialog(Activity _context) {
        super(_context, "", _context.getString(R.string.recovery_error_message), _context.getString(R.string.yes), _context.getString(R.string.no));
    }

    @Override
    protected void onClickPositiveButton() {
        NonmemberActivity.dialog = new RestoringDataProgressDialog(context);
        NonmemberActivity.dialog.show();
        // Each retry creates a new service bound to the host activity.
        new RecoveryStartService(context).executeDataRecovery();
    }
}
