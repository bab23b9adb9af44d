/*
 * Stand-in for the Android device that hosts the app: Robolectric plays the device, and this class
 * does only the host's part of a start. It runs the stand-in server on the port of the app's URL
 * strings, lets Robolectric create App from the manifest, gives the device an ANDROID_ID (VLink's
 * VID3 comes from it), launches the manifest's launcher activity
 * (LogoActivity), lets time pass (main looper and its clock, background threads), grants the
 * storage permission as a user tapping Allow would, binds the billing stand-in as the store app
 * would, plays the opening movie to its end as the video player would, and delivers the user's
 * touches (the attention screen, "start" on the non-member top). Each screen reached is reported:
 * activity, visible texts, dialogs, and a PNG under target/screens/. Then a second launch on the
 * same app data goes to the game view. All the rest is the app's own code.
 *
 * Run: mvn -q test -Dtest=StartApp
 * (its name matches no default test pattern, so a plain `mvn test` leaves it out).
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.StandInBillingService;
import com.renralia.joshige.mirror.AttentionActivity;
import com.renralia.joshige.mirror.LogoActivity;
import com.renralia.joshige.mirror.MoviePlayerActivity;
import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.util.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    private static final File SCREENS = new File("target/screens");

    private Application app;
    private StandInServer server;
    private int screenNo;
    /** The controllers of the activities started so far (the host's task). */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.joshige_url)).getPort();
        System.setProperty("standin.server", "http://localhost:" + port + "/");
        server = StandInServer.start(port);
        try {
            SCREENS.mkdirs();
            bindBilling();
            // The device's own id, kept across launches and a wipe of the app's data.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "standin-device");
            // The device's media engine: every sound or movie the app opens plays for a minute.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

            say("=== first launch (new user) ===");
            Activity a = launch();
            a = follow(a, AttentionActivity.class);
            a = touchUntilNext(a, MoviePlayerActivity.class);
            a = endMovie(a, NonmemberActivity.class);
            say("host: the user taps start on the non-member top");
            tap(a, a.findViewById(R.id.nonmemberTopStartButton));
            a = follow(a, WebviewActivity.class);
            closeTask();

            say("=== second launch (same app data) ===");
            a = launch();
            a = follow(a, AttentionActivity.class);
            touchUntilNext(a, WebviewActivity.class);
            closeTask();

            checkSnsId();
        } finally {
            server.stop();
        }
    }

    // ---- the host's part ----

    /** Binds the billing stand-in for the billing intent, as the store app would serve it. */
    private void bindBilling() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "StandInBillingService"), new StandInBillingService(app));
    }

    /** Starts the manifest's launcher activity; grants the storage permission if it asks. */
    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        assertEquals(LogoActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<Activity> c = buildFromIntent(launcher);
        c.setup();
        task.add(c);
        Activity a = c.get();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request != null) {
            say("host: the app asks for " + String.join(", ", request.requestedPermissions)
                    + "; the user taps Allow");
            // The permission screen the app started is the system's; the host answers for it.
            Intent asked = shadowOf(a).peekNextStartedActivity();
            if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
                shadowOf(a).getNextStartedActivity();
            }
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
            }
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        report(a);
        return a;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> buildFromIntent(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity class " + intent.getComponent(), e);
        }
    }

    /**
     * Lets time pass until the activity starts another one, then starts that one as the system
     * would (the previous pauses, the new one comes up, the previous stops, and is destroyed if it
     * finished). Fails unless the new one is the expected screen.
     */
    private Activity follow(Activity from, Class<? extends Activity> expected) {
        waitFor(expected.getSimpleName() + " started from " + from.getClass().getSimpleName(),
                15000, () -> shadowOf(from).peekNextStartedActivity() != null);
        return startNext(from, expected);
    }

    private Activity startNext(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("not an activity of the app: " + next, next.getComponent());
        assertEquals("screen after " + from.getClass().getSimpleName(),
                expected.getName(), next.getComponent().getClassName());
        ActivityController<? extends Activity> prev = controllerOf(from);
        prev.pause();
        ActivityController<Activity> c = buildFromIntent(next);
        c.setup();
        task.add(c);
        prev.stop();
        if (from.isFinishing()) {
            prev.destroy();
            task.remove(prev);
        }
        report(c.get());
        return c.get();
    }

    /** The user touches the screen, and again every 2 s while nothing happens. */
    private Activity touchUntilNext(Activity a, Class<? extends Activity> expected) {
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(a).peekNextStartedActivity() == null) {
            if (System.currentTimeMillis() > end) {
                fail("no screen after touching " + a.getClass().getSimpleName());
            }
            say("host: the user touches the " + a.getClass().getSimpleName() + " screen");
            touch(a);
            for (int i = 0; i < 20 && shadowOf(a).peekNextStartedActivity() == null; i++) {
                turn();
            }
        }
        return startNext(a, expected);
    }

    /** A tap in the middle of the screen. */
    private static void touch(Activity a) {
        View decor = a.getWindow().getDecorView();
        tapAt(a, decor.getWidth() / 2f, decor.getHeight() / 2f);
    }

    /** A tap in the middle of the view, where the user sees it. */
    private static void tap(Activity a, View v) {
        assertTrue("not shown: " + v, v.isShown());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        tapAt(a, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
        letTimePass(100);
    }

    /** Finger down and up at a point of the activity's window. */
    private static void tapAt(Activity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0);
        a.dispatchTouchEvent(down);
        a.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** The video player reaches the end of the movie and tells the view's completion listener. */
    private Activity endMovie(Activity a, Class<? extends Activity> expected) {
        VideoView video = findFirst(a.getWindow().getDecorView(), VideoView.class);
        assertNotNull("no VideoView on " + a.getClass().getSimpleName(), video);
        say("host: the player plays " + shadowOf(video).getVideoURIString() + " to its end");
        letTimePass(1000);
        MediaPlayer.OnCompletionListener done = shadowOf(video).getOnCompletionListener();
        assertNotNull("no completion listener on the movie", done);
        done.onCompletion(new MediaPlayer());
        return follow(a, expected);
    }

    /** The user leaves the app: its activities go away as the system ends them. */
    private void closeTask() {
        for (int i = task.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = task.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        task.clear();
        letTimePass(300);
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : task) {
            if (c.get() == a) {
                return c;
            }
        }
        throw new AssertionError("not started by the host: " + a);
    }

    // ---- time ----

    /** One turn: the main looper runs 100 ms of its clock; background threads get real time. */
    private static void turn() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void letTimePass(long millis) {
        for (long t = 0; t < millis; t += 100) {
            turn();
        }
    }

    private static void waitFor(String what, long realMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + realMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            turn();
        }
    }

    // ---- the report ----

    private void report(Activity a) {
        screenNo++;
        String name = a.getClass().getSimpleName();
        say(String.format("--- screen %02d: %s", screenNo, name));
        View decor = a.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        say("  texts: " + (texts.isEmpty() ? "(none)" : String.join(" | ", texts)));
        WebView web = findFirst(decor, WebView.class);
        if (web != null) {
            say("  web view loads: " + shadowOf(web).getLastLoadedUrl());
        }
        List<Dialog> dialogs = dialogsOf(a);
        for (Dialog d : dialogs) {
            say("  dialog: " + describe(d));
        }
        File png = new File(SCREENS, String.format("%02d-%s.png", screenNo, name));
        // A drawing sets the start of an animation still waiting for its first frame, which the
        // frame timing here would take as a cancel: let its first frame come first.
        for (int i = 0; i < 30 && waitingAnimation(decor) != null; i++) {
            turn();
        }
        if (waitingAnimation(decor) != null) {
            say("  picture: not taken, an animation is waiting for its first frame");
            return;
        }
        try {
            savePng(decor, dialogs, png);
            say("  picture: " + png.getPath());
        } catch (IOException | RuntimeException e) {
            say("  picture: not made (" + e + ")");
        }
    }

    /** Texts of the shown TextViews (Buttons marked [..]) under the view, in tree order. */
    private static void collectTexts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(v instanceof Button ? "[" + t + "]" : t.toString());
            }
        } else if (v instanceof ImageButton && v.getId() != View.NO_ID) {
            // An image button has no text: its id names it.
            out.add("[image " + v.getResources().getResourceEntryName(v.getId()) + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), out);
            }
        }
    }

    /** A view under v whose animation has not had its first frame yet, or null. */
    private static View waitingAnimation(View v) {
        Animation a = v.getAnimation();
        if (a != null && !a.hasEnded() && a.getStartTime() == Animation.START_ON_FIRST_FRAME) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = waitingAnimation(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T findFirst(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findFirst(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialogs shown now over this activity. */
    private static List<Dialog> dialogsOf(Activity a) {
        List<Dialog> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && activityOf(d.getContext()) == a) {
                list.add(d);
            }
        }
        return list;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static String describe(Dialog d) {
        StringBuilder sb = new StringBuilder(d.getClass().getSimpleName());
        if (d instanceof AlertDialog) {
            CharSequence title = shadowOf((AlertDialog) d).getTitle();
            CharSequence message = shadowOf((AlertDialog) d).getMessage();
            if (title != null && title.length() > 0) {
                sb.append(" title \"").append(title).append('"');
            }
            if (message != null && message.length() > 0) {
                sb.append(" message \"").append(message).append('"');
            }
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && b.isShown() && b.getText().length() > 0) {
                    sb.append(" [").append(b.getText()).append(']');
                }
            }
        } else {
            List<String> texts = new ArrayList<>();
            collectTexts(d.getWindow().getDecorView(), texts);
            sb.append(' ').append(texts);
        }
        return sb.toString();
    }

    /** Draws the window (and its dialogs, centred over a dimmed screen) into a PNG. */
    private static void savePng(View decor, List<Dialog> dialogs, File file) throws IOException {
        int w = decor.getWidth();
        int h = decor.getHeight();
        if (w <= 0 || h <= 0) {
            w = decor.getResources().getDisplayMetrics().widthPixels;
            h = decor.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        for (Dialog d : dialogs) {
            View dv = d.getWindow().getDecorView();
            if (dv.getWidth() <= 0 || dv.getHeight() <= 0) {
                // Shown since the last frame: lay it out as its window would.
                dv.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            }
            canvas.drawColor(0x99000000);
            int save = canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- the end: what the app stored against what the server handed out ----

    private void checkSnsId() {
        SharedPreferences startData = app.getSharedPreferences(
                app.getString(R.string.preference_name_app_start_data), Context.MODE_PRIVATE);
        String stored = startData.getString("SnsId", "");
        String terminalKey = VLinkHelper.getVID3();
        String byTerminal = server.getSnsIdOfTerminal(terminalKey);
        String bySession = server.getSnsIdOfSession(Preference.getSessionId());
        say("=== sns id ===");
        say("  app preferences (" + app.getString(R.string.preference_name_app_start_data) + "/SnsId): " + stored);
        say("  server, handed to terminal " + terminalKey + ": " + byTerminal);
        say("  server, session in the app's cookie: " + bySession);
        say("  app start URL stored: " + Preference.getStartUrl());
        assertTrue("no sns id in the app's preferences", !stored.isEmpty());
        assertEquals("sns id the server handed out", byTerminal, stored);
        assertEquals("sns id of the app's session", bySession, stored);
        assertEquals("game starts", 1, server.getPosts("app/game_start").size());
        assertEquals(PackageManager.PERMISSION_GRANTED,
                app.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        say("=== done: both launches reached their screens; the stored sns id is the server's ===");
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
