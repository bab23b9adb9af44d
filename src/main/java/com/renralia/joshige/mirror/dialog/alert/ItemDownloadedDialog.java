/*
 * One-button notice whose OK reactivates the host page and loads the app-id top URL. When the host
 * implements ControlButton, OK also reactivates its button and then puts it into the loading
 * state.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.Preference;
import com.renralia.joshige.mirror.webviewif.ControlButton;
import com.renralia.joshige.mirror.webviewif.ControlUrl;
import com.renralia.joshige.mirror.webviewif.ControlView;

public class ItemDownloadedDialog extends BaseAlertDialogs {

    private String appId;
    private String topUrl;


    public ItemDownloadedDialog(Activity _context) {
        super(_context, "", _context.getString(R.string.undownloaded_downloaded_message), _context.getString(R.string.ok), "");
        // アプリID取得
        if(context.getString(R.string.debug_flag).equals("1")){
            appId = context.getString(R.string.test_app_id);
        }else{
            appId = context.getString(R.string.app_id);
        }
        // This is built the same way as the base loadUrl, so setLoadUrl has no effect on where OK
        // navigates.
        topUrl = Preference.getStartUrl() + "?" + context.getString(R.string.jsg_access_param_app_id) + appId;
    }

    @Override
    protected void onClickPositiveButton() {
        ((ControlView) context).activePage();
        if(context instanceof ControlButton) {
            ((ControlButton) context).activeButton(true);
        }
        ((ControlUrl) context).loadUrl(topUrl);
        // setLoadingButton runs after loadUrl, so the button is first enabled and then switched to
        // loading for the new page.
        if(context instanceof ControlButton) {
            ((ControlButton)context).setLoadingButton();
        }
    }
}
