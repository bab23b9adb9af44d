/*
 * Declares button-state operations for an implementer: checking whether a given Button is enabled,
 * showing a loading state, and toggling activation.
 */
package com.renralia.joshige.mirror.webviewif;

import android.widget.Button;

public interface ControlButton {

    boolean isButtonEnable(Button button);

    void setLoadingButton();

    //displayWebViewがtrueのときに呼ぶ
    void activeButton(boolean displayWebView);

    //displayWebViewがtrueのときに呼ぶ
    void nonActiveButton(boolean displayWebView);

}
