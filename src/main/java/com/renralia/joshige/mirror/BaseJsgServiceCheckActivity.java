/*
 * Ties resume to the shared service check. onRestart dismisses any open check dialog and forces
 * one check. Each onResume runs serviceCheck with the UA and SNS id from BaseActivity's helper,
 * then calls the empty hook onResumeAfterJsgServiceCheck once it completes.
 */
package com.renralia.joshige.mirror;

import com.renralia.joshige.common.servicecheck.JsgServiceCheck;

public class BaseJsgServiceCheckActivity extends BaseActivity {

    @Override
    protected void onRestart() {
        super.onRestart();

        // Service Check
        App.getJsgServiceCheck().dismissDialog();
        App.getInstance().getJsgServiceCheck().onceForceCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Service Check
        App.getInstance().getJsgServiceCheck().serviceCheck(
                BaseJsgServiceCheckActivity.this,
                mJoshigeCommonIf.getUA(),
                mJoshigeCommonIf.getAppSnsId(),
                new JsgServiceCheck.CompleteCheckInterface() {
                    // callback: Service Check完了時
                    public void onCompleteCheck() {
                        onResumeAfterJsgServiceCheck();
                    }
                });
    }

    /**
     * Subclasses put resume work here so that it runs only after the service check completes.
     */
    protected void onResumeAfterJsgServiceCheck() {
        // 何もしない（継承先にてオーバーライドする）
    }


}
