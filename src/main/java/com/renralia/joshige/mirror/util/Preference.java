/*
 * Settings live in several SharedPreferences files whose names come from string resources, opened
 * through App.getInstance() on each call with no cached state, and every write ends in a
 * synchronous commit. The login file holds the callback URL and a cookie string, and the session
 * id is parsed out of that stored cookie. The save and load pairs move values between a
 * JsgCommonHelper and storage, and each load resets the helper first so keys never saved come back
 * as "".
 */
package com.renralia.joshige.mirror.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.webkit.CookieManager;

import com.crashlytics.android.Crashlytics;
import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.WebviewActivity;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Preference {

    /**
     * Key names inside the individual files; the same string may serve in different files, as
     * "SnsId" does for PREFERENCE_KEY_RECOVERY_SNSID in the recovery file and
     * PREFERENCE_KEY_APP_SNS_ID in the app-start file.
     */
    private static final String PREFERENCE_KEY_RECOVERY_STATUS = "Status";
    private static final String PREFERENCE_KEY_RECOVERY_CONFIRM = "ConfirmStatus";
    private static final String PREFERENCE_KEY_RECOVERY_SNSID = "SnsId";
    private static final String PREFERENCE_KEY_DOWNLOAD_VERSION = "DownloadVersion";
    private static final String PREFERENCE_KEY_SETTING_VERSION = "SettingVersion";
    private static final String PREFERENCE_KEY_LOCAL_PUSH_MESSAGE_VERSION = "LocalPushMessageVersion";
    private static final String PREFERENCE_KEY_APP_SNS_ID = "SnsId";
    private static final String PREFERENCE_KEY_APP_START_TIME = "AppStartTime";
    private static final String PREFERENCE_KEY_AD_ID = "AdId";
    private static final String PREFERENCE_KEY_POPUP_ID = "PopupIds";
    private static final String PREFERENCE_KEY_POPUP_READ_DATE = "PopupReadDate";
    private static final String PREFERENCE_KEY_COOKIE = "Cookie";
    private static final String PREFERENCE_KEY_CALLBACKURL = "CallbackUrl";

    // アドストア用インストール済み値
    private static final String IS_INSTALL = "インストール済";

    //sessionIDのCookieキー
    private final static String JSG_LOGIN_SESSION_KEY = "JSG_LOGIN_SESSION";

    /**
     * 初回起動判定
     */
    public static boolean checkFirstLogin() {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );
        // True while no callback URL is stored; since saveCallbackUrl ignores empty input, this
        // turns false after the first non-empty save and stays false until the login file is
        // cleared.
        String firstLogin = preferences.getString( PREFERENCE_KEY_CALLBACKURL,"");
        if (firstLogin.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 起動時のURL取得
     */
    public static String getStartUrl() {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),Context.MODE_PRIVATE
        );
        // Returns "" when nothing has been saved, the same state in which checkFirstLogin reports
        // true.
        return preferences.getString(PREFERENCE_KEY_CALLBACKURL,"");
    }

    /**
     * CallBackURL保存
     */
    public static void saveCallbackUrl(String callbackUrl) {
        // Empty input is dropped so a stored URL is never replaced by an empty one; a null
        // argument throws NullPointerException here.
        if (callbackUrl.length() == 0) {
            return;
        }
        SharedPreferences preferences = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString( PREFERENCE_KEY_CALLBACKURL,callbackUrl);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

    /**
     * Cookie保存
     */
    public static void saveCookie(String cookie) {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );
        // Write-once: once a cookie is stored, later arguments are ignored until the login file is
        // cleared, while saving an empty string leaves the slot open for the next call.
        String beforeCookie = preferences.getString( PREFERENCE_KEY_COOKIE,"");
        // Cookieが登録されていない時のみ登録
        if ( beforeCookie.length() == 0 ) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString( PREFERENCE_KEY_COOKIE,cookie);
            editor.commit();
        }
    }

    /**
     * Cookie保存
     */
    public static void saveWebviewCookie(String url) {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );
        // Same write-once rule as saveCookie, but the value is whatever the WebView CookieManager
        // holds for the given URL at this moment.
        String beforeCookie = preferences.getString(PREFERENCE_KEY_COOKIE, "");
        // Cookieが登録されていない時だけ、CookieManagerから直接取得して登録。
        if(beforeCookie.length() == 0) {
            // getCookie returns null when the URL has no cookies, and passing null to putString
            // removes the key, so the next call tries again.
            String cookie = CookieManager.getInstance().getCookie(url);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_KEY_COOKIE, cookie);
            editor.commit();
        }
    }

    /**
     * Cookieからセッション取る
     */
    public static String getSessionId() {
        // Uses the cookie stored by saveCookie or saveWebviewCookie; with none stored the result
        // is "" rather than null.
        String cookie = getLoadCookie();
        if( !StringUtils.isEmpty(cookie) ) {
            return getSessionIdFromCookieStr(cookie);
        } else {
            return "";
        }
    }

    /**
     * cookieからsession_id取り出し
     */
    private static String getSessionIdFromCookieStr(String cookie) {
        // All spaces are removed, including any inside values, so "a=1; JSG_LOGIN_SESSION=x y"
        // becomes "a=1;JSG_LOGIN_SESSION=xy".
        cookie = cookie.replace(" ", "");
        // Each match is a name without ';' or '=' and a value running to the next ';', so a value
        // may contain '=': "k=a=b" gives k -> "a=b", and "k=" gives k -> "".
        Pattern pattern = Pattern.compile("([^;=]+)=([^;]*)");
        Matcher matcher = pattern.matcher(cookie);
        HashMap<String,String> cookieValues = new HashMap<String, String>();
        while(matcher.find()) {
            // A repeated name keeps its last value.
            cookieValues.put(matcher.group(1), matcher.group(2));
        }
        // Example: "a=1;JSG_LOGIN_SESSION=abc" maps to {a=1, JSG_LOGIN_SESSION=abc} and returns
        // "abc"; a string with no name=value pair, or without that name, returns "".
        if(cookieValues.size() == 0) {
            return "";
        } else {
            if(!cookieValues.containsKey(JSG_LOGIN_SESSION_KEY)) {
                return "";
            }
            return cookieValues.get(JSG_LOGIN_SESSION_KEY);
        }
    }


    /**
     * 復帰データ保存
     */
    public static void saveRecoveryData(JsgCommonHelper jsgHelper) {
        // The three recovery fields go into the recovery file in one commit, so loadRecoveryData
        // reads back a set written together.
        Editor editor = App.getInstance().getSharedPreferences
                (	App.getInstance().getString(R.string.preference_name_recovery),
                    Context.MODE_PRIVATE).edit();
        editor.putString( PREFERENCE_KEY_RECOVERY_STATUS, jsgHelper.getStatus());
        editor.putString( PREFERENCE_KEY_RECOVERY_CONFIRM, jsgHelper.getConfirmStatus());
        editor.putString( PREFERENCE_KEY_RECOVERY_SNSID, jsgHelper.getRecoverySnsId());
        editor.commit();
    }

    /**
     * DL情報保存
     */
    public static void saveDownloadVersion(JsgCommonHelper jsgHelper) {
        // Download, setting and local push message versions are written together in one commit to
        // the download file.
        Editor editor = App.getInstance().getSharedPreferences
                (	App.getInstance().getString(R.string.preference_name_download),
                    Context.MODE_PRIVATE).edit();
        editor.putString( PREFERENCE_KEY_DOWNLOAD_VERSION, jsgHelper.getDownloadVersion());
        editor.putString( PREFERENCE_KEY_SETTING_VERSION, jsgHelper.getSettingVersion());
        editor.putString( PREFERENCE_KEY_LOCAL_PUSH_MESSAGE_VERSION,jsgHelper.getLocalPushMessageVersion());
        editor.commit();
    }

    /**
     * 復帰データ読み込み
     */
    public static void loadRecoveryData(JsgCommonHelper jsgHelper) {
        // init runs before the reads; each field is then overwritten from storage, with "" for a
        // key never saved.
        jsgHelper.init();
        SharedPreferences prefs = App.getInstance().getSharedPreferences
                ( App.getInstance().getString(R.string.preference_name_recovery),
                        Context.MODE_PRIVATE);

        jsgHelper.setStatus(prefs.getString( PREFERENCE_KEY_RECOVERY_STATUS,""));
        jsgHelper.setConfirmStatus(prefs.getString( PREFERENCE_KEY_RECOVERY_CONFIRM,""));
        jsgHelper.setRecoverySnsId(prefs.getString( PREFERENCE_KEY_RECOVERY_SNSID,""));
    }

    /**
     * DL情報読み込み
     */
    public static void loadDownloadVersion(JsgCommonHelper jsgHelper) {
        // downloadInit resets the helper first, and keys never saved come back as "".
        jsgHelper.downloadInit();
        SharedPreferences prefs = App.getInstance().getSharedPreferences
                (	App.getInstance().getString(R.string.preference_name_download),
                    Context.MODE_PRIVATE);

        jsgHelper.setDownloadVersion(prefs.getString( PREFERENCE_KEY_DOWNLOAD_VERSION,""));
        jsgHelper.setSettingVersion(prefs.getString( PREFERENCE_KEY_SETTING_VERSION,""));
        jsgHelper.setLocalPushMessageVersion(prefs.getString(PREFERENCE_KEY_LOCAL_PUSH_MESSAGE_VERSION,""));
    }

    /**
     * Stores the app SNS id and start time in the app-start file, then sets the same SNS id as the
     * Crashlytics user identifier once the commit has returned.
     */
    public static void saveAppStartData(JsgCommonHelper jsgCommonHelper) {
        Editor editor = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_app_start_data),
                Context.MODE_PRIVATE).edit();
        editor.putString( PREFERENCE_KEY_APP_SNS_ID, jsgCommonHelper.getAppSnsId());
        editor.putString(PREFERENCE_KEY_APP_START_TIME, jsgCommonHelper.getAppStartTime());
        editor.commit();
        Crashlytics.getInstance().core.setUserIdentifier(jsgCommonHelper.getAppSnsId()); //Crashlyticsのユーザ名追加呼び出し
    }

    public static void loadAppStartData(JsgCommonHelper jsgCommonHelper) {
        // appStartDataInit resets the helper before both fields are replaced with stored values or
        // "".
        jsgCommonHelper.appStartDataInit();
        SharedPreferences prefs = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_app_start_data),
                Context.MODE_PRIVATE);
        jsgCommonHelper.setAppSnsId(prefs.getString( PREFERENCE_KEY_APP_SNS_ID,""));
        jsgCommonHelper.setAppStartTime(prefs.getString(PREFERENCE_KEY_APP_START_TIME, ""));
    }

    /**
     * ポップアップ表示ID保存
     */
    public static void savePopupIds(String popupIds) {
        Editor editor = App.getInstance().getSharedPreferences
                (	App.getInstance().getString(R.string.preference_name_popup_bannaer),
                    Context.MODE_PRIVATE).edit();
        // The id list is stored as one string exactly as given, and getPopupIds returns it
        // unchanged, or "" if it was never saved.
        editor.putString( PREFERENCE_KEY_POPUP_ID, popupIds);
        editor.commit();
    }

    /**
     * ポップアップ表示ID取得
     */
    public static String getPopupIds() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences
                (	App.getInstance().getString(R.string.preference_name_popup_bannaer),
                    Context.MODE_PRIVATE);
        return prefs.getString( PREFERENCE_KEY_POPUP_ID,"");
    }

    /**
     * ポップアップ読み込み日付保存
     */
    public static void savePopupReadDate(String date) {
        Editor editor = App.getInstance().getSharedPreferences
                (	App.getInstance().getString(R.string.preference_name_popup_bannaer),
                    Context.MODE_PRIVATE).edit();
        // Stored as plain text with no date parsing, so getPopupReadDate returns the same text, or
        // "".
        editor.putString( PREFERENCE_KEY_POPUP_READ_DATE, date);
        editor.commit();
    }

    /**
     * ポップアップ読み込み日付取得
     */
    public static String getPopupReadDate() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences
                (	App.getInstance().getString(R.string.preference_name_popup_bannaer),
                    Context.MODE_PRIVATE);
        return prefs.getString( PREFERENCE_KEY_POPUP_READ_DATE,"");
    }

    /**
     * Cookie読み込み
     */
    public static String getLoadCookie() {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );
        // Returns the cookie exactly as saved, or "" when none is stored.
        return preferences.getString( PREFERENCE_KEY_COOKIE,"");
    }

    /**
     * インストール保存
     */
    public static void saveInstall() {
        Editor editor = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_adstore),
                Context.MODE_PRIVATE).edit();
        // The value is always IS_INSTALL, so getInstall returns either that constant or "" when
        // saveInstall has never run.
        editor.putString( App.getInstance().getString(R.string.preference_key_adstore_install), IS_INSTALL);
        editor.commit();
    }

    /**
     * インストール取得
     */
    public static String getInstall() {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_adstore),
                Context.MODE_PRIVATE
        );
        return preferences.getString(App.getInstance().getString(R.string.preference_key_adstore_install), "");
    }

    /**
     * Token保存
     */
    public static void saveToken(String token) {
        Editor editor = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_token),
                Context.MODE_PRIVATE).edit();
        // Overwrites any earlier token; isRegisterToken compares against this value.
        editor.putString( App.getInstance().getString(R.string.preference_key_token), token);
        editor.commit();
    }

    /**
     * Token登録判定
     * @return true:保存済みTokenと異なる、false:空または保存済みTokenと同じ
     */
    public static boolean isRegisterToken(String token) {
        boolean ret = false;
        // A null or empty token yields false without reading storage.
        if (StringUtils.isEmpty(token)) {
            return ret;
        }
        SharedPreferences preferences = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_token),
                Context.MODE_PRIVATE
        );
        String savedToken = preferences.getString(App.getInstance().getString(R.string.preference_key_token), "");
        // A non-empty token differs from the "" default, so the first token ever seen returns
        // true; with "abc" saved, "abc" gives false and "abd" gives true.
        if (!savedToken.equals(token)) {
            ret = true;
        }
        return ret;
    }

    /**
     * 広告識別情報送信結果保存処理
     * @param result 送信結果
     */
    public static void saveAdIdResistResult(boolean result) {
        SharedPreferences.Editor editor = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_ad_id_regist),
                Context.MODE_PRIVATE).edit();
        // A false result is stored too, replacing an earlier true.
        editor.putBoolean(App.getInstance().getString(R.string.preference_key_ad_id_regist_result), result);
        editor.commit();
    }

    /**
     * 広告識別情報送信済み判定。
     * @return true:送信済み、false:未送信
     */
    public static boolean checkAdIdRegist(){
        SharedPreferences preferences = App.getInstance().getSharedPreferences(App.getInstance().getString(R.string.preference_name_ad_id_regist), Context.MODE_PRIVATE);
        // Defaults to false, so a device that never saved a result counts as not yet sent.
        return preferences.getBoolean(App.getInstance().getString(R.string.preference_key_ad_id_regist_result),
                false);
    }

    /**
     *ローカルプッシュフラグ保存
     */
    public static void saveLocalPushFlag() {
        Editor editor = App.getInstance().getSharedPreferences
                (App.getInstance().getString(R.string.preference_name_local_push),
                        Context.MODE_PRIVATE).edit();
        // The value comes from the static WebviewActivity.localPushButtonSetting rather than a
        // parameter, so that field must be set before this call.
        editor.putBoolean(App.getInstance().getString(R.string.preference_key_local_push_flag), WebviewActivity.localPushButtonSetting);
        editor.commit();
    }

    /**
     *ローカルプッシュフラグ判定
     */
    public static boolean checkLocalPushFlag() {
        SharedPreferences preferences = App.getInstance().getSharedPreferences(App.getInstance().getString(R.string.preference_name_local_push), Context.MODE_PRIVATE);
        // Defaults to true when the flag has never been saved.
        return preferences.getBoolean(App.getInstance().getString(R.string.preference_key_local_push_flag), true);
    }
    /**
     * Preference全削除処理。
     */
    public static void clearPreferences(String preferenceName) {
        try {
            // The name is used as given, not looked up as a resource.
            SharedPreferences.Editor preferenceEditor = App.getInstance().getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
            // clear marks every key in that file for removal, and the commit applies it
            // synchronously.
            preferenceEditor.clear();
            preferenceEditor.commit();
        } catch (Exception e) {
            // 例外は無視する
        }
    }
}
