/*
 * Holds one web API request and its answer. The constructor takes the callback name and the parsed
 * params, and services append results with addParamas and may change the status. call() then sends
 * everything back as a javascript: URL running NativeApi.call(status, 'callback', results).
 */
package com.renralia.joshige.mirror.webapi;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class WebDTO {

    private final String callback;
    private WebApiStatus status;
    private JSONArray callbackParams;
    private JSONObject params;

    public WebDTO(String callback, JSONObject params) {
        this.status = WebApiStatus.SUCCESS;
        this.callbackParams = new JSONArray();
        this.params = new JSONObject();

        this.callback = callback;
        this.params = params;
    }

    public void call(WebView webview) {
        // With a null or empty callback, nothing is sent, whatever the status.
        if (callback == null || callback.isEmpty()) {
            return;
        }

        if (webview == null) {
            return;
        }

        webview.loadUrl("javascript:NativeApi.call(" + status.getStatusCode() + ",'" + escapeJsString(callback) + "'," + callbackParams + ");");
    }

    /**
     * Keeps the callback inside the single-quoted JS string. Letters, digits, '_' and '.' pass
     * unchanged, and any other char becomes a four-hex-digit unicode escape; for example, '-'
     * becomes the escape with code 002d.
     */
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Each call appends one element, so a service that adds a JSON array yields a nested result
     * such as [[{"status":0}]].
     */
    public void addParamas(Object params) {
        callbackParams.put(params);
    }


    public void setStatus(WebApiStatus status) {
        this.status = status;
    }

    public JSONObject getParams() {
        return params;
    }

    public static void sendError(final WebView webview, WebApiStatus status) {
        JSONArray jsonArray = new JSONArray();
        webview.loadUrl("javascript:NativeApi.call(" + status.getStatusCode() + ",''," + jsonArray + ");");
    }
}
