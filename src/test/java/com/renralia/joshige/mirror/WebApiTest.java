package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;
import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.bgm.SePlayer;
import com.renralia.joshige.mirror.bgm.VoicePlayer;
import com.renralia.joshige.mirror.download.resource.io.ResourceInfoIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Jobs 9 and 10: the native web API the page calls through app_controll URLs. */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    private Application app;
    private WebviewActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = TestSupport.startGameView();
        webView = activity.findViewById(R.id.webView);
    }

    /** Sends nativeapi://<service>?callback=cb&params=<json> as the page would, returns the answer. */
    private String call(String service, String params) {
        String url = "nativeapi://" + service + "?callback=cb&params=" + Uri.encode(params);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void waitForAnswer(String answer) {
        TestSupport.waitFor(answer, () -> answer.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void soundApiDownloadsCachesAndPlays() throws Exception {
        // nothing playing, nothing cached, as in a fresh process
        BgmPlayer.getInstance().stopPlay();
        SePlayer.getInstance().stopPlay();
        VoicePlayer.getInstance().stopPlay();
        ResourceInfoIO.removeAll();
        assertEquals("javascript:NativeApi.call(0,'cb',[]);", call("bgm/play", "{\"audioName\":\"bgm02\",\"volume\":0.5}"));
        TestSupport.waitFor("bgm playing", () -> BgmPlayer.getInstance().isPlaying("/bgm02"));
        File file = new File(app.getApplicationInfo().dataDir, "bgm/bgm02.m4a");
        assertTrue(file.length() > 0);
        assertEquals(file.getPath(), ResourceInfoIO.resolve("bgm/bgm02").getSavePath());
        assertEquals("javascript:NativeApi.call(201,'cb',[]);", call("bgm/setVolume", "{\"volume\":1.5}"));
        assertEquals("javascript:NativeApi.call(0,'cb',[]);", call("bgm/stop", "{}"));
        TestSupport.waitFor("bgm faded out", () -> !BgmPlayer.getInstance().isPlaying("/bgm02"));
        call("se/play", "{\"audioName\":\"se01\"}");
        call("voice/play", "{\"audioName\":\"voice01\"}");
        TestSupport.waitFor("se and voice cached", () -> new File(app.getApplicationInfo().dataDir, "voice/voice01.m4a").exists()
                && new File(app.getApplicationInfo().dataDir, "se/se01.m4a").exists());
    }

    @Test
    public void resourceDownloadSavesFilesAndKeepsVersions() throws Exception {
        String base = app.getString(R.string.site_url) + "/files/appli_downloads/audio/";
        call("resource/download", "{\"fileList\":[{\"path\":\"" + base + "se/se01.m4a\",\"version\":3},"
                + "{\"path\":\"" + base + "voice/voice01.m4a\",\"version\":4}]}");
        waitForAnswer("javascript:NativeApi.call(0,'cb',[[{\"status\":0}]]);");
        assertTrue(new File(app.getApplicationInfo().dataDir, "se/se01.m4a").length() > 0);
        assertEquals(3, ResourceInfoIO.resolve("se/se01").getVersion());
        assertEquals(4, ResourceInfoIO.resolve("voice/voice01").getVersion());
        assertEquals("javascript:NativeApi.call(0,'cb',[[{\"status\":2}]]);", call("resource/download", "{\"fileList\":[]}"));
    }

    @Test
    public void otherServicesAnswerThePage() {
        TestSupport.bindBilling(new StandInBillingService(app));
        call("product/itemLoadDetails", "{\"itemList\":\"[\\\"mirror_item_002\\\"]\"}");
        waitForAnswer("javascript:NativeApi.call(0,'cb',[[{\"productId\":\"mirror_item_002\",\"price\":\"\u00a5360\"}]]);");

        assertEquals("javascript:NativeApi.call(0,'cb',[]);", call("advertising/adjustTrackEvent", "{\"token\":\"ev1\",\"param\":{\"stage\":\"3\"}}"));
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.contains("event ev1") && l.msg.contains("stage")));

        assertEquals("javascript:NativeApi.call(0,'cb',[[{\"path\":\"http:\\/\\/m\\/a.mp4\"}]]);", call("movie/play", "{\"path\":\"http://m/a.mp4\"}"));
        assertEquals("http://m/a.mp4", shadowOf(app).getNextStartedActivity().getStringExtra("movie_path"));

        assertEquals("javascript:NativeApi.call(0,'cb',[]);", call("purchase/restartIncomplete", "{}"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("ChargeActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ChargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownServiceAnswers101AndBadParams201() {
        assertEquals("javascript:NativeApi.call(101,'cb',[]);", call("nothing/here", "{}"));
        assertEquals("javascript:NativeApi.call(201,'',[]);", call("bgm/play", "not json"));
    }
}
