package com.renralia.joshige.mirror.webviewif;

//AlertDialogのボタンクリック時処理用
public interface ClickAlertButton{

    //回復可能なエラーが起きた場合
    void onNegative();

}
