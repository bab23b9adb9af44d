/*
 * Runs the notice screen's checks as one callback chain: version check, then data recovery
 * confirmation, then an optional pop-up banner request. Each branch ends with exactly one call to
 * the delegate, carrying the map from the version task. The steps run in this order because each
 * one starts inside the previous one's callback. The map and the first-login flag are fields
 * written from inside those callbacks.
 */
package com.renralia.joshige.mirror.service;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.delegate.ActivityServiceDelegate;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.task.AppVersionCheckTask;
import com.renralia.joshige.mirror.task.PopUpRequestTask;
import com.renralia.joshige.mirror.task.RecoveryConfirmDataTask;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import java.util.HashMap;

public class AttentionService {
    /**
     * Replaced by the version task's map once it completes. The initial empty map is never passed
     * to the delegate.
     */
    private HashMap<String, Integer> resultValue = new HashMap<String, Integer>();
    private boolean firstLogin;

    /**
     * お知らせ画面の処理実行
     * @param delegate 処理完了後のコールバック
     */
    public void execute(final ActivityServiceDelegate<HashMap<String, Integer>> delegate) {
//        Try AppVersion Check
        new AppVersionCheckTask().execute(new TaskDelegate<HashMap<String, Integer>>() {
            @Override
            public void onCompleted(HashMap<String, Integer> result) {
                resultValue = result;

                // The task's map must contain "version", because auto-unboxing a missing value
                // would fail. A value such as -3 is stored back as 0, so the caller only sees 0 or
                // a positive number. Recovery and the pop-up request are skipped on this path.
                if (result.get("version") <= 0) {
                    resultValue.put("version", 0);
                    delegate.onCompleted(resultValue);
                } else {
//                    Recovery
                    new RecoveryConfirmDataTask().execute(new TaskDelegate<Boolean>() {
                        @Override
                        public void onCompleted(Boolean result) {
                            JsgCommonHelper commonHelper = new JsgCommonHelper(App.getInstance());
//                            未復旧の場合、固有データを削除
                            if (result == false) {
                                commonHelper.setStatus("");
                                commonHelper.setConfirmStatus("");
                                commonHelper.setRecoverySnsId("");
                                Preference.saveRecoveryData(commonHelper);
                            }
//                            そもそも初回ログインかチェックする
                            firstLogin = Preference.checkFirstLogin();

                            // The pop-up request is made only for a returning user whose banner
                            // check passes. Otherwise the delegate is told at once.
                            if (firstLogin == false &&
                                    commonHelper.checkPopupBannerRead()) {
//                                ポップアップバナーを受け取ってなければ、リクエスト出す。
                                new PopUpRequestTask().execute(new TaskDelegate<Void>() {
                                    @Override
                                    public void onCompleted(Void result) {
                                        delegate.onCompleted(resultValue);
                                    }
                                });
                            } else {
                                delegate.onCompleted(resultValue);
                            }

                        }
                    });
                }
            }
        });
    }
}
