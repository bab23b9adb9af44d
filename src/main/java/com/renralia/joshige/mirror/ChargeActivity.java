/*
 * Runs one billing step for the product held in mJoshigeChargeIf and then finishes with a result
 * for the caller. onResume starts billing setup, which shows a progress dialog and arms a
 * 10-second timeout. If setup completes first, it cancels the timer and then does one of three
 * things: buys the product (action 1), consumes it (action 4), or restarts an interrupted purchase
 * when the launching intent asks for that. Each outcome (an already-owned item, a purchase-screen
 * result, a failed listener callback or the timeout) writes the response code, action and purchase
 * data into mJoshigeChargeIf and saves them. Some outcomes also set static fields on
 * WebviewActivity. onDestroy disposes the helper and cancels the timer.
 */
package com.renralia.joshige.mirror;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.renralia.joshige.mirror.dialog.progress.BaseProgressDialogs;
import com.renralia.joshige.mirror.dialog.progress.ProcessingProgressDialog;
import com.renralia.joshige.mirror.util.AnswersLog;
import com.renralia.joshige.mirror.util.IabHelper;
import com.renralia.joshige.mirror.util.IabPurchase;
import com.renralia.joshige.mirror.util.IabResult;
import com.renralia.joshige.mirror.util.ResGetter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/*
 * メインクラス
 */
public class ChargeActivity extends BaseActivity {

    // ProgressDialog についてdialogをnullにしている箇所が無い
    private BaseProgressDialogs dialog;
    /**
     * Created in setupBilling and disposed and nulled in tearDownBilling; the purchase listener
     * returns early once this is null.
     */
    private IabHelper mBillingHelper;

    private boolean mSetUpFlag;             // IabHelperのセットアップ完了フラグ
    /**
     * Set in onActivityResult so that the onResume that follows the purchase screen does not start
     * a second setup.
     */
    private boolean mResponseFlag;
    /**
     * Holds at most one pending timeout, because timeSchedule cancels any existing timer before
     * creating a new one.
     */
    private Timer mTimer;

    // ResponseCode用変数
    public static int responseCode;
    /**
     * Response code constants from -1 to 8; within this class only RESPONSE_RESULT_OK is stored or
     * compared.
     */
    public static final int RESPONSE_RESULT_BLANK = -1;
    public static final int RESPONSE_RESULT_OK = 0;
    public static final int RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int RESPONSE_RESULT_ERROR = 6;
    public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Read once from the launching intent; when true, setup searches all configured products for
     * an owned one instead of using the action code.
     */
    private boolean mIsRestartIncompletePurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super呼び出し
        super.onCreate(savedInstanceState);

        // layoutセット
        this.setContentView(R.layout.activity_charge);

        // セットアップ完了フラグ
        this.mSetUpFlag = false;

        // レスポンスコードフラグ
        this.mResponseFlag = false;

        // Seeds the static code from the saved charge data; onActivityResult overwrites it with
        // the purchase screen's answer.
        responseCode = mJoshigeChargeIf.getResponseCode();
        mIsRestartIncompletePurchase = getIntent().getBooleanExtra("isRestartIncompletePurchase", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs both on first start and on return from the purchase screen, so these two
        // flags keep setup from running more than once.
        if (!mSetUpFlag && !mResponseFlag) {
            // IabHelperの初期化
            setupBilling();
        }
        //通知回避解除
        WebviewActivity.startNotify = false;
   }

    @Override
    protected void onDestroy() {
        // super呼び出し
        super.onDestroy();

        // 課金ヘルパーの解放
        tearDownBilling();

        // チャージ監視用タイマーのキャンセル
        timerCancel();
    }

