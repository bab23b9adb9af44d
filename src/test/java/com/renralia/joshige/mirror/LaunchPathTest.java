/*
 * Drives the app's launch screens in Robolectric against a local HTTP server run by the
 * TestSupport.Server rule: LogoActivity's storage request, AttentionActivity, the opening movie,
 * NonmemberActivity's start, transfer and restore buttons, and PopupbannerActivity. The static
 * helpers start activities and poll through TestSupport.waitFor for the next started activity or a
 * showing alert dialog. They click dialog buttons and then idle the main looper, and they read the
 * loads recorded by the PostingWebView shadow; LaunchRulesTest reuses them. The tests share
 * process-wide state through Preference, VLinkHelper and the BgmPlayer singleton. Server answers
 * and records are reached through server.server, which a test may stop and replace on the same
 * port.
 */
package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.VideoView;

import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Jobs 1-5 and 17 as a new user meets them, from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PostingWebView.class)
public class LaunchPathTest {
    /**
     * Tests configure the server's answers and read its recorded requests through the rule's
     * server field.
     */
    @Rule public TestSupport.Server server = new TestSupport.Server();

    /**
     * Both storage permissions, in the order LogoActivity requests them; LaunchRulesTest grants
     * this same array so the launch skips the prompt.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Runs after every test, including a failing one.
     */
    @After
    public void stopSound() {
        BgmPlayer.getInstance().stopPlay();   // the player outlives the test otherwise
    }

