/*
 * Checks the game view's footer under Robolectric. Six buttons get loaded bitmap backgrounds, and
 * each click drives the WebView or the menu. A footer/order call from the page replaces the
 * buttons' commands, and on a transfer page a button whose image the server lacks falls back to a
 * bundled drawable. Both tests start the activity against the server rule and wait for images
 * before clicking.
 */
package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.IntStream;

/** Job 8 (and issue 5's footer part): footer buttons built from the shipped XML. */
@RunWith(RobolectricTestRunner.class)
public class FooterTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    private WebviewActivity activity;
    private WebView webView;

    /**
     * Looks up ButtonN by resource name, so n runs 1 to 6 as the footer positions.
     */
    private Button button(int n) {
        return activity.findViewById(activity.getResources().getIdentifier("Button" + n, "id", activity.getPackageName()));
    }

    @Test
    public void footerBuiltFromXmlDoesEachCommand() {
        activity = TestSupport.startGameView();
        webView = activity.findViewById(R.id.webView);
        String j = activity.getString(R.string.joshige_url);
        String s = activity.getString(R.string.site_url);
        // Clicks are made only once all six backgrounds are BitmapDrawables, meaning the footer
        // images have loaded.
        TestSupport.waitFor("footer images", () -> IntStream.rangeClosed(1, 6).allMatch(n -> button(n).getBackground() instanceof BitmapDrawable));
        // ETC: reload, back, top, mypage, recommend, menu
        button(1).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Back acts only when the WebView reports it can go back, so that is set first.
        shadowOf(webView).setCanGoBack(true);
        button(2).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        button(3).performClick();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(s + "/top?timestamp="));
        button(4).performClick();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(s + "/mypage?timestamp="));
        button(5).performClick();
        assertEquals(j + "recommend?app_id=mirror", shadowOf(webView).getLastLoadedUrl());
        button(6).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menupopupLayout).getVisibility());
        // Button1 must show a loaded image, not the bundled reload drawable.
        assertNotEquals(R.drawable.footer_reload, shadowOf(button(1).getBackground()).getCreatedFromResId());

        // footer/order: the page's own six buttons; a JSG page then puts recommend back on Button5
        StringBuilder list = new StringBuilder();
        // Builds six weblink entries, p1 to p6, joined by commas, all using footer_top.png.
        for (int n = 1; n <= 6; n++) {
            list.append(n == 1 ? "" : ",").append("{\"command\":\"weblink\",\"url\":\"" + s + "/p" + n
                    + "\",\"file_name\":\"footer_top.png\",\"enable_flag\":1}");
        }
        // The params JSON is URI-encoded into a nativeapi URL, which the client must intercept and
        // answer with status 0 to callback cb.
        String url = "nativeapi://footer/order?callback=cb&params=" + Uri.encode("{\"footer\":[" + list + "]}");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        assertEquals("javascript:NativeApi.call(0,'cb',[]);", shadowOf(webView).getLastLoadedUrl());
        button(2).performClick();
        // Button2 now opens s + /p2, so the page's order replaced the default commands.
        assertEquals(s + "/p2", shadowOf(webView).getLastLoadedUrl());
        // Finishing a page on j switches the footer type, which puts recommend back on Button5.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, j + "top");
        button(5).performClick();
        assertEquals(j + "recommend?app_id=mirror", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void transferPageFooterFallsBackToDrawables() {
        // transfer is static, so it is reset in finally to keep later tests from seeing it.
        BaseActivity.transfer = true;
        try {
            activity = TestSupport.startGameView();
            webView = activity.findViewById(R.id.webView);
            String j = activity.getString(R.string.joshige_url);
            // A transfer/start page on j selects the transfer footer.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, j + "transfer/start?app_id=mirror");
            // TRANSFER: reload, back, jsg_top, jsg_help (no image on the server: drawable), recommend, menu
            // The default footer's own images may land first, so wait for the fallback itself.
            TestSupport.waitFor("drawable fallback", () -> button(4).getBackground() instanceof BitmapDrawable
                    && shadowOf(button(4).getBackground()).getCreatedFromResId() == R.drawable.footer_jsg_help);
            // Button3 is jsg_top, which loads j + top.
            button(3).performClick();
            assertEquals(j + "top", shadowOf(webView).getLastLoadedUrl());
        } finally {
            BaseActivity.transfer = false;
        }
    }
}
