/*
 * Base for modal alert dialogs. The constructor stores the texts and builds loadUrl from the start
 * URL plus an app-id parameter, choosing the test or production app id by the debug_flag string.
 * show() calls setDialog() to fill a fresh AlertDialog.Builder, then creates and shows the dialog.
 * Subclasses extend setDialog after calling super, and override the two empty click hooks to act
 * on button presses. Because setCancelable(false) is used, the dialog can only be closed with one
 * of its buttons.
 */
package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.Preference;

public class BaseAlertDialogs {

    private String title;
    protected String message;
    private String namePositive;
    private String nameNegative;
    private String appId;
    protected String loadUrl;

    protected Activity context;
    protected AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;

    /**
     * コンストラクタ
     * @param _context
     * @param title
     * @param message
     * @param namePositive
     * @param nameNegative
     */
    public BaseAlertDialogs(Activity _context, String title, String message, String namePositive, String nameNegative){

        this.context = _context;

        this.title = title;
        this.message = message;
        this.namePositive = namePositive;
        this.nameNegative = nameNegative;

        // アプリID取得
        if(context.getString(R.string.debug_flag).equals("1")){
            appId = context.getString(R.string.test_app_id);
        }else{
            appId = context.getString(R.string.app_id);
        }
        // Subclass button handlers that use loadUrl open this address unless setLoadUrl replaces
        // it first.
        loadUrl = Preference.getStartUrl() + "?" + context.getString(R.string.jsg_access_param_app_id) + appId;
    }

    // ダイアログ生成（サブクラスで拡張可能）
    protected void setDialog(){

        alertDialogBuilder = new AlertDialog.Builder(context);

        //タイトル設定
        if(!title.isEmpty()){alertDialogBuilder.setTitle(title);}

        //メッセージ
        if(!message.isEmpty()){alertDialogBuilder.setMessage(message);}

        //POSITIVEButton設定
        alertDialogBuilder.setPositiveButton(namePositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                onClickPositiveButton();
            }
        });

        //NEGATIVEButton設定
        if(!nameNegative.isEmpty()){
            // If the negative label is empty, the dialog shows only the positive button.
            alertDialogBuilder.setNegativeButton(nameNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onClickNegativeButton();
                }
            });
        }

        //キャンセル設定
        alertDialogBuilder.setCancelable(false);

    }

    // ダイアログ表示
    public void show(){
        // The builder is rebuilt on every show, so subclass additions made in setDialog are
        // applied each time.
        setDialog();
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // PositiveButtonのアクション
    protected void onClickPositiveButton(){}

    // NegativeButtonのアクション
    protected void onClickNegativeButton(){}

    // loadUrlのURLセット
    public void setLoadUrl(String url){
        this.loadUrl = url;
    }

    public void cancel(){
        // Call show first; until then alertDialog is null.
        alertDialog.cancel();
    }
}
