package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;
import com.renralia.vlink.sdk.VLinkManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Job 6: the game view as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    private Application app;
    private String j;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        j = app.getString(R.string.joshige_url);
    }

    @Test
    public void gameViewLoadsStartUrlAndRegistersAppStart() {
        VLinkManager.accessGetUniqueID(app, "1", "mirror");
        TestSupport.waitFor("vid3", () -> !VLinkManager.getVIDv3(app).isEmpty());
        server.server.addSession("s1", "100001");
        server.server.setPopupIds(Collections.singletonList("7"));
        Preference.saveCallbackUrl(j + "top");
        Preference.saveCookie("JSG_LOGIN_SESSION=s1");

        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(j + "top?app_id=mirror", shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(j + "top").contains("JSG_LOGIN_SESSION=s1"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith("AppId/mirror;"));

        TestSupport.waitFor("popup banners", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(PopupbannerActivity.class.getName());
        });
        assertEquals("7", Preference.getPopupIds());
        TestSupport.waitFor("terminal key", () -> "100001".equals(server.server.getSnsIdOfTerminal(VLinkManager.getVIDv3(app))));
        JsgCommonHelper helper = new JsgCommonHelper(app);
        Preference.loadAppStartData(helper);
        assertEquals("100001", helper.getAppSnsId());
        assertEquals(j + "top", Preference.getStartUrl());
    }
}
