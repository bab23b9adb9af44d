/*
 * Passes URLs to the game view's WebViewClient as the page would and checks the intent each one
 * starts. Covered are link_key URLs carrying @app_start, @url_scheme, @web, @play_movie and
 * @save_image, and mailto: links. open() returns the intent each URL starts, and @save_image is
 * checked instead through its dialog and the file it writes under external storage.
 */
package com.renralia.joshige.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Job 11: link URLs (link_key) and mailto: from the page. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @Rule
    public TestSupport.Server server = new TestSupport.Server();

    private WebviewActivity activity;
    private WebView webView;

    /** Delivers the URL as the WebView engine would and returns the activity it started. */
    private Intent open(String url) {
        // A true result means the app handled the URL itself rather than letting the WebView load
        // it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // Taking the intent off the queue means each open sees only its own.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linkUrlsOpenAppsBrowserMovieMailAndSaveImages() {
        activity = TestSupport.startGameView();
        webView = activity.findViewById(R.id.webView);
        String link = activity.getString(R.string.link_key);

        // For a package that is not installed, @app_start opens its market page; once installed,
        // it starts that package's LogoActivity.
        assertEquals("market://details?id=com.other.game", open(link + "@app_start=com.other.game").getDataString());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertEquals("com.other.game.LogoActivity", open(link + "@app_start=com.other.game").getComponent().getClassName());

        assertEquals("othergame://open", open(link + "@url_scheme=othergame://open").getDataString());
        Intent web = open(link + "@web=http://example.com/page");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com/page", web.getDataString());
        // The movie_path extra is the movie_path resource text followed by a number.
        assertEquals(activity.getString(R.string.movie_path) + "2131558400", open(link + "@play_movie=1").getStringExtra("movie_path"));

        // The query is split out: the data keeps only the address, subject goes to EXTRA_SUBJECT
        // and body to EXTRA_TEXT.
        Intent mail = open("mailto:support@example.com?subject=Hello&body=Text");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Saving needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(link + "@save_image=" + activity.getString(R.string.site_url) + "/files/appli_downloads/images/save_sample.png");
        // Success is reported in a dialog, and exactly one non-empty file lands in the images
        // folder.
        TestSupport.waitFor("save image dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.image_saved_message), TestSupport.latestDialogMessage());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "images").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }
}