    /**
     * Reads the text from the app's own resources, so assertions compare against exactly what the
     * screens show.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * setup() takes the activity through create, start and resume. A null from gives a plain
     * intent; otherwise from becomes the "activity_name" extra, and for PopupbannerActivity
     * "attention" leads on to the game view after the last banner while "webview" just closes.
     */
    static <T extends Activity> T start(Class<T> type, String from) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(type, from == null ? in : in.putExtra("activity_name", from)).setup().get();
    }

    /** Class name (no package) of the next screen started (the list is the app's), waiting for it. */
    static String next(Activity a) {
        // Polls because the screen may be started after background work. peekNextStartedActivity
        // leaves the intent queued, and getNextStartedActivity then removes it so a later call
        // sees the following one. The short class name comes back as, e.g., ".AttentionActivity",
        // and dropping the dots gives "AttentionActivity".
        TestSupport.waitFor("next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName().replace(".", "");
    }

    /**
     * Only peeks, so the queued intent is still there for next.
     */
    static boolean started(Activity a) {
        return shadowOf(a).peekNextStartedActivity() != null;
    }

    /**
     * A single ACTION_DOWN at (10, 10) with times of 0 and no ACTION_UP; touchOn relies on the
     * screen acting on this down event alone.
     */
    static void touch(Activity a) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** Touches the screen until it moves on; the next screen's class name. */
    static String touchOn(Activity a) {
        // Touches again on every poll, so a touch that comes before the screen is ready to move on
        // is repeated until some activity is started.
        TestSupport.waitFor("touch goes on", () -> { touch(a); return started(a); });
        return next(a);
    }

    /** Whether the latest alert dialog is showing with a message that starts with the text. */
    static boolean shown(String message) {
        // Looks only at the latest dialog, so an older one still showing underneath is not seen;
        // String.valueOf turns a null message into "null" instead of failing.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(message);
    }

    /** The showing alert dialog whose message starts with the text, waiting for it. */
    static AlertDialog dialog(String message) {
        // A prefix match lets callers pass only the fixed start of a message, such as
        // new_game_message followed by "555)".
        TestSupport.waitFor(message, () -> shown(message));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs what the click posted to the main thread (dismissal, a following dialog, a started
        // activity) before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> posts(Activity popup) {
        // Shadow.extract returns the PostingWebView shadow of the popup's banner WebView; its
        // posts list holds each load in order, in the form banner(id) builds.
        return ((TestSupport.PostingWebView) Shadow.extract(popup.findViewById(R.id.popupBannerWebView))).posts;
    }

    static String banner(String id) {
        // For id "7" this is joshige_url + "popup_banner/display popup_banner_id=7".
        return text(R.string.joshige_url) + "popup_banner/display popup_banner_id=" + id;
    }

    /** Clears the app's data as a reinstall does: preferences, files and WebView cookies. */
    static void clearAppData() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Path data = Paths.get(app.getApplicationInfo().dataDir);
        // Removes every preferences file found under the data directory's shared_prefs folder,
        // named without the ".xml" ending.
        for (String prefs : data.resolve("shared_prefs").toFile().list()) {
            app.deleteSharedPreferences(prefs.replace(".xml", ""));   // also drops the copy in memory
        }
        // Reverse path order deletes each file before the directory holding it, so directories are
        // empty when their turn comes; the data directory itself is kept.
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(data)).forEach(f -> f.toFile().delete());
        }
        // A null callback removes the cookies without being told the outcome.
        CookieManager.getInstance().removeAllCookies(null);
    }

    static String vid3() {
        // Starts the id fetch and waits until vid3 is non-empty; callers match it against the
        // server's terminal record or against the value after clearAppData.
        VLinkHelper.accessGetUniqueID();
        TestSupport.waitFor("VLink ids", () -> !VLinkHelper.getVID3().isEmpty());
        return VLinkHelper.getVID3();
    }

    @Test
    public void launch() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(logo).getLastRequestedPermission().requestedPermissions));
        // Takes the permission screen's intent off the queue, so started() below sees only a real
        // next screen.
        shadowOf(logo).getNextStartedActivity();   // the system's permission screen
        // Request code 1 with both results -1 (PERMISSION_DENIED).
        logo.onRequestPermissionsResult(1, STORAGE, new int[] {-1, -1});
        dialog("本アプリをプレイするには");   // PermissionManager's "allow it in the settings" dialog
        assertFalse(started(logo));

        // Both results 0 (PERMISSION_GRANTED): the logo moves on and the setting and local push
        // message files appear in the data directory.
        logo.onRequestPermissionsResult(1, STORAGE, new int[] {0, 0});
        assertEquals("AttentionActivity", next(logo));
        String data = logo.getApplicationInfo().dataDir;
        assertTrue(new File(data, text(R.string.setting_file)).isFile());
        assertTrue(new File(data, text(R.string.local_push_message_file)).isFile());
    }

    @Test
    public void attentionOnFirstLaunchGoesToTheMovie() {
        // Without a saved callback URL this counts as a first launch, so a touch leads to the
        // movie rather than to banners or the game view.
        assertEquals("MoviePlayerActivity", touchOn(start(AttentionActivity.class, null)));
    }

    @Test
    public void openingMovieThenNonmemberTop() {
        Activity a = start(AttentionActivity.class, null);
        // Only the intent the manager starts matters here; it is handed unchanged to
        // MoviePlayerActivity below.
        new com.renralia.joshige.mirror.movie.PlayMovieManager(a, true).playMovie(false);
        Intent movie = shadowOf(a).getNextStartedActivity();
        MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class, movie).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        // The video URI is the package's resource URI with the resource id, which the next
        // assertion ties to R.raw.opening_movie.
        assertEquals("android.resource://com.renralia.joshige.mirror/" + 0x7f0d0000, shadowOf(video).getVideoURIString());
        assertEquals(0x7f0d0000, R.raw.opening_movie);
        // Fires the completion listener directly, as if the movie had ended.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("NonmemberActivity", next(player));
    }

    @Test
    public void nonmemberStartGetsANewMember() {
        NonmemberActivity n = start(NonmemberActivity.class, null);
        // Read before the start so the server's terminal record can be checked against it.
        String vid3 = vid3();
        n.findViewById(R.id.nonmemberTopStartButton).performClick();
        n.findViewById(R.id.nonmemberTopStartButton).performClick();   // held back by the display lock
        assertEquals("WebviewActivity", next(n));
        JsgCommonHelper h = new JsgCommonHelper(n);
        // Loads the saved sns id and start time into a fresh helper.
        Preference.loadAppStartData(h);
        // The sns id saved on the device matches the one the server tied to the session cookie and
        // to the terminal's vid3; exactly one game_start post proves that the second click did
        // nothing.
        assertEquals(h.getAppSnsId(), server.server.getSnsIdOfSession(Preference.getSessionId()));
        // The value is also the assertion message, so a failure shows what was saved.
        assertTrue(h.getAppStartTime(), h.getAppStartTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(h.getAppSnsId(), server.server.getSnsIdOfTerminal(vid3));
        assertEquals(1, server.server.getPosts("app/game_start").size());
    }

    @Test
    public void nonmemberTransferOpensTheGameViewInTransferMode() {
        NonmemberActivity n = start(NonmemberActivity.class, null);
        n.findViewById(R.id.nonmemberTopTransferButton).performClick();
        assertEquals("WebviewActivity", next(n));
        // The transfer button leaves the static transfer flag set for the game view.
        assertTrue(BaseActivity.checkTransfer());
    }

    @Test
    public void nonmemberRestoreAfterTheAppDataIsClearedBringsBackTheMember() throws Exception {
        // Robolectric's device has no ANDROID_ID; a real one keeps its own across a reinstall.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        NonmemberActivity n = start(NonmemberActivity.class, null);
        String vid3 = vid3();
        n.findViewById(R.id.nonmemberTopRestoreButton).performClick();
        // The first restore finds nothing on the server and ends in the no-data dialog.
        click(dialog(text(R.string.recovery_check_message)), AlertDialog.BUTTON_POSITIVE);
        click(dialog(text(R.string.nodata_message)), AlertDialog.BUTTON_POSITIVE);

        // The port is kept so the replacement server answers at the same address the app uses.
        int port = server.server.getPort();
        server.server.stop();   // no answer
        n.findViewById(R.id.nonmemberTopRestoreButton).performClick();
        click(dialog(text(R.string.recovery_check_message)), AlertDialog.BUTTON_POSITIVE);
        AlertDialog error = dialog(text(R.string.recovery_error_message));

        // The rule's field is replaced, so the later assertions read the new server's records.
        server.server = standin.StandInServer.start(port);
        click(error, AlertDialog.BUTTON_POSITIVE);   // try again
        click(dialog(text(R.string.nodata_message)), AlertDialog.BUTTON_POSITIVE);
        // The new member started here is the one the reinstall below has to get back.
        n.findViewById(R.id.nonmemberTopStartButton).performClick();
        assertEquals("WebviewActivity", next(n));
        String sns = LaunchRulesTest.sns();

        clearAppData();
        // With ANDROID_ID unchanged, vid3 comes out the same after the data is wiped, which is
        // what lets the server find the member again.
        assertEquals(vid3, vid3());
        assertEquals("MoviePlayerActivity", touchOn(start(AttentionActivity.class, null)));
        n = start(NonmemberActivity.class, null);
        // After the wipe the restore button is offered again.
        assertEquals(View.VISIBLE, n.findViewById(R.id.nonmemberTopRestoreButton).getVisibility());
        n.findViewById(R.id.nonmemberTopRestoreButton).performClick();
        click(dialog(text(R.string.recovery_check_message)), AlertDialog.BUTTON_POSITIVE);
        // This time the server has data for the terminal, so the restored message shows instead of
        // no data.
        click(dialog(text(R.string.data_has_been_restored_message)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("WebviewActivity", next(n));
        assertEquals(sns, LaunchRulesTest.sns());
        assertEquals(sns, server.server.getSnsIdOfSession(Preference.getSessionId()));
    }

    @Test
    public void popupBannersInTurnThenTheGameView() {
        // Saved ids are shown one at a time, in order, each close loading the next.
        Preference.savePopupIds("7,8");
        PopupbannerActivity p = start(PopupbannerActivity.class, "attention");
        TestSupport.waitFor("banner 7", () -> posts(p).size() == 1);
        assertEquals(banner("7"), posts(p).get(0));
        p.findViewById(R.id.popupBannerCloseButton).performClick();
        TestSupport.waitFor("banner 8", () -> posts(p).size() == 2);
        assertEquals(banner("8"), posts(p).get(1));
        p.findViewById(R.id.popupBannerCloseButton).performClick();
        assertEquals("WebviewActivity", next(p));
        // The saved list is empty once the last banner has closed.
        assertEquals("", Preference.getPopupIds());
    }

    @Test
    public void serviceCheckHoldsBackResumeWorkWhileClosed() {
        // With the service closed, the given message is shown in a dialog.
        server.server.setServiceOpen(false, "closed for maintenance");
        Preference.savePopupIds("7");
        ActivityController<PopupbannerActivity> c = Robolectric.buildActivity(PopupbannerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PopupbannerActivity.class).putExtra("activity_name", "attention")).setup();
        dialog("closed for maintenance");
        // Nothing is loaded while the service is closed.
        assertEquals(0, posts(c.get()).size());

        server.server.setServiceOpen(true, "");
        // Replays the lifecycle through restart and resume so the check runs again; now open, the
        // first banner loads and the layout is visible.
        c.pause().stop().restart().start().resume();
        TestSupport.waitFor("banner", () -> posts(c.get()).size() == 1);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.popupbannerLayout).getVisibility());
    }
}
