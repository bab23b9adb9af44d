/*
 * Turns a URI from the WebView into a service call. The constructor builds the WebDTO from the
 * query and derives a class name from the host and path. run() then loads that class from the
 * app's webapi package by reflection, builds it with the DTO and a delegate that sends the DTO to
 * the webview, and runs it.
 */
package com.renralia.joshige.mirror.webapi;

import android.net.Uri;
import android.webkit.WebView;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;

import java.util.Locale;

import org.json.JSONObject;

public class WebServiceController {

    private WebView webview;
    private String serviceClassName = null;
    private WebDTO dto;

    public WebServiceController(WebView webview, Uri uri) throws Exception {
        this.webview = webview;
        dto = createWebDto(uri);

        final String host = toPascal(uri.getHost());
        final String path = toPascal(uri.getPath().replace("/", ""));
        // For example, host "bgm" with path "/setVolume" gives "BgmSetVolumeService". Every '/' is
        // removed, so "/set/volume" would give "BgmSetvolumeService".
        serviceClassName  = host + path + "Service";
    }

    public void run() {
        String className = App.getInstance().getPackageName() + ".webapi." + serviceClassName;
        try {
            final Class<? extends BaseService> serviceClass = Class.forName(className).asSubclass(BaseService.class);
            final ServiceControlDelegate serviceControlDelegate = new ServiceControlDelegate() {
                @Override
                public void onCompleted(WebDTO dto) {
                    dto.call(webview);
                }
            };
            // Each of these ends in the generic catch with UNHANDLED_ERROR: a service constructor
            // that throws (such as one missing a required parameter), a class that is not a
            // BaseService, or a class without this two-argument constructor.
            final BaseService service = serviceClass.getConstructor(WebDTO.class, ServiceControlDelegate.class).newInstance(dto, serviceControlDelegate);
            service.run();
        } catch (ClassNotFoundException classNotFoundException) {
            dto.setStatus(WebApiStatus.CLASS_NOT_FOUND_ERROR);
            dto.call(webview);
        } catch (Exception ex) {
            dto.setStatus(WebApiStatus.UNHANDLED_ERROR);
            dto.call(webview);
        }
    }

    // 先頭の文字を大文字にする
    private String toPascal(final String name) {
        // An empty host or path (after removing '/') makes substring(0, 1) throw. The constructor
        // then fails, and no answer is sent from here.
        return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
    }

    private WebDTO createWebDto(Uri uri) throws Exception {
        // The callback check scans the whole URI text. A present but absent-valued "callback"
        // gives null, and then no answer is sent. A "params" query parameter must hold a JSON
        // object, or the constructor throws.
        final String callback = uri.toString().contains("callback")? uri.getQueryParameter("callback") : null;
        final JSONObject params = uri.getQueryParameter("params") != null ? new JSONObject(uri.getQueryParameter("params")) : new JSONObject();
        return new WebDTO(callback, params);
    }
}
