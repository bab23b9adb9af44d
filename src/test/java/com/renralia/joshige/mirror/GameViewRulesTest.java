package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;

import com.renralia.joshige.mirror.bgm.SePlayer;
import com.renralia.joshige.mirror.download.DLSetting;
import com.renralia.joshige.mirror.download.ResourceDownloader;
import com.renralia.joshige.mirror.download.resource.ResourceInfo;
import com.renralia.joshige.mirror.download.resource.io.ResourceInfoIO;
import com.renralia.joshige.mirror.footer.FooterType;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.webapi.WebServiceController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules jobs 6-11 rest on: web API naming and codes, sound cache, footer type, link values. */
@RunWith(RobolectricTestRunner.class)
public class GameViewRulesTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    private final Application app = RuntimeEnvironment.getApplication();

    private String answer(String url) throws Exception {
        WebView webView = new WebView(app);
        new WebServiceController(webView, Uri.parse(url)).run();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void serviceNameFromHostAndPathAndStatusCodes() throws Exception {
        String params = "&params=" + Uri.encode("{\"volume\":0.3}");
        assertEquals("javascript:NativeApi.call(0,'cb',[]);", answer("nativeapi://voice/setVolume?callback=cb" + params));
        assertEquals("javascript:NativeApi.call(101,'cb',[]);", answer("nativeapi://voice/set_volume?callback=cb" + params));
        assertEquals("javascript:NativeApi.call(201,'cb',[]);", answer("nativeapi://voice/play?callback=cb&params=" + Uri.encode("{\"audioName\":\"\"}")));
        // the callback name is escaped into the script; no callback, no answer
        assertEquals("javascript:NativeApi.call(0,'x\\u0027\\u0029\\u003ba',[]);", answer("nativeapi://se/stop?callback=" + Uri.encode("x');a")));
        assertNull(answer("nativeapi://se/stop"));
    }

    /** Downloads the sound as resource/download does; how many GETs the server has seen. */
    private long download(long version) throws Exception {
        String url = app.getString(R.string.site_url) + "/audio/voice/voice01.m4a";
        new ResourceDownloader(new DLSetting(url, version)).downloadIfNeededAfterCheckManagementFile();
        return server.server.getRequests().stream().filter(r -> r.path.equals("audio/voice/voice01.m4a")).count();
    }

    @Test
    public void soundCacheDownloadsOnNewVersionOrMissingFileElsePlaysTheAsset() throws Exception {
        ResourceInfoIO.removeAll();
        assertEquals(1, download(1));
        assertEquals(1, download(1));
        assertEquals(2, download(2));
        assertEquals(2, ResourceInfoIO.resolve("voice/voice01").getVersion());
        File saved = new File(ResourceInfoIO.resolve("voice/voice01").getSavePath());
        saved.delete();
        assertEquals(3, download(2));
        // a transfer broken off halfway leaves no part of a file that playing would take as whole
        server.server.setDropTransfers(true);
        assertEquals(4, download(3));
        server.server.setDropTransfers(false);
        new ResourceDownloader(new DLSetting(app.getString(R.string.site_url) + "/audio/voice/voice01.m4a", 3)).downloadIfNeededAfterCheckManagementFileOnPlayMedia();
        assertEquals(Files.size(server.server.getFilesDir().resolve("audio/voice/voice01.m4a")), saved.length());

        // no cached file and no server: a sound the app ships plays from its asset
        server.server.stop();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd at " + offset);
        SePlayer.getInstance().startPlay("se01");
        TestSupport.waitFor("se player", () -> !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        long offset = app.getAssets().openFd("se/se01.m4a").getStartOffset();
        assertEquals(DataSource.toDataSource("fd at " + offset), shadowOf(players.get(0)).getDataSource());
        SePlayer.getInstance().stopPlay();
    }

    private ResourceInfo cached(String key, int daysAgo) throws Exception {
        File file = new File(app.getApplicationInfo().dataDir, key + ".m4a");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        ResourceInfo info = new ResourceInfo(key, file.getPath());
        ResourceInfoIO.saveInfo(info);
        Calendar used = Calendar.getInstance();
        used.add(Calendar.DAY_OF_MONTH, -daysAgo);
        info.setUseDate(used.getTime());
        return info;
    }

    @Test
    public void soundCachePrunesFilesUnusedFor30Days() throws Exception {
        ResourceInfoIO.removeAll();
        ResourceInfo fresh = cached("se/fresh", 29);
        ResourceInfo old = cached("se/old", 31);
        File stray = new File(app.getApplicationInfo().dataDir, "se/stray.m4a");
        new FileOutputStream(stray).close();
        ResourceInfoIO.remove();
        assertTrue(new File(fresh.getSavePath()).exists());
        assertEquals(fresh, ResourceInfoIO.resolve("se/fresh"));
        assertFalse(new File(old.getSavePath()).exists());
        assertNull(ResourceInfoIO.resolve("se/old"));
        assertFalse(stray.exists());
    }

    @Test
    public void footerTypeFromUrl() throws Exception {
        String j = app.getString(R.string.joshige_url);
        BaseActivity.transfer = false;
        assertEquals(FooterType.JSG, FooterType.getFooterType(j + "top?app_id=mirror"));
        assertEquals(FooterType.ETC, FooterType.getFooterType(app.getString(R.string.site_url) + "/mypage"));
        BaseActivity.transfer = true;
        try {
            assertEquals(FooterType.TRANSFER, FooterType.getFooterType(j + "transfer/start?app_id=mirror"));
        } finally {
            BaseActivity.transfer = false;
        }
    }

    @Test
    public void linkValueParsing() {
        JsgCommonHelper helper = new JsgCommonHelper(app);
        String params = "@app_start=com.other.game@web=http://example.com/a?b=c";
        assertEquals("com.other.game", helper.get_link_value(params, "@app_start"));
        assertEquals("http://example.com/a?b=c", helper.get_link_value(params, "@web"));
        assertEquals("", helper.get_link_value(params, "@url_scheme"));
        assertEquals("1", helper.get_link_value("@play_movie=1", "@play_movie"));
    }
}
