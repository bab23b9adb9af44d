/*
 * Updates site purchase data through a task, then maps the helper's notice code for the task's
 * result to one of three UI actions.
 */
package com.renralia.joshige.mirror.service;

import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.task.SiteChargeTask;
import com.renralia.joshige.mirror.util.ChargeHelper;
import com.renralia.joshige.mirror.util.JsgChargeHelper;

public class ChargeService {
    private ChargeHelper chargeIf;
    private JsgChargeHelper mJoshigeChargeIf;

    public ChargeService(JsgChargeHelper mJoshigeChargeIf, ChargeHelper chargeIf) {
        this.mJoshigeChargeIf = mJoshigeChargeIf;
        this.chargeIf = chargeIf;
    }

    /**
     * サイト購入の処理実行
     */
    public void execute() {
//        サイトデータ更新
        new SiteChargeTask(mJoshigeChargeIf).execute(new TaskDelegate<String>() {
            @Override
            public void onCompleted(String result) {
                // Code 1 starts the purchase flow, 2 shows the error dialog and 3 shows the retry
                // dialog. Any other code does nothing.
                switch (mJoshigeChargeIf.chargeNotice(result)) {
                    case 1:
//                        表示指定：正常動作
                        WebviewActivity.retryProcess = true;
                        chargeIf.startJsgChargeFlow();
                        break;
                    case 2:
//                        表示指定:エラー表示
                        chargeIf.errorComfirmDialog();
                        break;
                    case 3:
//                        表示指定:リトライ
                        chargeIf.reStartComfirmDialog();
                        break;
                }
            }
        });
    }
}
