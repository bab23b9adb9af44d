/*
 * Reads the saved recovery data into a new JsgCommonHelper on each call. getResult maps confirm
 * status "0" to RECOVERY, "1" to NODATA and any other string to ERROR. getRecoverySnsId returns
 * the stored recovery SNS ID.
 */
package com.renralia.joshige.mirror.util;

import com.renralia.joshige.mirror.App;

/**
 * 復旧コード進行後の情報リロード結果取得
 */

public enum ConfirmResult {
    NODATA,
    RECOVERY,
    ERROR;

    public static ConfirmResult getResult() {
        JsgCommonHelper helper = new JsgCommonHelper(App.getInstance());

        //保存データ読み込み
        Preference.loadRecoveryData(helper);

        String result = helper.getConfirmStatus();
        // A null confirm status would throw NullPointerException here instead of returning ERROR.
        if (result.equals("0")) {
            return RECOVERY;
        }
        else if (result.equals("1")) {
            return NODATA;
        }
        else {
            return ERROR;
        }
    }

    public static String getRecoverySnsId() {
        JsgCommonHelper helper = new JsgCommonHelper(App.getInstance());

        //保存データ読み込み
        Preference.loadRecoveryData(helper);

        return helper.getRecoverySnsId();
    }
}
