/*
 * Runs a charge handshake driven by custom joshige URLs. It parses each URL's Base64 or query
 * parameters into fields and moves a stored action value forward: WAIT, then REQUEST or
 * JSG_RESPONSE, then SITE_RESPONSE, then NOTICE or COMPLETE. Every step writes its state to one
 * private SharedPreferences file, so a new instance can reload the flow. When a URL or notice
 * arrives in the wrong state, the stored state is reloaded and RESTART is returned.
 * returnParamList and returnSiteParamList build the payloads sent back to each side.
 */
package com.renralia.joshige.mirror.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.adv.AdvHelper;
import com.renralia.joshige.mirror.delegate.ItemInfoDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JsgChargeHelper {

    // JOSHIGE側
    public static final int ACTION_CHARGE_WAIT = 0;
    /**
     * Action states, stored under the "Action" key. WAIT (0) is also the value loadData uses when
     * nothing is stored, so a fresh install starts idle.
     */
    public static final int ACTION_CHARGE_REQUEST = 1;
    public static final int ACTION_CHARGE_JSG_RESPONSE = 2;
    public static final int ACTION_CHARGE_SITE_RESPONSE = 3;
    public static final int ACTION_CHARGE_NOTICE = 4;
    public static final int ACTION_CHARGE_COMPLETE = 5;

    /**
     * handlingJsgUrl and checkJsgUrl tell these prefixes apart with startsWith. None of the three
     * is a prefix of another, so the order of the checks cannot change which branch runs.
     */
    public static final String JSG_URL_CHARGE_REQUEST = "http://joshige/chargeRequest?send_data=";
    public static final String JSG_URL_CHARGE_RESPONSE = "http://joshige/chargeCompNotify?send_data=";
    public static final String JSG_URL_CHARGE_RESPONSE_ERROR = "http://joshige/charge/chargeResponseError";
    /**
     * The keys end in ':' because splitUrlParam strips braces and quotes from the decoded JSON.
     * For example, {"sns_id":"a"} becomes sns_id:a, and the key is matched as a plain prefix.
     */
    public static final String JSG_PARAM_CHARGE_INFO_ID = "u_charge_info_id:";
    public static final String JSG_PARAM_SNS_ID = "sns_id:";
    public static final String JSG_PARAM_PRODUCT_ID = "product_id:";
    public static final String JSG_PARAM_CALL_BACK = "call_back:";
    /**
     * setDefaultSnsIdAndCallBackUrl appends this path to the caller's base to form the fallback
     * callback URL.
     */
    private static final String CALLBACK_CHARGE_RESPONSE = "charge/chargeResponse";

    /**
     * Result codes read from the notice's "result" field. checkNoticeErrorParam accepts only these
     * five values and rejects any other.
     */
    public static final int JSG_RESULT_SUCCESS = 1;
    public static final int JSG_RESULT_CANCEL = 2;
    public static final int JSG_RESULT_ERROR_SIGNATURE = 3;
    public static final int JSG_RESULT_ERROR_SYSTEM = 4;
    public static final int JSG_RESULT_HAVING_ITEM = 5;

    /**
     * Return values of handlingJsgUrl and chargeNotice. RESTART means the in-memory state was
     * reloaded from preferences and the current step did not run.
     */
    public static final int JSG_HANDLING_SUCCESS = 1;
    public static final int JSG_HANDLING_ERROR = 2;
    public static final int JSG_HANDLING_RESTART = 3;

    /**
     * returnParamList derives these from mResponseCode: 0 gives COMPLETE, 1 gives CANCEL, and any
     * other code gives ERROR_APP.
     */
    public static final int JSG_SETTLEMENT_COMPLETE = 0;
    public static final int JSG_SETTLEMENT_CANCEL = 1;
    public static final int JSG_SETTLEMENT_ERROR_APP = 2;

    // サイト側
    public static final String SITE_PARAM_RESULT = "result=";
    public static final String SITE_PARAM_CALL_BACK = "call_back=";

    // 直接コールバック
    public static final int JSG_CALLBACK_TYPE_TO_SITE = 1;
    public static final int JSG_CALLBACK_TYPE_TO_APP = 2;

    /**
     * The error URL's status value. INCORRECT_PARAM (2) ends the flow as COMPLETE, and any other
     * value sends the flow back to JSG_RESPONSE.
     */
    public static final int JSG_RES_ERR_STATUS_ERR_PARAM = 1;
    public static final int JSG_RES_ERR_STATUS_INCORRECT_PARAM = 2;


    /**
     * The error URL carries a plain query string, so these keys end in '=' rather than ':'.
     */
    public static final String RESPONSE_ERROR_PARAM_STATUS = "status=";
    public static final String RESPONSE_ERROR_PARAM_CHARGE_INFO_ID = "u_charge_info_id=";

    /**
     * JSON keys used both to read the chargeCompNotify payload and to write the outgoing payloads.
     */
    public static final String RESPONSE_PARAM_STATUS = "status";                        //決済結果
    public static final String RESPONSE_PARAM_SETTLEMENT_STATUS = "settlement_status";  //決済ステータス
    public static final String RESPONSE_PARAM_SETTLEMENT_ID = "settlement_id";          //決済ID
    public static final String RESPONSE_PARAM_SNS_ID = "sns_id";                        //JPID
    public static final String RESPONSE_PARAM_NEXT_GET_URL = "next_get_url";            //プレミアムURLID
    public static final String RESPONSE_PARAM_IFRS_FLAG = "ifrs_flag";                  //国際会計基準フラグ
    public static final String RESPONSE_PARAM_CHARGE_INFO_ID = "u_charge_info_id";      //決済ID
    public static final String RESPONSE_PARAM_PURCHASE = "signed_data";                 //PlayStoreから返ってきた購入データ
    public static final String RESPONSE_PARAM_SIGNATURE = "signature_data";             //PlayStoreから返ってきた署名
    public static final String RESPONSE_PARAM_APP_ID = "app_id";                        //アプリID
    public static final String RESPONSE_PARAM_CALLBACK_TYPE = "call_back_type";         //コールバック先のタイプ
    public static final String RESPONSE_PARAM_PLAY_STORE_ERROR_CODE = "play_store_error_code";  //課金エラーコード

    /**
     * mChargeInfoId, mSnsId, mProductId and mCallBackUrl are not stored on their own.
     * splitUrlParam rebuilds them from mUrl each time loadData runs.
     */
    private String mUrl = "";                   // 送られてきたURL
    private String mChargeInfoId = "";          // チャージID
    private String mSnsId = "";                 // JPID
    private String mProductId = "";             // 商品ID
    private String mCallBackUrl = "";           // 呼び出し元URL
    private String mSiteCallBackUrl = "";       // 呼び出し元URL
    /**
     * Set from the notice's "result" field and stored under "Result" by saveSiteResultData.
     */
    private int mResult = 0;                    // 結果
    private int mSettlementStatus = 0;          // 個別の決済ステータス
    /**
     * Filled from the chargeCompNotify payload and stored under the SiteResponse* keys.
     */
    private String mResponseStatus = "";        // 決済結果
    private String mResponseSettlementStatus = "";  // 決済ステータス
    private String mResponseSettlemtId = "";        // 決済ID
    private String mResponseSnsId = "";             // JPID
    private String mResponseNextUrl = "";           // プレミアムURLID
    private String mResponseIfrsFlag = "";               // 国際会計基準フラグ
    /**
     * Set by the caller through setResponseCode. loadResponseData replaces it only when a stored
     * value exists.
     */
    private int mResponseCode = 0;              // コード
    private int mErrorStatus = 0;               // 返信エラーステータス
    private String mErrorChargeInfoId = "";     // 返信エラーチャージID
    private String appId = "";                  // アプリID
    private int mAction = 0;
    private String mItemType = "";
    private String mPurchaseData = "";
    /**
     * Static, so every instance shares this value, and init or loadData on any instance overwrites
     * it.
     */
    public static String mSignatureData = "";
    Context mContext;
    private JsgCommonHelper mJoshigeCommonIf;

    // 広告フラグ
    private String advertisementFlag = "";
    private String advertisementType = "";

    // チャージ情報を格納
    private String mDefaultSnsId = "";
    private String mDefaultCallBackUrl = "";

    /**
     * mContext must be set before the loads, because every load reads preferences through it.
     * State from an earlier instance is restored before the arguments are stored.
     */
    public JsgChargeHelper(Context _context, String appId, String advertisementFlag, String advertisementType) {
        mContext = _context;
        loadData();
        loadSiteResultData();
        loadResponseData();
        this.appId = appId;
        this.advertisementFlag = advertisementFlag;
        this.advertisementType = advertisementType;
        mJoshigeCommonIf = new JsgCommonHelper(mContext);
    }

    /**
     * JOSHIGEからきたURLであるか
     *
     * @param _url URL
     */
    public boolean checkJsgUrl(String _url) {
        // Pure prefix test with no side effects. A null URL throws NullPointerException.
        if (_url.startsWith(JSG_URL_CHARGE_REQUEST)) {
            return true;
        }
        if (_url.startsWith(JSG_URL_CHARGE_RESPONSE)) {
            return true;
        }
        if (_url.startsWith(JSG_URL_CHARGE_RESPONSE_ERROR)) {
            return true;
        }
        return false;
    }

    /**
     * JOSHIGEからきたURLの処理
     *
     * @param _url URL
     */
    public int handlingJsgUrl(String _url) {
        // The latest request URL is stored before the state check, so it is recorded even when the
        // request is refused. A request that arrives while a flow is under way, meaning the action
        // is not WAIT, does not start a new flow.
        if (_url.startsWith(JSG_URL_CHARGE_REQUEST)) {
            saveRequestUrl(_url);
            if (getAction() != ACTION_CHARGE_WAIT) {
                loadData();
                loadSiteResultData();
                return JSG_HANDLING_RESTART;
            }
            // Clearing first keeps values from the previous flow from filling gaps that
            // checkErrorParam would otherwise report.
            init();
            mUrl = _url;

            splitUrlParam();
            // If any required parameter is missing, the flow skips REQUEST and goes straight to
            // JSG_RESPONSE, so the reply reports the failure. If all are present, it waits in
            // REQUEST.
            if (checkErrorParam()) {
                setAction(ACTION_CHARGE_JSG_RESPONSE);
            } else {
                setAction(ACTION_CHARGE_REQUEST);
            }
            saveData();
            saveSiteResultData();
        } else if (_url.startsWith(JSG_URL_CHARGE_RESPONSE)) {
            // A completion notice is accepted only after a JSG_RESPONSE step. In any other state
            // the stored data is reloaded instead.
            if (ACTION_CHARGE_JSG_RESPONSE != getAction()) {
                loadData();
                loadSiteResultData();
                return JSG_HANDLING_RESTART;
            }
            // replace removes every occurrence of the prefix, not only the leading one. What
            // remains is the URL-encoded JSON payload.
            String res_param = _url.replace(JSG_URL_CHARGE_RESPONSE, "");
            // UTFエンコードされているのでデコードする
            try {
                // If decoding fails, the raw text is parsed as is.
                res_param = URLDecoder.decode(res_param, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // noop
            }
            mResponseStatus = mJoshigeCommonIf.get_json_parameter(res_param, RESPONSE_PARAM_STATUS);
            mResponseSettlementStatus = mJoshigeCommonIf.get_json_parameter(res_param, RESPONSE_PARAM_SETTLEMENT_STATUS);
            mResponseSettlemtId = mJoshigeCommonIf.get_json_parameter(res_param, RESPONSE_PARAM_SETTLEMENT_ID);
            mResponseSnsId = mJoshigeCommonIf.get_json_parameter(res_param, RESPONSE_PARAM_SNS_ID);
            mResponseNextUrl = mJoshigeCommonIf.get_json_parameter(res_param, RESPONSE_PARAM_NEXT_GET_URL);
            mResponseIfrsFlag = mJoshigeCommonIf.get_json_parameter(res_param, RESPONSE_PARAM_IFRS_FLAG);
            // Only the response fields are written here. The SITE_RESPONSE action stays in memory
            // until a later saveData, for example the one in chargeNotice.
            saveSiteResponseData();
            setAction(ACTION_CHARGE_SITE_RESPONSE);
        } else if (_url.startsWith(JSG_URL_CHARGE_RESPONSE_ERROR)) {
            // Stored state is reloaded first so the parsed status is applied on top of the saved
            // flow. For example, status=2&u_charge_info_id=77 sets mErrorStatus to 2, and the
            // action becomes COMPLETE.
            loadData();
            loadSiteResultData();
            splitErrorUrlParam(_url);
            if (JSG_RES_ERR_STATUS_INCORRECT_PARAM == mErrorStatus) {
                setAction(ACTION_CHARGE_COMPLETE);
            } else {
                setAction(ACTION_CHARGE_JSG_RESPONSE);
            }
            // Clearing RequestUrl marks that no request is pending once the error has been
            // recorded.
            saveRequestUrl("");
            saveData();
            saveSiteResultData();
        }
        // An unrecognised URL also reaches here and returns SUCCESS without touching any state.
        return JSG_HANDLING_SUCCESS;
    }

    /**
     * 通知処理
     */
    public int chargeNotice(String _notice_param) {
        // Notices count only in the SITE_RESPONSE state. Any other state falls through to the
        // reload and RESTART below.
        if (ACTION_CHARGE_SITE_RESPONSE == getAction()) {
            // The check also sets and stores mResult and mSiteCallBackUrl. On rejection, the
            // stored response and core data are reloaded and nothing is saved, so the stored
            // action stays SITE_RESPONSE.
            if (checkNoticeErrorParam(_notice_param)) {
                loadSiteResponseData();
                loadData();
                return JSG_HANDLING_ERROR;
            }
            // A successful purchase and an already-owned item both move to NOTICE. The request URL
            // is kept in both cases.
            if (JSG_RESULT_SUCCESS == getResult() || JSG_RESULT_HAVING_ITEM == getResult()) {
                setAction(ACTION_CHARGE_NOTICE);

                // 広告処理
                if (advertisementFlag.equals("0")) {
                    try{
                        final ArrayList<String> requestId = new ArrayList<String>();
                        requestId.add(mProductId);
                        new ItemInfoService(requestId).load(new ItemInfoDelegate() {
                            @Override
                            public void onLoaded(ItemInfo item) {
                                    final AdvHelper advHelper = new AdvHelper(requestId.get(0), item);
                                    advHelper.registerPurchace();
                            }
                        });
                    } catch(Exception e) {
                        // noop
                    }
                }
            } else if (JSG_RESULT_CANCEL == getResult() || JSG_RESULT_ERROR_SIGNATURE == getResult()) {
                setAction(ACTION_CHARGE_COMPLETE);
                saveRequestUrl("");
            } else {

                // After the check above, only JSG_RESULT_ERROR_SYSTEM reaches this branch. An
                // incomplete-settlement flag returns the flow to WAIT, and the flag is cleared so
                // this happens once.
                if (WebviewActivity.incompleteSettlementing) {
                    WebviewActivity.incompleteSettlementing = false;
                    setAction(ACTION_CHARGE_WAIT);
                } else {

                    // Both retry flags are cleared, and RESTART is returned without saving
                    // anything.
                    if (WebviewActivity.retryProcess) {
                        WebviewActivity.retryProcess = false;
                        WebviewActivity.retryMessage = false; // レトリ済みで再度JSGのコンプリートが来たということは、レトリ済みにしたので、フラグは外すがここでのリトライはしない
                        return JSG_HANDLING_RESTART;
                    }

                    setAction(ACTION_CHARGE_COMPLETE);
                    saveRequestUrl("");
                }
            }
            saveData();
            saveSiteResultData();
            return JSG_HANDLING_SUCCESS;
        }
        // Wrong state: the stored core data and site result replace whatever is in memory.
        loadData();
        loadSiteResultData();
        return JSG_HANDLING_RESTART;
    }

    // 変数初期化
    private void init() {
        mUrl = "";
        mChargeInfoId = "";
        mSnsId = "";
        mProductId = "";
        mCallBackUrl = "";
        mSiteCallBackUrl = "";
        mResult = 0;
        mAction = ACTION_CHARGE_WAIT;
        mItemType = "";
        mPurchaseData = "";
        mSignatureData = "";
        mSettlementStatus = 0;
        mErrorStatus = 0;
        mErrorChargeInfoId = "";
    }

    // レスポンス変数初期化
    private void siteResponseInit() {
        mResponseStatus = "";
        mResponseSettlementStatus = "";
        mResponseSettlemtId = "";
        mResponseSnsId = "";
        mResponseNextUrl = "";
        mResponseIfrsFlag = "";
    }

    /**
     * URLパラメータの分解
     */
    private void splitUrlParam() {
        // Without an '=' nothing is parsed, as happens with the empty URL that loadData reads on a
        // fresh install. The '_' to '+' swap reverses the replacement made in returnParamList.
        if (-1 != mUrl.indexOf('=')) {
            int index = mUrl.indexOf('=');
            String params = mUrl.substring(index + 1).replace("_", "+");
            // On invalid Base64 the raw text after '=' is parsed as is. Any other exception is
            // rethrown unchecked.
            try {
                params = new String(Base64.decode(params, Base64.NO_WRAP));
                params = params.replace("{", "");
                params = params.replace("}", "");
                params = params.replaceAll("\"", "");
            } catch (IllegalArgumentException e) {
                // BASE64エンコードエラーは処理しない
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // Each piece is matched by its key prefix. Unknown keys are ignored, and a repeated
            // key overwrites the earlier value.
            if (-1 != params.indexOf(',')) {
                String[] param_array = params.split(",");
                for (int i = 0; i < param_array.length; i++) {
                    if (param_array[i].startsWith(JSG_PARAM_SNS_ID)) {
                        mSnsId = param_array[i].substring(JSG_PARAM_SNS_ID.length());
                    } else if (param_array[i].startsWith(JSG_PARAM_CHARGE_INFO_ID)) {
                        mChargeInfoId = param_array[i].substring(JSG_PARAM_CHARGE_INFO_ID.length());
                    } else if (param_array[i].startsWith(JSG_PARAM_PRODUCT_ID)) {
                        mProductId = param_array[i].substring(JSG_PARAM_PRODUCT_ID.length());
                    } else if (param_array[i].startsWith(JSG_PARAM_CALL_BACK)) {
                        // call_back is URL-decoded here. If decoding fails, mCallBackUrl keeps its
                        // earlier value.
                        try {
                            mCallBackUrl = URLDecoder.decode(param_array[i].substring(JSG_PARAM_CALL_BACK.length()), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            // noop
                        }
                    }
                }
            } else {
                // In the single-parameter case, call_back is taken without URL decoding.
                if (params.startsWith(JSG_PARAM_SNS_ID)) {
                    mSnsId = params.substring(JSG_PARAM_SNS_ID.length());
                } else if (params.startsWith(JSG_PARAM_CHARGE_INFO_ID)) {
                    mChargeInfoId = params.substring(JSG_PARAM_CHARGE_INFO_ID.length());
                } else if (params.startsWith(JSG_PARAM_PRODUCT_ID)) {
                    mProductId = params.substring(JSG_PARAM_PRODUCT_ID.length());
                } else if (params.startsWith(JSG_PARAM_CALL_BACK)) {
                    mCallBackUrl = params.substring(JSG_PARAM_CALL_BACK.length());
                }
            }
        }
    }

    /**
     * URLパラメータ（エラー）の分解
     */
    private void splitErrorUrlParam(String _url) {
        // The parameters follow the first '?' and are split on '&'. A non-numeric status makes
        // Integer.parseInt throw NumberFormatException.
        if (-1 != _url.indexOf('?')) {
            int index = _url.indexOf('?');
            String params = _url.substring(index + 1);
            if (-1 != params.indexOf('&')) {
                String[] param_array = params.split("&");
                for (int i = 0; i < param_array.length; i++) {
                    if (param_array[i].startsWith(RESPONSE_ERROR_PARAM_STATUS)) {
                        mErrorStatus = Integer.parseInt(param_array[i].substring(RESPONSE_ERROR_PARAM_STATUS.length()));
                    } else if (param_array[i].startsWith(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID)) {
                        mErrorChargeInfoId = param_array[i].substring(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID.length());
                    }
                }
            } else {
                if (params.startsWith(RESPONSE_ERROR_PARAM_STATUS)) {
                    mErrorStatus = Integer.parseInt(params.substring(RESPONSE_ERROR_PARAM_STATUS.length()));
                } else if (params.startsWith(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID)) {
                    mErrorChargeInfoId = params.substring(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID.length());
                }
            }
        }
    }

    /**
     * 返信値チェック
     */
    private boolean checkErrorParam() {
        // Returns true when the request lacks a required value. getSnsId and getCallBackUrl fall
        // back to their defaults, so a request missing sns_id or call_back still passes once the
        // defaults are set.
        if (mUrl.startsWith(JSG_URL_CHARGE_REQUEST)) {
            if (getSnsId().length() == 0) {
                return true;
            }
            if (getChargeInfoId().length() == 0) {
                return true;
            }
            if (getProductId().length() == 0) {
                return true;
            }
            if (getCallBackUrl().length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets mResult and mSiteCallBackUrl from the notice and returns true when the notice must be
     * rejected. For example, result 1 with an empty call_back is rejected before the result check.
     */
    private boolean checkNoticeErrorParam(String _notice_param) {
        String result = mJoshigeCommonIf.get_json_parameter(_notice_param, "result");
        mSiteCallBackUrl = mJoshigeCommonIf.get_json_parameter(_notice_param, "call_back");
        // An empty result keeps the previous mResult. A non-numeric one makes parseInt throw.
        if (!result.equals("")) {
            mResult = Integer.parseInt(result);
        }
        try {
            mSiteCallBackUrl = URLDecoder.decode(mSiteCallBackUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // noop
        }
        // The values are saved before validation, so a rejected notice still leaves its result and
        // callback in preferences.
        saveSiteResultData();
        if (getSiteCallBackUrl().length() == 0) {
            return true;
        }

        // Success and already-owned need both purchase data and signature. Cancel needs both to be
        // empty. A signature error is rejected only when both are present. A system error is
        // accepted as it comes. Any other result code is rejected.
        switch (getResult()) {
            case JSG_RESULT_SUCCESS: // 成功した
                if (getPurchaseDate().length() == 0 || getSignatureData().length() == 0) {
                    return true;
                }
                break;

            case JSG_RESULT_CANCEL: // キャンセルした
                if (getPurchaseDate().length() != 0 || getSignatureData().length() != 0) {
                    return true;
                }
                break;

            case JSG_RESULT_ERROR_SIGNATURE: // サイン違い
                if (getPurchaseDate().length() != 0 && getSignatureData().length() != 0) {
                    return true;
                }
                break;

            case JSG_RESULT_HAVING_ITEM: // 所有しているサイン
                if (getPurchaseDate().length() == 0 || getSignatureData().length() == 0) {
                    return true;
                }
                break;

            case JSG_RESULT_ERROR_SYSTEM: // システムエラー
                break;
            default:
                return true;
        }
        return false;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getChargeInfoId() {
        return mChargeInfoId;
    }

    public String getSnsId() {
        // Falls back to mDefaultSnsId when no sns_id was parsed.
        return !mSnsId.isEmpty() ? mSnsId : mDefaultSnsId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getCallBackUrl() {
        // Falls back to mDefaultCallBackUrl when no call_back was parsed.
        return !mCallBackUrl.isEmpty() ? mCallBackUrl : mDefaultCallBackUrl;
    }

    public String getSiteCallBackUrl() {
        return mSiteCallBackUrl;
    }

    public int getResult() {
        return mResult;
    }

    public int getSettlementStatus() {
        return mSettlementStatus;
    }

    public int getAction() {
        return mAction;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getPurchaseDate() {
        return mPurchaseData;
    }

    public String getSignatureData() {
        return mSignatureData;
    }

    public int getErrorStatus() {
        return mErrorStatus;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Setters change memory only. saveData or the matching save call must run for the change to
     * survive a reload.
     */
    public void setAction(int _action) {
        mAction = _action;
    }

    public void setItemType(String _item_type) {
        mItemType = _item_type;
    }

    public void setPurchaseDate(String _purchase_date) {
        mPurchaseData = _purchase_date;
    }

    public void setSignatureData(String _signature_data) {
        mSignatureData = _signature_data;
    }

    public void setErrorStatus(int _error_status) {
        mErrorStatus = _error_status;
    }

    public void setResponseCode(int _response_code) {
        mResponseCode = _response_code;
    }

    public void setProductId(String _product_id) {
        mProductId = _product_id;
    }

    /**
     * For example, the base "B/" gives "B/charge/chargeResponse". The base must supply its own
     * trailing separator.
     */
    public void setDefaultSnsIdAndCallBackUrl(String _default_sns_id, String _default_call_back_url) {
        mDefaultSnsId = _default_sns_id;
        mDefaultCallBackUrl = _default_call_back_url + CALLBACK_CHARGE_RESPONSE;
    }

    public String getResponseStatus() {
        return mResponseStatus;
    }

    public String getResponseSettlementStatus() {
        return mResponseSettlementStatus;
    }

    public String getResponseSettlementId() {
        return mResponseSettlemtId;
    }

    public String getResponseSnsId() {
        return mResponseSnsId;
    }

    public String getResponseNextUrl() {
        return mResponseNextUrl;
    }

    public String getResponseIfrsFlag() {
        return mResponseIfrsFlag;
    }

    /**
     * Reloads mResponseCode, maps it to a settlement status and saves the state. It builds JSON
     * only in JSG_RESPONSE; otherwise the body is empty and the result is just "send_data=". For
     * example, code 0 uses the developerPayload from the purchase data as the charge id with error
     * code 0, while code 7 uses the stored charge id, settlement status 2 and error code 7.
     */
    public String returnParamList() {
        String ret = "";
        loadResponseData();
        int errorCode = 0;
        if (mResponseCode == 0) {
            mSettlementStatus = JSG_SETTLEMENT_COMPLETE;
        } else if (mResponseCode == 1) {
            mSettlementStatus = JSG_SETTLEMENT_CANCEL;
        } else {
            mSettlementStatus = JSG_SETTLEMENT_ERROR_APP;
            errorCode = getResponseCode();
        }
        saveData();
        saveSiteResultData();

        if (getAction() == ACTION_CHARGE_JSG_RESPONSE) {
            JSONObject json_obj = new JSONObject();
            try {

                // developerPayload is read from the purchase data's JSON. Only the success path
                // uses it.
                final String jsgRequestId = new JsgCommonHelper(mContext).get_json_parameter(getPurchaseDate(), "developerPayload");

                // chargeId, signed_data, signature_data
                if (mResponseCode == 0) {
                    json_obj.put(RESPONSE_PARAM_CHARGE_INFO_ID, jsgRequestId);
                } else {
                    json_obj.put(RESPONSE_PARAM_CHARGE_INFO_ID, getChargeInfoId());
                }
                json_obj.put(RESPONSE_PARAM_SIGNATURE, getSignatureData()); //RESPONSE_PARAM_SIGNATURE,RESPONSE_PARAM_PURCHASE の順にならべること
                json_obj.put(RESPONSE_PARAM_PURCHASE, getPurchaseDate());
                json_obj.put(RESPONSE_PARAM_PLAY_STORE_ERROR_CODE, errorCode);
                json_obj.put(RESPONSE_PARAM_APP_ID, appId);
                json_obj.put(RESPONSE_PARAM_SNS_ID, getSnsId());
                json_obj.put(RESPONSE_PARAM_SETTLEMENT_STATUS, getSettlementStatus());
                json_obj.put(RESPONSE_PARAM_CALLBACK_TYPE, 2);

                ret = json_obj.toString();
            } catch (JSONException e) {}
        }
        // Base64 without line breaks, with '+' replaced by '_', which splitUrlParam reverses when
        // it parses.
        return ("send_data=" + Base64.encodeToString(ret.getBytes(), Base64.NO_WRAP)).replace("+", "_");
    }

    /**
     * Returns "" outside SITE_RESPONSE. next_get_url is not included in the echo.
     */
    public String returnSiteParamList() {
        String ret = "";
        if (getAction() == ACTION_CHARGE_SITE_RESPONSE) {
            JSONObject json_obj = new JSONObject();
            try {
                json_obj.put(RESPONSE_PARAM_STATUS, getResponseStatus());
                json_obj.put(RESPONSE_PARAM_SETTLEMENT_STATUS, getResponseSettlementStatus());
                json_obj.put(RESPONSE_PARAM_SETTLEMENT_ID, getResponseSettlementId());
                json_obj.put(RESPONSE_PARAM_SNS_ID, getResponseSnsId());
                json_obj.put(RESPONSE_PARAM_IFRS_FLAG, getResponseIfrsFlag());
                ret = json_obj.toString();
            } catch (JSONException e) {
                // noop
            }
        }
        return ret;
    }

    /**
     * データの保存
     */
    public void saveData() {
        // commit writes the values synchronously. The request-derived ids are rebuilt from "Url"
        // rather than stored on their own.
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("Url", getUrl());
        ed.putInt("Action", getAction());
        ed.putString("ItemType", getItemType());
        ed.putInt("SettlementStatus", getSettlementStatus());
        ed.putString("PurchaseDate", getPurchaseDate());
        ed.putString("Signature", getSignatureData());
        ed.putInt("ErrorStatus", getErrorStatus());
        ed.commit();
    }

    /**
     * データの読み出し
     */
    public void loadData() {
        // Clears everything through init, then reads the stored values and reparses "Url". mResult
        // and the site callback are not touched, which is why callers pair this with
        // loadSiteResultData.
        init();
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        mUrl = prefs.getString("Url", "");
        mAction = prefs.getInt("Action", ACTION_CHARGE_WAIT);
        mItemType = prefs.getString("ItemType", "");
        mSettlementStatus = prefs.getInt("SettlementStatus", JSG_SETTLEMENT_COMPLETE);
        mPurchaseData = prefs.getString("PurchaseDate", "");
        mSignatureData = prefs.getString("Signature", "");
        mErrorStatus = prefs.getInt("ErrorStatus", 0);
        splitUrlParam();
    }

    /**
     * サイトからのレスポンスの保存
     */
    public void saveSiteResponseData() {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("SiteResponseStatus", getResponseStatus());
        ed.putString("SiteResponseSettlementStatus", getResponseSettlementStatus());
        ed.putString("SiteResponseSettlementId", getResponseSettlementId());
        ed.putString("SiteResponseSnsId", getResponseSnsId());
        ed.putString("SiteResponseNextGetUrl", getResponseNextUrl());
        ed.putString("SiteResponseIfrsFlag", getResponseIfrsFlag());
        ed.commit();
    }

    /**
     * サイトからのレスポンスの読み込み
     */
    public void loadSiteResponseData() {
        siteResponseInit();
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        mResponseStatus = prefs.getString("SiteResponseStatus", "");
        mResponseSettlementStatus = prefs.getString("SiteResponseSettlementStatus", "");
        mResponseSettlemtId = prefs.getString("SiteResponseSettlementId", "");
        mResponseSnsId = prefs.getString("SiteResponseSnsId", "");
        mResponseNextUrl = prefs.getString("SiteResponseNextGetUrl", "");
        // IfrsFlag defaults to "1", while every other response field defaults to an empty string.
        mResponseIfrsFlag = prefs.getString("SiteResponseIfrsFlag", "1");
    }

    /**
     * 応答コードの保存
     */
    public void saveResponseData() {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("ResponseCode", mResponseCode);
        ed.commit();
    }

    /**
     * 応答コードの読み出し
     */
    public void loadResponseData() {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        // -1 marks that nothing is stored, in which case the in-memory code is kept.
        int code = prefs.getInt("ResponseCode", -1);
        if (code != -1) {
            mResponseCode = code;
        }
    }

    /**
     * リクエストURLの保存
     *
     * @param _url
     */
    public void saveRequestUrl(String _url) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // RequestUrl is kept apart from "Url". It records the most recent request seen and is
        // cleared when a flow completes or hits an error.
        ed.putString("RequestUrl", _url);
        ed.commit();
    }

    /**
     * リクエストURLの読み出し
     */
    public String loadRequestUrl() {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        return prefs.getString("RequestUrl", "");
    }

    /**
     * サイトでの処理結果保存
     */
    public void saveSiteResultData() {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("Result", getResult());
        ed.putString("CallBackUrl", getSiteCallBackUrl());
        ed.commit();
    }

    /**
     * サイトでの処理結果取得
     */
    public void loadSiteResultData() {
        // When nothing is stored, the result defaults to 0, which matches no JSG_RESULT code.
        mResult = 0;
        mSiteCallBackUrl = "";
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        mResult = prefs.getInt("Result", 0);
        mSiteCallBackUrl = prefs.getString("CallBackUrl", "");
    }

}