    private void timerCancel() {
        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer = null;
        }
    }

    private void timeSchedule() {
        // タイマー処理が残っている場合は停止する。
        timerCancel();

        // 以降タイマー系処理
        this.mTimer = new Timer();
        // After 10000 ms ChargeTimerTask ends the activity as cancelled, unless setup finishing or
        // onDestroy cancels the timer first.
        this.mTimer.schedule(new ChargeTimerTask(), 10000);
    }

    private void setupBilling() {
        this.dialog = new ProcessingProgressDialog(this);
        this.dialog.show();

        //10秒間でタイムアウト
        timeSchedule();

        //Helper 生成
        mBillingHelper = new IabHelper(this);
        mBillingHelper.setHelperStepProgress("new IabHelper");

        //デバッグフラグによりデバッグログ有無を決定
        if(getString(R.string.debug_flag).equals("1")){
            mBillingHelper.enableDebugLogging(true);
        } else{
            mBillingHelper.enableDebugLogging(false);
        }

        //初期化処理 + Android Billing 接続
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Cancelling the timer first stops the timeout task from finishing the activity after
            // setup has already succeeded.
            public void onIabSetupFinished(IabResult result) {
                mBillingHelper.setHelperStepProgress("onIabSetupFinished");

                //セットアップ完了時タイマー終了
                timerCancel();

                //セットアップ完了時セットアップフラグセット
                mSetUpFlag = true;

                dialog.cancel();

                if (mIsRestartIncompletePurchase) {
                    // 中断された購入があれば、その商品で購入フローを再開する。
                    String itemId = getIncompleteItem(mBillingHelper);
                    // An empty id is what getIncompleteItem returns when none of the configured
                    // products is owned.
                    if (!itemId.isEmpty()) {
                        mJoshigeChargeIf.setProductId(itemId);
                        startBuyFlow();
                    } else {
                        // 中断されたアイテムが見つからない場合は、終わる。
                        finishAfterShowDialogMessage("\u4e2d\u65ad\u3055\u308c\u305f\u8cfc\u5165\u304c\u3042\u308a\u307e\u305b\u3093");
                    }
                    // Logged in both branches, with an empty id when nothing was found.
                    AnswersLog.logPurchaseRestartIncomplete(itemId);
                } else {
                    // The action code picks the flow: 1 buys, 4 consumes, and every other value
                    // finishes without setting a result, which Android reports to the caller as
                    // RESULT_CANCELED.
                    switch (mJoshigeChargeIf.getAction()) {
                        case 1:
                            // チャージ
                            ChargeActivity.this.startBuyFlow();
                            break;
                        case 4:
                            // コンシュームチャージ
                            ChargeActivity.this.startConsumeFlow();
                            break;
                        case 0:
                        case 2:
                        case 3:
                        default:
                            ChargeActivity.this.finish();
                            break;
                    }
                }
            }
        });
    }

    private void tearDownBilling() {
        // Checks for null, so it also works when onDestroy runs before setup ever created the
        // helper.
        if (mBillingHelper != null)
            mBillingHelper.dispose();
        mBillingHelper = null;
    }

    /**
     * Checks ownership through the helper without opening the store screen. If the product is
     * already owned, it saves the purchase with action 2 and returns RESULT_OK. Otherwise, while
     * an interrupted settlement is flagged, it clears the flag and finishes cancelled. In every
     * other case it logs the start and opens the purchase screen.
     */
    protected void startBuyFlow() {

        //課金済みかチェックする(インテント上げてない)
        IabPurchase purchase = mBillingHelper.checkPurchasedItem(mJoshigeChargeIf.getProductId());
        if (null != purchase) {

            //購入データがある場合は、SuccessCodeを格納
            if(!(purchase.getPurchaseData()).equalsIgnoreCase("")) {
                mJoshigeChargeIf.setResponseCode(RESPONSE_RESULT_OK);
                mJoshigeChargeIf.saveResponseData();
            }

            // Action 2 is the same result state that onActivityResult and the purchase-failure
            // listener save.
            mJoshigeChargeIf.setAction(2);
            mJoshigeChargeIf.setItemType("inapp");
            mJoshigeChargeIf.setPurchaseDate(purchase.getPurchaseData());
            mJoshigeChargeIf.setSignatureData(purchase.getSignatureData());

            // データセーブ
            mJoshigeChargeIf.saveData();

            // サイト結果のセーブ
            mJoshigeChargeIf.saveSiteResultData();

            setResult(RESULT_OK, null);
            finish();
            return;
        } else {
            // 決済中断中の場合はキャンセル扱いで終了する
            if(WebviewActivity.incompleteSettlementing){
                WebviewActivity.incompleteSettlementing = false;
                // The toast appears only when a retry message is enabled and the stored response
                // code is OK.
                if(WebviewActivity.retryMessage && mJoshigeChargeIf.getResponseCode() == RESPONSE_RESULT_OK){
                    //キャンセル押下時のチャージのリトライ表示
                    Toast toast = Toast.makeText(getApplicationContext(),
                            ChargeActivity.this.getString(R.string.processing_cancelled),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // リクエストURLをクリア
                mJoshigeChargeIf.saveRequestUrl("");

                // Action 0, together with the cleared request URL, resets the saved charge state
                // for a cancelled run.
                mJoshigeChargeIf.setAction(0);

                // データセーブ
                mJoshigeChargeIf.saveData();

                // サイト結果のセーブ
                mJoshigeChargeIf.saveSiteResultData();

                setResult(RESULT_CANCELED, null);
                finish();
                return;
            } else{
                // チャージ開始履歴ログ
                mJoshigeLogIf.ChargeStartHistory();
            }
        }
        // リトライメッセージ表示を有効化
        WebviewActivity.retryMessage = true;
        // Request code 1 is the value onActivityResult checks. The purchase listener reacts only
        // to failures; successful results come back through onActivityResult.
        mBillingHelper.startBuyFlow(this, mJoshigeChargeIf.getProductId(), "inapp", 1, mPurchaseFinishedListener, mJoshigeChargeIf.getChargeInfoId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (1 == requestCode) {

            // Purchaseの結果を取得。
            responseCode = data.getIntExtra("RESPONSE_CODE", RESPONSE_RESULT_OK);
            mJoshigeChargeIf.setResponseCode(responseCode);
            mJoshigeChargeIf.saveResponseData();

            //レスポンスコードをWebviewにも送る
            WebviewActivity.chargeErrorReponseCode = responseCode;

            // リザルトフラグセット
            this.mResponseFlag = true;

            // Action 2 and RESULT_OK are used whatever the response code, so the caller reads the
            // real outcome from the saved response data.
            mJoshigeChargeIf.setAction(2); // アクションは固定
            mJoshigeChargeIf.setItemType(data.getStringExtra("inapp"));
            mJoshigeChargeIf.setPurchaseDate(data.getStringExtra("INAPP_PURCHASE_DATA"));
            mJoshigeChargeIf.setSignatureData(data.getStringExtra("INAPP_DATA_SIGNATURE"));
            mJoshigeChargeIf.saveData();


                // サイト結果のセーブ
                mJoshigeChargeIf.saveSiteResultData();

            // 終了処理
            setResult(RESULT_OK, null);
            finish();
        }
    }

    /**
     * Rebuilds the purchase from the saved purchase data and signature and asks the helper to
     * consume it. A JSON parse error finishes the activity as cancelled.
     */
    protected void startConsumeFlow() {

        IabPurchase purchase = null;
        try {
            // 消費したい商品の情報で、PurchaseData を生成
            purchase = new IabPurchase("inapp", mJoshigeChargeIf.getPurchaseDate(), mJoshigeChargeIf.getSignatureData());
            purchase.getItemId();
        } catch (JSONException e) {
            setResult(RESULT_CANCELED, null);
            finish();
        }

        // 商品の消費処理
        mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }

    /*
     * リスナーグループ
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabPurchase purchase, IabResult result) {

            // A null helper means tearDownBilling has already run, so the activity is being
            // destroyed.
            if (mBillingHelper == null) return;

            // A failed start is saved like a store answer: the failure code with action 2, and
            // RESULT_OK back to the caller.
            if (result.isFailure()) {
                // 購入フローを開始できない場合は、ストアの応答と同じく終了する
                mJoshigeChargeIf.setResponseCode(result.getResponse());
                mJoshigeChargeIf.saveResponseData();
                WebviewActivity.chargeErrorReponseCode = result.getResponse();
                mJoshigeChargeIf.setAction(2);
                mJoshigeChargeIf.saveData();
                mJoshigeChargeIf.saveSiteResultData();
                setResult(RESULT_OK, null);
                finish();
            }
        }
    };

    /**
     * A failed consume finishes as cancelled; a successful one saves action 5 and returns
     * RESULT_OK.
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(IabPurchase purchase, IabResult result) {

			if(result.isFailure()){
                setResult(RESULT_CANCELED, null);
                finish();
            } else{
                // データセーブ
                mJoshigeChargeIf.setAction(5);
				mJoshigeChargeIf.saveData();

                // サイト結果のセーブ
                mJoshigeChargeIf.saveSiteResultData();

                setResult(RESULT_OK, null);
                finish();
			}
		}
	};

    private String getIncompleteItem(IabHelper helper) {
        // Scans the resources product_id_1 to product_id_N, where N is product_quantity, and
        // returns the first owned id. For example, with N = 3 and only the second owned, it
        // returns product_id_2's value. With N = 0 the loop never runs and the result is "".
        for (int i = 1; i <= ResGetter.getInteger("product_quantity"); i ++) {
            String itemId = ResGetter.getStr("product_id_" + String.valueOf(i));
            IabPurchase purchase = helper.checkPurchasedItem(itemId);
            if (purchase != null) {
                return itemId;
            }
        }

        return "";
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so only the OK button finishes the
     * activity, with RESULT_OK.
     */
    private void finishAfterShowDialogMessage(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ChargeActivity.this);
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK, null);
                finish();
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /*
     * インナークラス
     */
    // タイマー用の内部クラス
    class ChargeTimerTask extends TimerTask {

        /**
         * Runs on the Timer's own thread when setup has not finished within 10 seconds. It stores
         * an error message ending in the charge info id, resets the saved charge state to action 0
         * and finishes as cancelled.
         */
        @Override
        public void run() {

            // ヘルパータイマーのログ書き込み
            mJoshigeLogIf.StartHelperTimer();

            // エラーメッセージ取得
            WebviewActivity.chargeErrorMessage = ChargeActivity.this.getString(R.string.error_occurred) + ChargeActivity.this.mJoshigeChargeIf.getChargeInfoId() + ")";
            // Clears the interrupted-settlement flag so that a later buy flow is not treated as a
            // cancellation.
            WebviewActivity.incompleteSettlementing = false;

            // リクエストURLをクリア
            mJoshigeChargeIf.saveRequestUrl("");

            mJoshigeChargeIf.setAction(0);

            // データセーブ
            mJoshigeChargeIf.saveData();

            // サイト結果のセーブ
            mJoshigeChargeIf.saveSiteResultData();

            setResult(RESULT_CANCELED, null);
            finish();

        }
    }

}
