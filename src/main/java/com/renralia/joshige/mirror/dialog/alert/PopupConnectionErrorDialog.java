/*
 * Connection-error alert with a single exit button that finishes the host activity. When it is
 * built with activityName "webview", the button also sets WebviewActivity.startNotify and moves
 * the task to the background.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.WebviewActivity;

/**
 *
 * 通信エラー時のポップアップ通知用のダイアログであるため、他の通知ダイアログとは方向が違うため一部オーバーライドです。
 */
public class PopupConnectionErrorDialog extends BaseAlertDialogs {

    private String activityName;

    public PopupConnectionErrorDialog(Activity _context, String activityName) {
        super(_context, _context.getString(R.string.connection_error_title), _context.getString(R.string.connection_error_message), _context.getString(R.string.app_exit), "");
        this.activityName = activityName;
    }

    @Override
    protected void setDialog() {
        super.setDialog();
        alertDialogBuilder.setIcon(R.drawable.icon_push);//アイコンセット
    }

    // PositiveButtonのアクション
    @Override
    protected void onClickPositiveButton(){
        context.finish();
        // Any other activityName only finishes the activity; a null name throws here.
        if(activityName.equals("webview")){
            WebviewActivity.startNotify = true;
            context.moveTaskToBack(true);
        }
    }

}
