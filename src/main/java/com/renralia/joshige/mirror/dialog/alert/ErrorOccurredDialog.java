/*
 * Retry/cancel alert for a failed charge, whose message ends with the charge info id and a closing
 * parenthesis. Retry reactivates the host page and button, then restarts the charge flow through
 * ChargeHelper. Cancel reactivates them and loads the site callback URL, or the app-id top URL if
 * the callback URL is empty. It then clears the saved request URL. The host must implement
 * ControlView and ControlUrl, and must also implement ControlButton for cancel.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.ChargeHelper;
import com.renralia.joshige.mirror.util.JsgChargeHelper;
import com.renralia.joshige.mirror.util.Preference;
import com.renralia.joshige.mirror.webviewif.ControlButton;
import com.renralia.joshige.mirror.webviewif.ControlUrl;
import com.renralia.joshige.mirror.webviewif.ControlView;

/**
 * 課金待ちエラー画面
 */
public class ErrorOccurredDialog extends BaseAlertDialogs {

    private String appId;
    private String topUrl;
    private ChargeHelper chargeIf;
    private JsgChargeHelper mJoshiChargeIf;

    public ErrorOccurredDialog(Activity _context, ChargeHelper _chargeIf, JsgChargeHelper _mJoshiChargeIf) {
        super(_context, "", _context.getString(R.string.error_occurred) + _mJoshiChargeIf.getChargeInfoId() +")", _context.getString(R.string.retry), _context.getString(R.string.cancel));
        // アプリID取得
        if(context.getString(R.string.debug_flag).equals("1")){
            appId = context.getString(R.string.test_app_id);
        }else{
            appId = context.getString(R.string.app_id);
        }
        mJoshiChargeIf = _mJoshiChargeIf;
        // topUrl repeats the base class's loadUrl computation, so setLoadUrl does not change where
        // cancel navigates.
        topUrl = Preference.getStartUrl() + "?" + context.getString(R.string.jsg_access_param_app_id) + appId;
        chargeIf = _chargeIf;
    }

    @Override
    protected void onClickPositiveButton() {
        ((ControlView) context).activePage();
        if (context instanceof ControlButton) {
            ((ControlButton) context).activeButton(true);
        }
        chargeIf.startJsgChargeFlow();
    }

    @Override
    protected void onClickNegativeButton() {
        ((ControlView) context).activePage();
        ((ControlButton) context).activeButton(true);

        // コールバックURLが空の場合はトップURLへ
        if (!mJoshiChargeIf.getSiteCallBackUrl().equals("")) {
            ((ControlUrl) context).loadUrl(mJoshiChargeIf.getSiteCallBackUrl());
        } else {
            ((ControlUrl) context).loadUrl(topUrl);
        }
        // The saved request URL is reset to empty only on cancel, after the target page has been
        // chosen.
        mJoshiChargeIf.saveRequestUrl("");
    }
}
