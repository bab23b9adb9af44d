/*
 * Builds and sends Adjust events. Every event gets the same callback parameters (VID, platform,
 * contents, SNS id and token) from getAdjustEvent. It also gets revenue when its AdvInfo has both
 * a positive price and a currency, and optionally extra parameters copied from a JSON object.
 * purchace is the entry for purchases and takes the adjust_purchase token from resources.
 */
package com.renralia.joshige.mirror.adv;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.ItemInfo;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;
import com.renralia.joshige.mirror.util.ResGetter;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdjustSDKの呼び出しクラス
 */
public class ReportAdjust {
    /**
     * Shared across all calls and overwritten by each getAdjustEvent with the latest event's
     * currency.
     */
    private static String currencyCode = "";

    /**
     * イベント送信
     */
    public static void trackEvent(String token, AdvInfo advInfo) {
        AdjustEvent adjustEvent = getAdjustEvent(token, advInfo);

        // 送信
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * イベント送信（追加パラメータあり）
     */
    public static void trackEvent(String token, AdvInfo advInfo, JSONObject jsonObject) {
        AdjustEvent adjustEvent = getAdjustEvent(token, advInfo);

        // パラメータ付与
        adjustEvent = addAdjustParam(adjustEvent, jsonObject);

        // 送信
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * 購入アイテムのissueに対応するアイテムの情報をAdjustSDKに送信する
     *
     * @param issue 購入アイテムのissue
     */
    public static void purchace(String issue, ItemInfo itemInfo) throws Exception {
        AdvInfo advInfo = new AdvInfo(issue, itemInfo);

        trackEvent(ResGetter.getStr("adjust_purchase"), advInfo);
    }

    /**
     * AdjustSDKイベントオブジェクトの生成
     * 現在は事前に定義された共通のパラメータを付与したオブジェクトを生成
     *
     * @return AdjustEvent
     */
    public static AdjustEvent getAdjustEvent(String token, AdvInfo advInfo) {
        JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
        // Loads stored start-up data into the helper before its SNS id is read below.
        Preference.loadAppStartData(jsgCommonHelper);
        AdjustEvent adjustEvent = new AdjustEvent(token);
        // The two VIDs are joined with an empty field between them, giving e.g. "a,,b".
        adjustEvent.addCallbackParameter("VID", VLinkHelper.getVID1() + "," +
                "," + VLinkHelper.getVID3());
        adjustEvent.addCallbackParameter("platform_id", App.getInstance().getString(R.string.plat_form_id));
        adjustEvent.addCallbackParameter("contents_id", App.getInstance().getString(R.string.contents_id));
        adjustEvent.addCallbackParameter("sns_id", jsgCommonHelper.getAppSnsId());
        adjustEvent.addCallbackParameter("token", token);

        // 課金パラメータ付与
        double price = advInfo.getPrice();
        currencyCode = advInfo.getCurrencyCode();
        // Events built from an empty AdvInfo have price 0, so install, start and tutorial events
        // carry no revenue; a 120 JPY purchase calls setRevenue(120.0, "JPY").
        if (price > 0 && !currencyCode.equals("")) {
            adjustEvent.setRevenue(price, currencyCode);
        }
        return adjustEvent;
    }

    /**
     * パラメータを追加する
     *
     * @return AdjustEvent
     */
    private static AdjustEvent addAdjustParam(AdjustEvent adjustEvent, JSONObject jParam) {
        // Adds each key's string value as a callback parameter; a JSONException ends the loop
        // early but keeps the parameters already added.
        if (jParam.length() <= 0) {
            return adjustEvent;
        }
        Iterator<String> keys = jParam.keys();
        String key;
        try {
            while (keys.hasNext()) {
                key = keys.next();
                adjustEvent.addCallbackParameter(key, jParam.getString(key));
            }
        } catch (JSONException e) {
        }
        return adjustEvent;
    }
}
