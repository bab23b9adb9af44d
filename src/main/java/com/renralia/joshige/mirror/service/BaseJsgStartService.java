/*
 * Template for start flows that may first need data recovery and a library service check.
 * Subclasses set context and the helper in their constructors and override executeTask and
 * failedRecovery, which do nothing by default. execute recovers first only when the stored confirm
 * result is ERROR. A failed recovery stops the flow at failedRecovery. Otherwise it continues
 * through the optional service check to executeTask.
 */
package com.renralia.joshige.mirror.service;

import android.app.Activity;

import com.renralia.joshige.common.servicecheck.JsgServiceCheck;
import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.task.RecoveryConfirmDataTask;
import com.renralia.joshige.mirror.util.ConfirmResult;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.apache.commons.lang3.StringUtils;

public class BaseJsgStartService {
    /**
     * Never set here, so subclasses must assign it before execute or executeTaskAfterServiceCheck
     * runs.
     */
    protected JsgCommonHelper mJoshigeCommonIf;
    /**
     * When false, executeTask runs directly with no library service check.
     */
    protected Boolean isUseJsgServiceCheck = true;
    protected Activity context;

    /**
     * サービス開始の処理実行
     */
    public void execute() {
        if (ConfirmResult.getResult() == ConfirmResult.ERROR) {
//            復旧
            new RecoveryConfirmDataTask().execute(new TaskDelegate<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    if (result) {
//                        復旧できた場合は本処理実行
                        if (isUseJsgServiceCheck) {
                            executeTaskAfterServiceCheck();
                        } else {
                            executeTask();
                        }

                    } else {
//                        失敗した場合、復旧失敗時の処理を実行
                        failedRecovery();
                    }
                }
            });
        } else {
            if (isUseJsgServiceCheck) {
                executeTaskAfterServiceCheck();
            } else {
                executeTask();
            }
        }
    }

    protected void executeTask() {}

    protected void failedRecovery() {}

    /**
     * ライブラリチェック後に、本処理を実行するメソッド
     */
    public void executeTaskAfterServiceCheck() {
        // Loads the stored start data only when the SNS id is still empty. This avoids reloading
        // when a caller has already filled the helper.
        if (StringUtils.isEmpty(mJoshigeCommonIf.getAppSnsId())) {
//            データがない場合、データをロードする。
            Preference.loadAppStartData(mJoshigeCommonIf);
        }

//        ライブラリチェックを行う。
        App.getInstance().getJsgServiceCheck().serviceCheck(context, mJoshigeCommonIf.getUA(), mJoshigeCommonIf.getAppSnsId(), new JsgServiceCheck.CompleteCheckInterface() {
            @Override
            public void onCompleteCheck() {
                executeTask();
            }
        });
    }
}
