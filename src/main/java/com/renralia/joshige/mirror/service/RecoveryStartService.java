/*
 * Recovery entry flow on the non-member screen, built on the base recovery and service-check
 * sequence. After the checks it shows a confirmation dialog. executeDataRecovery then runs the
 * recovery task and releases the screen lock. A failed pre-check recovery only blanks the stored
 * recovery data and shows no dialog.
 */
package com.renralia.joshige.mirror.service;

import android.app.Activity;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.dialog.alert.RecoveryCheckDialog;
import com.renralia.joshige.mirror.task.DataRecoveryTask;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

public class RecoveryStartService extends BaseJsgStartService {
    public RecoveryStartService(Activity context) {
        this.context = context;
        mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    }

    /**
     * 未復旧の場合、固有データを削除
     */
    protected void failedRecovery() {
        mJoshigeCommonIf.setStatus("");
        mJoshigeCommonIf.setConfirmStatus("");
        mJoshigeCommonIf.setRecoverySnsId("");
        Preference.saveRecoveryData(mJoshigeCommonIf);
    }

    public void executeTask() {
//        限定解除確認ダイアログ
        NonmemberActivity.alertDialog = new RecoveryCheckDialog(context);
        NonmemberActivity.alertDialog.show();
    }

    /**
     * データリカバリの処理実行
     */
    public void executeDataRecovery() {
        // Expects NonmemberActivity.dialog to have been set before this is called, because
        // completion cancels it.
        new DataRecoveryTask(context).execute(new TaskDelegate<Void>() {
            @Override
            public void onCompleted(Void result) {
//                            ロックを外す
                NonmemberActivity.isDisplayLock = false;
                NonmemberActivity.dialog.cancel();
            }
        });
    }
}
