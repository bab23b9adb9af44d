/*
 * Start flow for a new game from the non-member screen, built on the base recovery and
 * service-check sequence. Dialogs are stored in NonmemberActivity's static fields so that activity
 * and the tasks can reach them later. executeTask branches on the stored confirm result. Both
 * NODATA and ERROR start the game task, which opens the web view and finishes this activity.
 */
package com.renralia.joshige.mirror.service;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.dialog.alert.DataConfirmErrorDialog;
import com.renralia.joshige.mirror.dialog.alert.NewGameDialog;
import com.renralia.joshige.mirror.dialog.progress.BaseProgressDialogs;
import com.renralia.joshige.mirror.dialog.progress.StartingProgressDialog;
import com.renralia.joshige.mirror.task.GameStartTask;
import com.renralia.joshige.mirror.util.ConfirmResult;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

public class GameStartService extends BaseJsgStartService {
    public GameStartService(Activity context) {
        this.context = context;
        mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    }

    /**
     * Unlike the base hook, this blanks and saves the recovery data and also shows the data error
     * dialog.
     */
    protected void failedRecovery() {
//        未復旧の場合、固有データを削除
        mJoshigeCommonIf.setStatus("");
        mJoshigeCommonIf.setConfirmStatus("");
        mJoshigeCommonIf.setRecoverySnsId("");
        Preference.saveRecoveryData(mJoshigeCommonIf);

        NonmemberActivity.alertDialog = new DataConfirmErrorDialog(context);
        NonmemberActivity.alertDialog.show();

    }

    public void executeTask() {
        final BaseProgressDialogs startingProgressDialog = new StartingProgressDialog(context);
        startingProgressDialog.show();
        // The game start task cancels it when it ends, and NonmemberActivity when it is destroyed.
        NonmemberActivity.dialog = startingProgressDialog;

        // The result is read again for each branch. A result other than these three leaves the
        // progress dialog showing with nothing started.
        if (ConfirmResult.NODATA == ConfirmResult.getResult()) {
//        データが未登録の状態
            executeGameStartTask();
        } else if (ConfirmResult.ERROR == ConfirmResult.getResult()) {
//        限定解除エラー
            executeGameStartTask();
        } else if (ConfirmResult.RECOVERY == ConfirmResult.getResult()) {
//        データ登録未完了（初回登録時未完、エラーからの復旧未完）
            startingProgressDialog.cancel();
            NonmemberActivity.alertDialog = new NewGameDialog(context);
            NonmemberActivity.alertDialog.show();
        }
    }

    /**
     * ゲーム開始の処理実行
     */
    public void executeGameStartTask() {
//        初回mst取得処理
        new GameStartTask(context).execute(new TaskDelegate<Void>() {
            @Override
            public void onCompleted(Void result) {
//                mst取得完了の場合、WebviewActivityへ遷移
                Intent intent = new Intent(context, WebviewActivity.class);
                // The "nonmember" value makes AppStartingService skip its pop-up banner request in
                // the next activity.
                intent.putExtra("activity_name", "nonmember");
                context.startActivity(intent);
                // Finishing this activity means Back does not return to the non-member screen.
                context.finish();
            }
        });
    }
}
