/*
 * Checks the rules beneath the launch path: update dialogs by version and update type, where the
 * attention screen leads, when the setting and push message files are downloaded and how partial
 * or bad files are treated. It also covers the session check that clears an unknown member, the
 * stored confirm status mapping, the restore offer on start, decoding of multibyte response text,
 * and what happens with no server at all. It reuses LaunchPathTest's static helpers and the same
 * server rule and WebView shadow. launch() runs LogoActivity with storage granted, and tests call
 * it repeatedly after changing the server's state. fetches then counts what each run downloaded.
 */
package com.renralia.joshige.mirror;

import static com.renralia.joshige.mirror.LaunchPathTest.click;
import static com.renralia.joshige.mirror.LaunchPathTest.dialog;
import static com.renralia.joshige.mirror.LaunchPathTest.next;
import static com.renralia.joshige.mirror.LaunchPathTest.posts;
import static com.renralia.joshige.mirror.LaunchPathTest.start;
import static com.renralia.joshige.mirror.LaunchPathTest.started;
import static com.renralia.joshige.mirror.LaunchPathTest.text;
import static com.renralia.joshige.mirror.LaunchPathTest.touch;
import static com.renralia.joshige.mirror.LaunchPathTest.touchOn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.task.BaseHttpRequest;
import com.renralia.joshige.mirror.task.HttpRequestUrlType;
import com.renralia.joshige.mirror.task.RequestMethod;
import com.renralia.joshige.mirror.util.ConfirmResult;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The rules and error paths the launch path rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PostingWebView.class)
public class LaunchRulesTest {
    @Rule public TestSupport.Server server = new TestSupport.Server();

    @After
    public void stopSound() {
        // The player singleton would otherwise keep playing into the next test.
        BgmPlayer.getInstance().stopPlay();
    }

    /** Launches with storage granted until the attention screen opens. */
    static Activity launch() {
        // Granting ahead of time makes LogoActivity skip the permission prompt and go straight on
        // to AttentionActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LaunchPathTest.STORAGE);
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertEquals("AttentionActivity", next(logo));
        return logo;
    }

    static Activity attention() {
        return start(AttentionActivity.class, null);
    }

    /**
     * A fresh helper reads the saved sns id; it is empty after the session check has cleared the
     * member.
     */
    static String sns() {
        JsgCommonHelper h = new JsgCommonHelper(RuntimeEnvironment.getApplication());
        Preference.loadAppStartData(h);
        return h.getAppSnsId();
    }

