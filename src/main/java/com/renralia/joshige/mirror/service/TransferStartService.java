/*
 * Moves straight to the web view activity after the library service check, with no recovery step.
 */
package com.renralia.joshige.mirror.service;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.util.JsgCommonHelper;

public class TransferStartService extends BaseJsgStartService {
    public TransferStartService(Activity context) {
        this.context = context;
        mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    }

    /**
     * Overrides the base execute, so the confirm result and the service-check flag are ignored and
     * the check always runs.
     */
    public void execute() {
        executeTaskAfterServiceCheck();
    }

    public void executeTask() {
        // No "activity_name" extra is added, so AppStartingService may make its pop-up request
        // there.
        Intent intent = new Intent(context, WebviewActivity.class);
        context.startActivity(intent);
        context.finish();
    }
}
