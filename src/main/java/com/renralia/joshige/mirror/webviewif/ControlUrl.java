/*
 * Declares web view operations: loading or posting to a URL, going back, reloading, clearing, and
 * calling a named native API with JSON details.
 */
package com.renralia.joshige.mirror.webviewif;

import org.json.JSONObject;

public interface ControlUrl {

    void clearWebView();

    void loadUrl(final String url);

    void back();

    void reload();

    void callNativeApi(final String api, final JSONObject info);

    boolean isWebViewCleared();

    void postUrl(final String url, final byte[] data);

}