    /**
     * Counts GETs whose path ends in "/" plus the file name over every request of the test, so the
     * count only grows; tests compare it before and after a launch.
     */
    int fetches(String file) {
        int n = 0;
        for (standin.StandInServer.Request r : server.server.getRequests()) {
            n += r.method.equals("GET") && r.path.endsWith("/" + file) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void updateDialogsOnlyForANewerVersionByUpdateType() {
        // With update type 2 a newer version gives a force dialog whose only action, OK, opens the
        // app's market page.
        server.server.setLatestVersion(51, 2);   // the app's own version: no dialog even when forced
        assertEquals("MoviePlayerActivity", touchOn(attention()));

        server.server.setLatestVersion(52, 2);
        Activity forced = attention();
        // Touches until the update dialog appears, since the attention screen checks the version
        // before moving on.
        TestSupport.waitFor("force dialog", () -> { touch(forced); return LaunchPathTest.shown(text(R.string.store_app_name)); });
        AlertDialog force = dialog(text(R.string.store_app_name));
        assertEquals(text(R.string.ok), force.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(force, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.renralia.joshige.mirror", shadowOf(forced).getNextStartedActivity().getDataString());

        // Update type 3 gives an optional dialog; Later dismisses it and the next touch goes on as
        // usual.
        server.server.setLatestVersion(52, 3);
        Activity later = attention();
        TestSupport.waitFor("option dialog", () -> { touch(later); return LaunchPathTest.shown(text(R.string.store_app_name)); });
        AlertDialog option = dialog(text(R.string.store_app_name));
        assertEquals(text(R.string.later), option.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(option, AlertDialog.BUTTON_NEGATIVE);
        touch(later);
        assertEquals("MoviePlayerActivity", next(later));
    }

    @Test
    public void attentionGoesToServerBannersElseToTheGameView() {
        Preference.saveCallbackUrl(text(R.string.joshige_url) + "top");   // not the first launch
        // The server's banner ids are saved joined by a comma, "3,4", and the attention screen
        // opens the banners first.
        server.server.setPopupIds(Arrays.asList("3", "4"));
        assertEquals("PopupbannerActivity", touchOn(attention()));
        assertEquals("3,4", Preference.getPopupIds());

        // With no saved or served banners the touch goes straight to the game view.
        Preference.savePopupIds("");
        server.server.setPopupIds(Collections.emptyList());
        assertEquals("WebviewActivity", touchOn(attention()));
    }

    @Test
    public void filesAreFetchedOnlyWhenTheDownloadVersionChangedAndThenOnlyChangedFiles() {
        launch();
        int setting = fetches("app_setting.txt");
        int push = fetches("app_local_push_message.txt");
        // The first launch downloads both files.
        assertTrue(setting > 0 && push > 0);

        server.server.setFileVersions("1", "2", "1");   // same download version: nothing fetched
        launch();
        assertEquals(setting, fetches("app_setting.txt"));

        // Changing only the first value fetches the setting file again, while the push message
        // file is not fetched.
        server.server.setFileVersions("2", "2", "1");
        launch();
        assertTrue(fetches("app_setting.txt") > setting);
        assertEquals(push, fetches("app_local_push_message.txt"));
    }

    @Test
    public void aPartialFileIsResumedAndOnlyAWholeFileReplacesTheSavedOne() throws IOException {
        File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        File part = new File(data, "app_setting.txt");
        // The partial download is named app_setting.txt, and the finished file takes the
        // setting_file resource name.
        File saved = new File(data, text(R.string.setting_file));
        byte[] setting = Files.readAllBytes(server.server.getFilesDir().resolve("settings/app_setting.txt"));
        Files.write(part.toPath(), Arrays.copyOf(setting, 5));   // left by an interrupted run
        launch();
        // After the launch the saved file holds the server's whole content, not the five leftover
        // bytes.
        assertArrayEquals(setting, Files.readAllBytes(saved.toPath()));

        Files.write(part.toPath(), setting);   // whole, but not yet renamed
        server.server.setFileVersions("2", "2", "2");
        launch();
        JsgCommonHelper h = new JsgCommonHelper(RuntimeEnvironment.getApplication());
        Preference.loadDownloadVersion(h);
        // The new versions are saved and the leftover partial file is gone.
        assertEquals("2 2", h.getSettingVersion() + " " + h.getDownloadVersion());
        assertFalse(part.exists());

        server.server.setFileVersions("3", "3", "2");
        server.server.setFile("settings/app_setting.txt", null);   // 404
        // Neither a 404 nor an HTML page served in place of the file may replace the saved setting
        // file.
        launch();
        server.server.setFile("settings/app_setting.txt", "<!DOCTYPE html>\n<html><body>busy</body></html>".getBytes());
        launch();
        assertArrayEquals(setting, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void sessionCheckClearsAMemberTheServerNoLongerKnows() {
        JsgCommonHelper h = new JsgCommonHelper(RuntimeEnvironment.getApplication());
        // A saved member "100" whose cookie s1 the server knows, with a saved callback URL marking
        // a later launch.
        h.setAppSnsId("100");
        Preference.saveAppStartData(h);
        Preference.saveCookie(standin.StandInServer.SESSION_COOKIE + "=s1");
        Preference.saveCallbackUrl(text(R.string.joshige_url) + "top");
        server.server.addSession("s1", "100");
        launch();
        assertEquals("100", sns());
        // During the launch the server receives both VLink ids.
        TestSupport.waitFor("the VLink ids handed out", () -> server.server.getVLinkIds().equals(
                Arrays.asList(VLinkHelper.getVID1(), VLinkHelper.getVID3())));
        VLinkHelper.accessVLinkAPI();
        TestSupport.waitFor("accd", () -> !VLinkHelper.getVLinkAccd().isEmpty());

        // The login data is dropped, the cookie now names a session the server does not know, and
        // a banner id is left pending.
        Preference.clearPreferences(text(R.string.preference_name_login));
        Preference.saveCookie(standin.StandInServer.SESSION_COOKIE + "=gone");
        Preference.savePopupIds("5");
        launch();
        // The check wipes the member, the pending banners and the accd, and marks the next login
        // as the first.
        assertEquals("", sns());
        assertEquals("", Preference.getPopupIds());
        assertTrue(Preference.checkFirstLogin());
        assertEquals("", VLinkHelper.getVLinkAccd());
    }

    @Test
    public void confirmResultMapsTheStoredConfirmStatus() {
        JsgCommonHelper h = new JsgCommonHelper(RuntimeEnvironment.getApplication());
        // "0" maps to RECOVERY, "1" to NODATA, and both an empty value and an unknown "9" to
        // ERROR; the stored value is the assertion message.
        String[] stored = {"0", "1", "", "9"};
        ConfirmResult[] expected = {ConfirmResult.RECOVERY, ConfirmResult.NODATA, ConfirmResult.ERROR, ConfirmResult.ERROR};
        for (int i = 0; i < stored.length; i++) {
            h.setConfirmStatus(stored[i]);
            Preference.saveRecoveryData(h);
            assertEquals(stored[i], expected[i], ConfirmResult.getResult());
        }
    }

    @Test
    public void startWithRestorableDataOffersItFirst() {
        NonmemberActivity n = start(NonmemberActivity.class, null);
        // The server holds restorable data for this terminal's vid3 under sns id "555".
        server.server.setRecovery(LaunchPathTest.vid3(), "555");
        server.server.setConfirmFailures(1);   // a server error, then the answer on the retry
        n.findViewById(R.id.nonmemberTopStartButton).performClick();
        // The new-game question names the restorable member, its message ending in "555)".
        AlertDialog newGame = dialog(text(R.string.new_game_message) + "555)");
        // The single failed confirm is retried without ever showing the confirm error dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).equals(text(R.string.data_cofirm_error_message))));
        click(newGame, AlertDialog.BUTTON_NEGATIVE);   // restore the data
        click(dialog(text(R.string.data_has_been_restored_message)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("WebviewActivity", next(n));
        assertEquals("555", sns());
        // The member is restored rather than created, so no game_start post is made.
        assertEquals(0, server.server.getPosts("app/game_start").size());
    }

    @Test
    public void responseTextKeepsCharactersAcrossReadChunks() throws Exception {
        // multibyte text longer than one 1024-byte read, a character across the first boundary
        byte[] text = Files.readAllBytes(server.server.getFilesDir().resolve("text/notice_ja.txt"));
        // The result must equal a decode of the whole byte array; decoding each 1024-byte read
        // separately would break the character that straddles the boundary.
        assertEquals(new String(text, StandardCharsets.UTF_8),
                new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.JOSHIGE, "text/notice_ja.txt").execute());
    }

    @Test
    public void withoutServerAnswersTheLaunchGoesOnAndStartAsksToRetry() {
        server.server.stop();
        Activity logo = launch();
        // With no answers the setting file is never written, yet the attention screen still
        // reaches the movie.
        assertFalse(new File(logo.getApplicationInfo().dataDir, text(R.string.setting_file)).exists());
        assertEquals("MoviePlayerActivity", touchOn(attention()));

        NonmemberActivity n = start(NonmemberActivity.class, null);
        n.findViewById(R.id.nonmemberTopStartButton).performClick();
        click(dialog(text(R.string.data_cofirm_error_message)), AlertDialog.BUTTON_POSITIVE);   // try again
        // The retry fails as well and ends in a connection error instead of starting the game.
        click(dialog(text(R.string.connection_error_message)), AlertDialog.BUTTON_POSITIVE);
        assertFalse(NonmemberActivity.dialog.isShowing());   // no starting dialog left over the screen
        assertFalse(started(n));
    }

    @Test
    public void lastBannerFromTheGameViewJustCloses() {
        Preference.savePopupIds("9");
        // Opened from the game view, closing the last banner finishes the popup without starting
        // another screen, and the saved ids are cleared.
        PopupbannerActivity p = start(PopupbannerActivity.class, "webview");
        TestSupport.waitFor("banner 9", () -> posts(p).size() == 1);
        assertEquals(LaunchPathTest.banner("9"), posts(p).get(0));
        p.findViewById(R.id.popupBannerCloseButton).performClick();
        TestSupport.waitFor("closed", p::isFinishing);
        assertFalse(started(p));
        assertEquals("", Preference.getPopupIds());
    }
}
