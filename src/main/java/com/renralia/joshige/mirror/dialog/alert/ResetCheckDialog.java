/*
 * Yes/no confirmation. Yes starts the game-start task through a new GameStartService, and no
 * clears NonmemberActivity's static isDisplayLock flag.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.service.GameStartService;

public class ResetCheckDialog extends BaseAlertDialogs {

    public ResetCheckDialog(Activity _context) {
        super(_context, "", _context.getString(R.string.continue_message), _context.getString(R.string.yes), _context.getString(R.string.no));
    }

    @Override
    protected void onClickPositiveButton() {
        // This calls executeGameStartTask directly, not executeTaskAfterServiceCheck, which
        // DataConfirmErrorDialog calls.
        new GameStartService(context).executeGameStartTask();
    }

    @Override
    protected void onClickNegativeButton() {
        NonmemberActivity.isDisplayLock = false;
    }
}
