/*
 * Sends per-page registration requests based on the stored start data. The FCM token is sent
 * whenever an SNS id exists. The ad id is sent only when the VLink code, the SNS id and the start
 * time are all non-empty and no earlier registration is recorded.
 */
package com.renralia.joshige.mirror.service;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.task.AdIdRegisterTask;
import com.renralia.joshige.mirror.task.FCMTokenRegisterTask;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

public class PageStartService {

    public void execute() {
        final JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());

//        VLink接客CVチェック
        String vlink_accd = VLinkHelper.getVLinkAccd();

//        保存されたAppStartデータをロード
        Preference.loadAppStartData(mJoshigeCommonIf);

        String app_sns_id = mJoshigeCommonIf.getAppSnsId();
        String app_start_time = mJoshigeCommonIf.getAppStartTime();

//        FCMTOKEN更新リクエスト
        if (!app_sns_id.equals("")) {
            new FCMTokenRegisterTask().execute();
        }

//        Adid更新リクエスト
        if (!vlink_accd.equals("") &&
                !app_sns_id.equals("") &&
                !app_start_time.equals("")) {
            // Checks the stored registration flag so the ad id is sent at most until that flag
            // records it.
            if (!Preference.checkAdIdRegist()) {
                new AdIdRegisterTask().execute();
            }
        }
    }
}
