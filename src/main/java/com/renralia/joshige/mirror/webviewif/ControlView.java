package com.renralia.joshige.mirror.webviewif;

//共通でwebviewを管理するインターフェース
public interface ControlView {

    //webviewを表示するときに呼ぶ
    void activePage();

    //webviewを閉じるときに呼ぶ
    void nonActivePage();

}
