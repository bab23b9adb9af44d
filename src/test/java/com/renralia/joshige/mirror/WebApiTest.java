package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/** Jobs 9 and 10: the native web API the page calls through app_controll URLs. */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    /**
     * The answer for success: status 0, callback cb, no results.
     */
    private static final String OK = "javascript:NativeApi.call(0,'cb',[]);";
    private WebviewActivity activity;
    private WebView webView;
    /**
     * Ends with a slash so resource paths such as "bgm/bgm02.m4a" can be appended directly.
     */
    private String dataDir;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = TestSupport.startGameView();
        webView = activity.findViewById(R.id.webView);
        dataDir = activity.getApplicationInfo().dataDir + "/";
    }

    /** Delivers nativeapi://<service>?callback=cb&params=<json> as the page would; the answer. */
    private String call(String service, String params) {
        // Params are URI-encoded so the JSON's quotes and braces survive as one query value.
        String url = "nativeapi://" + service + "?callback=cb&params=" + Uri.encode(params);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // For services that answer at once the last loaded URL is already their javascript:
        // answer.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void waitForAnswer(String params) {
        // Params here are the expected result array, e.g. "[[{\"status\":0}]]" gives
        // javascript:NativeApi.call(0,'cb',[[{"status":0}]]);.
        String answer = "javascript:NativeApi.call(0,'cb'," + params + ");";
        TestSupport.waitFor(answer, () -> answer.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void soundApiDownloadsCachesAndPlays() throws Exception {
        // nothing playing, nothing cached, as in a fresh process
        BgmPlayer.getInstance().stopPlay();
        SePlayer.getInstance().stopPlay();
        VoicePlayer.getInstance().stopPlay();
        // With no resource records the play request must download the file rather than reuse one.
        ResourceInfoIO.removeAll();
        // The answer comes before playback, which starts only after the download, hence the wait.
        assertEquals(OK, call("bgm/play", "{\"audioName\":\"bgm02\",\"volume\":0.5}"));
        TestSupport.waitFor("bgm playing", () -> BgmPlayer.getInstance().isPlaying("/bgm02"));
        assertTrue(new File(dataDir + "bgm/bgm02.m4a").length() > 0);
        assertEquals(dataDir + "bgm/bgm02.m4a", ResourceInfoIO.resolve("bgm/bgm02").getSavePath());
        // A volume of 1.5 is answered with status 201 instead of 0.
        assertEquals("javascript:NativeApi.call(201,'cb',[]);", call("bgm/setVolume", "{\"volume\":1.5}"));
        assertEquals(OK, call("bgm/stop", "{}"));
        // Stopping answers at once but the track fades, so isPlaying turns false only later.
        TestSupport.waitFor("bgm faded out", () -> !BgmPlayer.getInstance().isPlaying("/bgm02"));
        // Their answers are not checked; only the cached files are waited for.
        call("se/play", "{\"audioName\":\"se01\"}");
        call("voice/play", "{\"audioName\":\"voice01\"}");
        TestSupport.waitFor("se and voice cached", () -> new File(dataDir + "voice/voice01.m4a").exists()
                && new File(dataDir + "se/se01.m4a").exists());
    }

    @Test
    public void otherServicesAnswerThePage() throws Exception {
        String base = activity.getString(R.string.site_url) + "/files/appli_downloads/audio/";
        // Each entry's version is recorded under its resource key, the path below the audio folder
        // without extension, e.g. "se/se01" gets 3.
        call("resource/download", "{\"fileList\":[{\"path\":\"" + base + "se/se01.m4a\",\"version\":3},"
                + "{\"path\":\"" + base + "voice/voice01.m4a\",\"version\":4}]}");
        waitForAnswer("[[{\"status\":0}]]");
        assertTrue(new File(dataDir + "se/se01.m4a").length() > 0);
        assertEquals(3, ResourceInfoIO.resolve("se/se01").getVersion());
        assertEquals(4, ResourceInfoIO.resolve("voice/voice01").getVersion());
        // An empty file list is answered with status 2 instead of 0.
        call("resource/download", "{\"fileList\":[]}");
        waitForAnswer("[[{\"status\":2}]]");

        TestSupport.bindBilling(new StandInBillingService(activity.getApplication()));
        // itemList is itself a JSON string holding the array, hence the escaped quotes.
        call("product/itemLoadDetails", "{\"itemList\":\"[\\\"mirror_item_002\\\"]\"}");
        waitForAnswer("[[{\"productId\":\"mirror_item_002\",\"price\":\"\u00a5360\"}]]");

        assertEquals(OK, call("advertising/adjustTrackEvent", "{\"token\":\"ev1\",\"param\":{\"stage\":\"3\"}}"));
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.contains("ev1") && l.msg.contains("stage")));

        call("movie/play", "{\"path\":\"http://m/a.mp4\"}");
        // The path comes back with its slashes written as \/, as org.json writes them.
        waitForAnswer("[[{\"path\":\"http:\\/\\/m\\/a.mp4\"}]]");
        assertEquals("http://m/a.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("movie_path"));

        assertEquals(OK, call("purchase/restartIncomplete", "{}"));
        // Confirming the dialog leads to the charge screen, whose start is waited for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("ChargeActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ChargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Unparsable params still get status 201, but with an empty callback name, although the
        // URL named cb.
        assertEquals("javascript:NativeApi.call(201,'',[]);", call("bgm/play", "not json"));
    }
}
