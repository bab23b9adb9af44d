/*
 * Data-confirmation error prompt. OK retries the game-start check through a new GameStartService.
 * The other button clears NonmemberActivity's shared static isDisplayLock flag.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.service.GameStartService;

public class DataConfirmErrorDialog extends BaseAlertDialogs {

    public DataConfirmErrorDialog(Activity _context) {
        super(_context, "", _context.getString(R.string.data_cofirm_error_message), _context.getString(R.string.ok), _context.getString(R.string.no));
    }

    @Override
    protected void onClickPositiveButton() {
        // Each press builds a new GameStartService bound to the host activity.
        new GameStartService(context).executeTaskAfterServiceCheck();
    }

    @Override
    protected void onClickNegativeButton() {
        NonmemberActivity.isDisplayLock = false;
    }
}
