/*
 * Drives the in-app charge flow for a host activity, which must also implement ControlUrl,
 * ControlView and ControlButton because context is cast to each of them. The constructor builds a
 * JsgChargeHelper with an app ID chosen by the debug_flag resource. startJsgChargeFlow loads saved
 * state and branches on the saved action: it launches ChargeActivity, runs a ChargeService, posts
 * results to the callback URL, or ends the flow by clearing the request URL and saving action 0.
 * checkRetryCharge sorts a returned URL through handlingJsgUrl and either retries the flow or
 * shows a dialog. State is shared through this instance's counters and WebviewActivity's static
 * flags.
 */
package com.renralia.joshige.mirror.util;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.mirror.ChargeActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.dialog.alert.ErrorOccurredDialog;
import com.renralia.joshige.mirror.dialog.alert.ItemDownloadedDialog;
import com.renralia.joshige.mirror.dialog.alert.ResartItemDownloadedDialog;
import com.renralia.joshige.mirror.service.ChargeService;
import com.renralia.joshige.mirror.webviewif.ControlButton;
import com.renralia.joshige.mirror.webviewif.ControlUrl;
import com.renralia.joshige.mirror.webviewif.ControlView;

public class ChargeHelper {

    /**
     * Caps resends to the callback URL while the error status is 1. Because the counter is
     * pre-incremented, a value of 3 allows three posts, and the fourth consecutive error gives up.
     */
    private static final int JSG_CHARGE_RESPONSE_COUNT = 3;
    /**
     * Caps relaunches of ChargeActivity when response code 0 arrives with empty signature data. A
     * value of 5 allows five launches, and the sixth attempt gives up.
     */
    private static final int SIGNATURE_RETRY_COUNT = 5;
    private Activity context;
    private JsgChargeHelper mJoshigeChargeIf;
    /**
     * Reset only in checkRetryCharge, so it counts reconnects across repeated startJsgChargeFlow
     * calls in between.
     */
    private int googleConnectionCount = 0;
    /**
     * Reset to 0 only when the callback retries run out.
     */
    private int jsgChargeResponseCount = 0;

    public ChargeHelper(Activity context) {
        this.context = context;
        String app_id;
        // A debug_flag value of exactly "1" selects the test app ID. Any other value selects the
        // production ID.
        if(context.getString(R.string.debug_flag).equals("1")){
            app_id = context.getString(R.string.test_app_id);
        }
        else {
            app_id = context.getString(R.string.app_id);
        }
        mJoshigeChargeIf = new JsgChargeHelper(
                context,
                app_id,
                context.getString(R.string.advertisement_flag),
                context.getString(R.string.advertisement_type)
        );
    }

