/*
 * Runs the start-up side jobs for an activity: an optional ad start registration, the app start
 * task, a pop-up banner request and terminal key registration. execute reads the "activity_name"
 * extra from the activity's intent and then clears it. The pop-up request is the only path that
 * calls the delegate back.
 */
package com.renralia.joshige.mirror.service;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.adv.AdvHelper;
import com.renralia.joshige.mirror.delegate.ActivityServiceDelegate;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.task.AppStartingTask;
import com.renralia.joshige.mirror.task.PopUpRequestTask;
import com.renralia.joshige.mirror.task.TerminalKeyRegisterTask;
import com.renralia.joshige.mirror.util.JsgCommonHelper;

public class AppStartingService {
    private boolean isPopUpActive;

    private Activity context;
    private JsgCommonHelper mJoshigeCommonIf;

    public AppStartingService(Activity context, boolean isPopUpActive) {
        this.context = context;
        this.isPopUpActive = isPopUpActive;
        this.mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    }

    /**
     * 起動アプリの各処理実行
     * @param delegate 処理完了後のコールバック
     */
    public void execute(final ActivityServiceDelegate<Void> delegate) {
//        広告フラグが"0"の場合、アプリ起動を登録
        if (App.getInstance().getString(R.string.advertisement_flag).equals("0")) {
            AdvHelper mAdvHelper = new AdvHelper();
            mAdvHelper.registerAppStart();
        }

        new AppStartingTask().execute();

        Intent intent = context.getIntent();
        // A missing intent or a missing extra both become "", so the comparisons below never see
        // null.
        String activityName = "";
        if (intent != null) {
            activityName = intent.getStringExtra("activity_name");
            if (activityName == null) activityName = "";
        }

//        ポップアップバナーがない状態の時、リクエストを出す。
        if (
            activityName.equals("popupBanner") == false &&
                        !activityName.equals("nonmember") &&
                        !isPopUpActive &&
                        mJoshigeCommonIf.checkPopupBannerRead()
        ) {
            // The delegate is called only from this task's completion. When any condition above
            // fails, for example on a "nonmember" start, execute returns without ever calling it.
            new PopUpRequestTask().execute(new TaskDelegate<Void>() {
                @Override
                public void onCompleted(Void result) {
                    delegate.onCompleted(null);
                }
            });
        }

        // intent is non-null here, because activityName can only be non-empty after being read
        // from it. Clearing the extra stops a later run of execute on the same activity from
        // seeing it again.
        if (!activityName.equals("")) intent.putExtra("activity_name", "");

        // Started without waiting, so it can run before the pop-up request finishes.
        new TerminalKeyRegisterTask().execute();
    }


}
