/*
 * Sends custom analytics events through the Answers library, one static method per event: a local
 * notification, a push notification, a failed local-notification schedule, and the outcome of an
 * incomplete-purchase restart. Each method builds a CustomEvent, adds string attributes to it and
 * logs it at once. No state is kept between calls, so the methods can be called in any order.
 */
package com.renralia.joshige.mirror.util;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class AnswersLog {

    public static void logLocalNotification(String type, String message, String from){
        Answers.getInstance().logCustom(new CustomEvent("LocalNotification")
                .putCustomAttribute("type", type)
                .putCustomAttribute("message", message)
                .putCustomAttribute("from", from));
    }

    public static void logPushNotification(String message, String from){
        Answers.getInstance().logCustom(new CustomEvent("PushNotification")
                .putCustomAttribute("message", message)
                .putCustomAttribute("from", from));
    }

    /**
     * Answers attributes here are all strings, so the integer tag is converted with String.valueOf
     * before it is attached.
     */
    public static void logSetLocalNotificationFailed(String message, String from, int tag){
        Answers.getInstance().logCustom(new CustomEvent("SetLocalPushFailed")
                .putCustomAttribute("message", message)
                .putCustomAttribute("from", from)
                .putCustomAttribute("tag", String.valueOf(tag)));
    }

    public static void logPurchaseRestartIncomplete(String itemId) {
        // A non-empty itemId logs "true" along with the item ID. An empty one logs only "false". A
        // null itemId throws NullPointerException at isEmpty.
        if (!itemId.isEmpty()) {
            // 購入未了があり、購入リスタートを実行した場合
            Answers.getInstance().logCustom(new CustomEvent("PurchaseRestartIncomplete")
                    .putCustomAttribute("Item ID", itemId)
                    .putCustomAttribute("Restarted incomplete purchase", "true"));
        } else {
            // 購入未了があり、ユーザが購入リスタートを行わなかった場合
            Answers.getInstance().logCustom(new CustomEvent("PurchaseRestartIncomplete")
                    .putCustomAttribute("Restarted incomplete purchase", "false"));
        }
    }
}