    /**
     * Loads the main data (skipped for action 3), then the response data and site result data, and
     * only then switches on the action. Action values without a case, such as 0, do nothing after
     * loading.
     */
    public void startJsgChargeFlow() {
        // アクション3 (購入リスタート) 以外では保存データを読み込む
        if(3 != mJoshigeChargeIf.getAction()){
            mJoshigeChargeIf.loadData();
        }
        mJoshigeChargeIf.loadResponseData();
        mJoshigeChargeIf.loadSiteResultData();
        // The action is read again here, after loading, so for every action except 3 the stored
        // value picks the branch.
        switch (mJoshigeChargeIf.getAction()) {

            // Actions 1 and 4 behave the same. Both launch ChargeActivity with the action as the
            // request code.
            case 1: {
                this.startChargeActivity();
                break;
            }
            case 4:{
                this.startChargeActivity();
                break;

            }
            case 3: {

                // For action 3, ChargeService is given both the charge data and this helper, and
                // no activity is launched here.
                ChargeService mChargeService = new ChargeService(mJoshigeChargeIf , this);
                mChargeService.execute();
                break;
            }
            case 2: {

                // レスポンスコードが0で署名データが空の場合は再接続する
                if ( mJoshigeChargeIf.getResponseCode() == 0 && mJoshigeChargeIf.getSignatureData() == "") {

                    // Example with the cap of 5: failures 1 to 5 relaunch ChargeActivity, and the
                    // sixth takes the give-up branch.
                    if ( SIGNATURE_RETRY_COUNT >= ++googleConnectionCount ){

                        this.startChargeActivity();

                    } else {

                        // When giving up, show the site callback URL if one is saved, else reload
                        // the page, then re-enable the page and button and end the flow: the
                        // request URL is cleared and action 0 is saved, so the next request starts anew.
                        if(!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
                            ((ControlUrl) context).loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
                        }else {
                            ((ControlUrl) context).reload();
                        }
                        ( (ControlView) context ).activePage();
                        ( (ControlButton) context ).activeButton(true);
                        WebviewActivity.incompleteSettlementing = false;
                        mJoshigeChargeIf.saveRequestUrl("");
                        mJoshigeChargeIf.setAction(0);
                        mJoshigeChargeIf.saveData();
                        mJoshigeChargeIf.saveSiteResultData();

                    }
                }
                else {
                    ( (ControlView) context ).nonActivePage();
                    ( (ControlButton) context ).nonActiveButton(false);

                    // An error status of 1 takes the counted retry path. Any other value posts
                    // once, without counting.
                    if(mJoshigeChargeIf.getErrorStatus() == 1){
                        // The error status is reset to 0 before each post, so another error has to
                        // set it again to be counted.
                        if ( JSG_CHARGE_RESPONSE_COUNT >= ++jsgChargeResponseCount ) {
                            mJoshigeChargeIf.setErrorStatus(0);
                            //アプリサーバー側に送信して結果を返す
                            ((ControlUrl) context).postUrl(
                                    mJoshigeChargeIf.getCallBackUrl(),
                                    mJoshigeChargeIf.returnParamList().getBytes()
                            );
                        } else {
                            // リトライ回数を超えた場合

                            if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
                                ((ControlUrl) context).loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
                            } else {
                                ((ControlUrl) context).reload();
                            }
                            ((ControlView) context).activePage();
                            ((ControlButton) context).activeButton(true);

                            //保存したデータの消去
                            jsgChargeResponseCount = 0;
                            WebviewActivity.incompleteSettlementing = false;
                            mJoshigeChargeIf.saveRequestUrl("");
                            mJoshigeChargeIf.setAction(0);
                            mJoshigeChargeIf.saveData();
                            mJoshigeChargeIf.saveSiteResultData();

                            // Only this give-up branch sets RESULT_CANCELED. The reconnect give-up
                            // above does not.
                            context.setResult(Activity.RESULT_CANCELED,null);

                        }
                    }
                    else {
                        // エラーステータスのリセット
                        mJoshigeChargeIf.setErrorStatus(0);
                        // アプリサーバーに送信する
                        ((ControlUrl) context).postUrl(
                                mJoshigeChargeIf.getCallBackUrl(),
                                mJoshigeChargeIf.returnParamList().getBytes()
                        );
                    }

                }

                break;
            }
            // 課金処理の完了
            case 5: {

                //保存されたURLを消去する
                mJoshigeChargeIf.saveRequestUrl("");

                //購入未了の処理中かどうかでアクションを判断する
                if(!WebviewActivity.incompleteSettlementing){
                    // Outside incomplete-purchase processing: with no charge error message, the
                    // page goes to the site callback URL, or reloads if none is saved. With an
                    // error message, the page and button are re-enabled instead.
                    if(WebviewActivity.chargeErrorMessage.equals("")) {
                        if(!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
                            ((ControlUrl) context).loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
                        }else {
                            ((ControlUrl) context).reload();
                        }
                    }
                    else{
                        ( (ControlView) context ).activePage();
                        ( (ControlButton) context ).activeButton(true);
                    }
                }
                //最終的に購入ステータスを0にして保存データを初期化する
                mJoshigeChargeIf.setAction(0);
                // The reset to action 0 is persisted before any dialog below, so the saved state
                // is cleared whichever branch follows.
                mJoshigeChargeIf.saveData();
                mJoshigeChargeIf.saveSiteResultData();
                // Runs only during incomplete-purchase processing when the stored request URL
                // reads back empty. If the URL is not empty, the incompleteSettlementing flag
                // stays set.
                if(WebviewActivity.incompleteSettlementing && mJoshigeChargeIf.loadRequestUrl().equals("")){
                    // With response code 0, an error message re-enables the page and button, and
                    // no error shows ItemDownloadedDialog. Any other response code shows nothing,
                    // but the flag is still cleared.
                    if( mJoshigeChargeIf.getResponseCode() == 0){
                        if(!WebviewActivity.chargeErrorMessage.equals("")){
                            ( (ControlView) context ).activePage();
                            ( (ControlButton) context ).activeButton(true);
                        }
                        else {
                            new ItemDownloadedDialog(context).show();
                        }
                    }
                    //フラッグを初期化する
                    WebviewActivity.incompleteSettlementing = false;
                }

                break;
            }
        }
    }

    private void startChargeActivity() {
        Intent intent = new Intent(context, ChargeActivity.class);
        // The action (1 or 4, or 2 for a reconnect) is used as the request code.
        context.startActivityForResult(intent, mJoshigeChargeIf.getAction());
    }

    /**
     * Launches ChargeActivity with request code 1 and the isRestartIncompletePurchase extra. It
     * then stores the SNS ID and a callback URL, chosen by the same debug_flag test as the app ID.
     */
    public void restartChargeActivity(String _snsId){
        Intent intent = new Intent(context, ChargeActivity.class);
        intent.putExtra("isRestartIncompletePurchase", true);
        context.startActivityForResult(intent, 1);
        String url;
        if(context.getString(R.string.debug_flag).equals("1")){
            url = context.getString(R.string.joshige_test_url);
        }
        else{
            url = context.getString(R.string.joshige_url);

        }
        mJoshigeChargeIf.setDefaultSnsIdAndCallBackUrl((_snsId),
                (url));
    }

    public void checkRetryCharge(String url,boolean is_ShowRestartDialog){
        //帰ってきたときに googleConnectionCount リセット
        googleConnectionCount = 0;
        // handlingJsgUrl's result picks the step: 1 retries the flow, 2 shows the error dialog, 3
        // goes through the restart check, and any other value does nothing.
        switch(mJoshigeChargeIf.handlingJsgUrl(url)){
            case 1:
                // The flag only sets WebviewActivity.retryProcess before the retry. It does not
                // itself show a dialog.
                if(is_ShowRestartDialog){
                    WebviewActivity.retryProcess = true;
                }
                // リトライ
                startJsgChargeFlow();
                break;
            case 2:
                errorComfirmDialog();
                break;
            case 3:
                reStartComfirmDialog();
                break;
            default:
                break;
        }

    }

    //リスタートアラートの表示
    public void reStartComfirmDialog(){
        // The dialog appears only when retryMessage is set and the response code is 0. Every other
        // combination restarts the flow directly.
        if(WebviewActivity.retryMessage) {
            //レスポンスコードが0のときはダイアログを表示する
            if(mJoshigeChargeIf.getResponseCode() == 0){
                new ResartItemDownloadedDialog(context, this , mJoshigeChargeIf).show();
            }
            else{
                startJsgChargeFlow();
            }
        }
        else{
            startJsgChargeFlow();
        }
    }
    // エラーアラートの表示
    public void errorComfirmDialog(){
        // Always shows the dialog, handing it this helper and the charge data.
        new ErrorOccurredDialog(context , this , mJoshigeChargeIf).show();
    }
}
