/*
 * Holds in-memory string state for data recovery, download versions and app start, and supplies
 * helpers that the rest of the app calls for query parsing, user-agent building, URL selection and
 * popup timing. Each setter and getter pair touches one field, and the three init methods clear
 * separate groups of those fields. URL and app-id choices read the debug_flag string resource and
 * switch to the test resources when it equals "1". getUA combines getVersionCode,
 * getTelephonyService, checkIsTablet and the stored SNS id, and getUserAgent appends that result
 * to a WebView's default agent string.
 */
package com.renralia.joshige.mirror.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsgCommonHelper {

    /**
     * Hours of the day, on a 24-hour clock, at which the popup banner's read state resets;
     * checkPopupBannerRead builds today's 04:00 and 16:00 boundaries from them.
     */
    private static final int POP_UP_BANNER_FIRST_RESET = 4;
    private static final int POP_UP_BANNER_SECOND_RESET = 16;

    /**
     * Recovery state is kept in memory only; init clears the first three fields, and no method
     * here resets mDataRecoveryConfirmResult.
     */
    String mDataRecoveryStatus = "";
    String mDataRecoveryConfirmStatus = "";
    String mDataRecoverySnsId = "";
    String mDataRecoveryConfirmResult = "";

    String mDownloadVersion = "";
    String mSettingVersion = "";
    String mLocalPushMessageVersion = "";

    /**
     * Owner id used in the user-agent, plus the app start time; appStartDataInit resets both to
     * empty.
     */
    String mSnsId = "";
    String mAppStartTime = "";

    Context mContext;

    public JsgCommonHelper(Context context) {
        mContext = context;
    }

    public void init() {
        mDataRecoveryStatus = "";
        mDataRecoveryConfirmStatus = "";
        mDataRecoverySnsId = "";
    }

    public void downloadInit() {
        mDownloadVersion = "";
        mSettingVersion = "";
        mLocalPushMessageVersion = "";
    }

    public void appStartDataInit() {
        mSnsId = "";
        mAppStartTime = "";
    }

    public String getStatus() {
        return mDataRecoveryStatus;
    }

    public String getConfirmStatus() {
        return mDataRecoveryConfirmStatus;
    }

    public String getRecoverySnsId() {
        return mDataRecoverySnsId;
    }

    public String getDownloadVersion() {
        return mDownloadVersion;
    }

    public String getSettingVersion() {
        return mSettingVersion;
    }

    public String getLocalPushMessageVersion() {
        return mLocalPushMessageVersion;
    }

    public String getAppSnsId() {
        return mSnsId;
    }

    public String getAppStartTime() {
        return mAppStartTime;
    }

    public void setAppSnsId(String snsId) {
        mSnsId = snsId;
    }

    public void setAppStartTime(String startDate) {
        mAppStartTime = startDate;
    }

    public void setStatus(String status) {
        mDataRecoveryStatus = status;
    }

    public void setConfirmStatus(String status) {
        mDataRecoveryConfirmStatus = status;
    }

    public void setRecoverySnsId(String snsId) {
        mDataRecoverySnsId = snsId;
    }

    public void setDownloadVersion(String version) {
        mDownloadVersion = version;
    }

    public void setSettingVersion(String version) {
        mSettingVersion = version;
    }

    public void setLocalPushMessageVersion(String version) {
        mLocalPushMessageVersion = version;
    }

    /**
     * get_parameter
     */
    public String get_parameter(String param, String parameter) {

        // Parses a query string by dropping the first character (such as a leading '?'), splitting
        // on '&' and taking the first entry whose text starts with parameter, with "parameter="
        // removed. Example: param "?a=1&b=2" with parameter "b" gives num 1, entries "a=1" and
        // "b=2", and the result "2". Names match by prefix, and no match returns an empty string.
        boolean contineu_flg = true;
        String return_value = "";
        int num = 0;

        // num counts the '&' separators in the full string; zero means there is a single entry,
        // which the else branch handles.
        num = param.split("&").length - 1;
        // An empty param makes substring(1) throw StringIndexOutOfBoundsException.
        String cnv_parameter1 = param.substring(1);

        if (0 != num) {
            String parameter_array[] = cnv_parameter1.split("&");

            // The trailing break ends the outer loop after one pass; the inner break is what stops
            // the scan at the first match.
            while (contineu_flg) {
                for (int cnt = 0; cnt < parameter_array.length; cnt++) {
                    if (parameter_array[cnt].startsWith(parameter)) {
                        return_value = parameter_array[cnt]
                                .replace(parameter + "=", "");
                        contineu_flg = false;
                        break;
                    }

                }
                break;
            }
        } else {
            // With one entry, finding the name anywhere in it is enough, and "parameter=" is
            // stripped from that entry; for example "?id=5" with "id" returns "5".
            if (-1 != cnv_parameter1.indexOf(parameter)) {
                return_value = cnv_parameter1.replace(parameter + "=", "");
            }
        }

        return return_value;
    }

    /**
     * json時のパラメータ解析処理
     */

    public String get_json_parameter(String param, String parameter) {

        // Flattens a JSON object string by removing braces and double quotes, splits it on commas
        // and keeps the text after the name plus one separator character. Example:
        // {"a":"1","b":"2"} with "b" becomes a:1,b:2, and "b:2".substring(2) yields "2". With no
        // match the result is empty; with several matches the last one wins, because the loop does
        // not break.
        String return_value = "";
        String cnv_parameter = param;

        try {
            cnv_parameter = param.replace("{", "");
            cnv_parameter = cnv_parameter.replace("}", "");
            cnv_parameter = cnv_parameter.replaceAll("\"", "");
        } catch (IllegalArgumentException iae) {
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (-1 != cnv_parameter.indexOf(',')) {
            String parameter_array[] = cnv_parameter.split(",");

            for (int cnt = 0; cnt < parameter_array.length; cnt++) {
                if (parameter_array[cnt].startsWith(parameter)) {
                    return_value = parameter_array[cnt]
                            .substring((parameter.length() + 1));
                }
            }

        } else {
            // A single pair has no comma and is checked directly; if the name equals the whole
            // string, substring reaches past the end and throws.
            if (cnv_parameter.startsWith(parameter)){
                return_value = cnv_parameter
                        .substring((parameter.length() + 1));
            }
        }

        return return_value;

    }

    public String getUA() {

        // Preference.loadAppStartData receives this helper before anything else runs, so it comes
        // ahead of the getAppSnsId call in the returned string.
        Preference.loadAppStartData(this);

        String os_version = Build.VERSION.RELEASE;

        String dev_type;
        if (checkIsTablet()) {
            dev_type = "Tablet";
        } else {
            dev_type = "Mobile";
        }

        String app_id;

        // A debug_flag of "1" selects the test app id; any other value selects the release id.
        if (mContext.getString(R.string.debug_flag).equals("1")) {
            app_id = mContext.getString(R.string.test_app_id);
        } else {
            app_id = mContext.getString(R.string.app_id);
        }

        // The result starts with "; " so that it can be appended directly after another agent
        // string, as getUserAgent does; each segment is a name/value token that ends in ';'.
        return "; "
                + "Android " + os_version + "; "
                + "VoltageWebviewAndroid/" + getVersionCode() + "; "
                + "DeviceName/" + Build.MODEL + "; "
                + "DeviceType/" + dev_type + "; "
                + "TelService" + "/" + getTelephonyService() + "; "
                + "OpensocialOwnerId" + "/" + getAppSnsId() + "; "
                + "AppId/" + app_id + ";";

    }

    /**
     * バージョンコードの取得
     *
     * @return
     */

    public String getVersionCode() {
        // Returns the installed versionCode as a string, or "0" when the package lookup throws
        // NameNotFoundException.
        PackageManager packageManager = mContext.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.valueOf(versionCode);
    }

    public String getTelephonyService() {
        TelephonyManager telManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // The SIM operator code is compared with three fixed codes and mapped to a label; any
        // other code, including an empty one, leaves "unknown".
        String carrier = "unknown";

        String docomoPatternString = "44010";
        String softbankPatternString = "44020";
        String auPatternString = "44070";
        if (telManager.getSimOperator().equals(docomoPatternString)) {
            carrier = "docomo";
        } else if (telManager.getSimOperator().equals(softbankPatternString)) {
            carrier = "softbank";
        } else if (telManager.getSimOperator().equals(auPatternString)) {
            carrier = "au";
        }

        return carrier;

    }

    /**
     * @param param
     * @param parameter
     * @return String
     */
    public String get_link_value(String param, String parameter) {
        // Uses the same scheme as get_parameter, but entries are separated by '@' and any '@' in
        // the requested name is removed first. Example: param "@a=1@b=2" with "@b" gives the name
        // "b", entries "a=1" and "b=2", and the result "2".
        String return_value = "";
        int num = 0;
        String cnv_parameter = parameter.replace("@", "");

        boolean continue_flg = true;
        num = param.split("@").length - 1;
        String cnv_parameter1 = param.substring(1);

        if (0 != num) {
            String parameter_array[] = cnv_parameter1.split("@");

            while (continue_flg) {
                for (int cnt = 0; cnt < parameter_array.length; cnt++) {
                    if (parameter_array[cnt].startsWith(cnv_parameter)) {
                        return_value = parameter_array[cnt].replace(cnv_parameter + "=", "");
                        continue_flg = false;
                        break;
                    }
                }
                break;
            }
        } else {
            if (-1 != cnv_parameter1.indexOf(cnv_parameter)) {
                return_value = cnv_parameter1.replace(cnv_parameter + "=", "");
            }
        }

        return return_value;
    }

    /**
     * ポップアップバナーが未読かを返す
     *
     * @return
     */
    public boolean checkPopupBannerRead() {

        // Returns true when the banner counts as unread: either no read time is stored, or the
        // stored read time is at or before the most recent reset boundary. The stored value is
        // parsed as epoch milliseconds, so a non-numeric string throws NumberFormatException.
        String tmpPopupReadDate = Preference.getPopupReadDate();
        if (tmpPopupReadDate.equals(""))
            return true;
        long dateLong = Long.parseLong(tmpPopupReadDate);
        Date readDate = new Date();
        readDate.setTime(dateLong);

        Calendar readCal = Calendar.getInstance();
        readCal.setTime(readDate);

        Date date = new Date();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(date);

        Calendar ResetStartCal = Calendar.getInstance();
        Calendar ResetEndCal = Calendar.getInstance();

        ResetStartCal.set(nowCal.get(Calendar.YEAR),
                nowCal.get(Calendar.MONTH),
                nowCal.get(Calendar.DAY_OF_MONTH),
                POP_UP_BANNER_FIRST_RESET, 0, 0);

        ResetEndCal.set(nowCal.get(Calendar.YEAR),
                nowCal.get(Calendar.MONTH),
                nowCal.get(Calendar.DAY_OF_MONTH),
                POP_UP_BANNER_SECOND_RESET, 0, 0);

        // Picks the latest boundary already passed: between 04:00 and 16:00 it is today's 04:00,
        // before 04:00 it is yesterday's 16:00, and otherwise it is today's 16:00. Example: at
        // 02:00, a read at 17:00 yesterday falls after yesterday's 16:00, so false is returned,
        // while a read at 10:00 yesterday returns true.
        if (nowCal.after(ResetStartCal) && nowCal.before(ResetEndCal)) {
            // 現在日時が基準日の範囲にあるなら
        } else {
            if (nowCal.before(ResetStartCal)) {
                ResetEndCal.add(Calendar.DATE, -1);
            }
            // ResetStartCal now refers to the same Calendar object as ResetEndCal, so the
            // comparison below uses the chosen boundary.
            ResetStartCal = ResetEndCal;
        }

        // 既読日付が基準日時より過去なら未確認
        if (readCal.after(ResetStartCal)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean checkIsTablet() {

        int minScreenWidth = 600;
        // Treats the device as a tablet when its smallest width is at least 600dp;
        // smallestScreenWidthDp does not change with rotation.
        return (minScreenWidth <= mContext.getResources().getConfiguration().smallestScreenWidthDp);

    }

    public String setJsgUrl(String actionUrl) {
        String baseUrl;

        if (mContext.getString(R.string.debug_flag).equals("1")) {
            baseUrl = mContext.getString(R.string.joshige_test_url);
        } else {
            baseUrl = mContext.getString(R.string.joshige_url);
        }

        // The chosen base and actionUrl are joined with no separator added, so any slash needed
        // must come from one of them.
        baseUrl = baseUrl + actionUrl;

        return baseUrl;
    }

    public String setSiteUrl(String actionUrl) {
        String baseUrl;

        if (mContext.getString(R.string.debug_flag).equals("1")) {
            baseUrl = mContext.getString(R.string.site_test_url);
        } else {
            baseUrl = mContext.getString(R.string.site_url);
        }

        baseUrl += actionUrl;
        // A '?' query carrying the configured timestamp parameter is always appended, e.g.
        // actionUrl "top" gives base + "top?" + name + "=" + a 14-digit timestamp.
        baseUrl += "?" + mContext.getString(R.string.param_timestamp) + "=" + getTimeStamp();

        return baseUrl;
    }

    public boolean checkKeyWordList(ArrayList<String> keyWordArray, String keyword) {
        // Returns true for the first pattern that matches keyword; a null list, an empty list or
        // no match returns false. An entry equal to "NULL", in any case, ends the scan with false,
        // so patterns after it are not tried.
        if (keyWordArray == null) {
            return false;
        }

        boolean isMatch = false;
        for (String checkKeyword : keyWordArray) {
            if (checkKeyword.equalsIgnoreCase("NULL")) {
                return false;
            }
            isMatch = checkKeyword(checkKeyword, keyword);
            if (isMatch) {
                return isMatch;
            }
        }

        return isMatch;
    }

    public boolean checkKeyword(String pat, String keyword) {
        boolean isMatch = false;

        // The entry is compiled as a regular expression, and find() accepts a match anywhere in
        // keyword; an invalid pattern throws PatternSyntaxException.
        Pattern pattern = Pattern.compile(pat);
        Matcher matcher = pattern.matcher(keyword);
        if (matcher.find()) {
            isMatch = true;
        }

        return isMatch;
    }

    public SimpleDateFormat getDateFormat(String format) {
        // A fixed English locale keeps month and day names independent of the device language.
        return new SimpleDateFormat(format, Locale.ENGLISH);
    }

    public String getUserAgent() {
        String ua = getUA();

        // A WebView is built on each call just to read its default agent string; WebView instances
        // must be created on the UI thread.
        WebView webView = new WebView(App.getInstance());
        WebSettings settings = webView.getSettings();
        String userAgent = settings.getUserAgentString();

        userAgent = userAgent + ua;

        return userAgent;
    }


    public String getTimeStamp() {
        Date now = new Date();

        // Produces local time as 14 digits, year through seconds, with no separators.
        SimpleDateFormat dateFormat = getDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(now);
    }
}
