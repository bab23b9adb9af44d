/*
 * One-button notice shown after restoration. OK opens WebviewActivity with the extra activity_name
 * set to "nonmember", then finishes the current activity.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.WebviewActivity;

public class RecoverySuccuessDialog extends BaseAlertDialogs {

    public RecoverySuccuessDialog(Activity _context) {
        super(_context, "", _context.getString(R.string.data_has_been_restored_message), _context.getString(R.string.ok), "");
    }

    @Override
    protected void onClickPositiveButton() {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("activity_name", "nonmember");
        context.startActivity(intent);
        // Finishing the current activity means back navigation does not return to it.
        context.finish();
    }

}
