/*
 * One-button notice whose message ends with the charge info id and a closing parenthesis. OK
 * reactivates the host page, and its button when the host implements ControlButton, then restarts
 * the charge flow. Only the ChargeHelper is kept; the JsgChargeHelper is used only to build the
 * message.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.ChargeHelper;
import com.renralia.joshige.mirror.util.JsgChargeHelper;
import com.renralia.joshige.mirror.webviewif.ControlButton;
import com.renralia.joshige.mirror.webviewif.ControlView;

/**
 * アイテムダウンロード後再開メッセージ
 */
public class ResartItemDownloadedDialog extends BaseAlertDialogs {
    private ChargeHelper chargeIf;

    public ResartItemDownloadedDialog(Activity _context, ChargeHelper _chargeIf, JsgChargeHelper mJoshiChargeIf) {
        super(_context, "", _context.getString(R.string.purchase_resume_message) + mJoshiChargeIf.getChargeInfoId() + ")", _context.getString(R.string.ok), "");
        chargeIf = _chargeIf;
    }

    @Override
    protected void onClickPositiveButton() {
        ((ControlView) context).activePage();
        if(context instanceof ControlButton) {
            ((ControlButton) context).activeButton(true);
        }
        chargeIf.startJsgChargeFlow();
    }

}
