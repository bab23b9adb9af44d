/*
 * Shows a queue of popup banners one at a time, each loaded by POSTing a banner ID to a platform
 * URL inside a single WebView. onCreate reads the comma-separated IDs saved in Preference into
 * popupIdList. Once the service check passes, onResumeAfterJsgServiceCheck posts the first ID, and
 * each successful popupWebview call advances popupBannerListNumber to the next index. The close
 * button plays a scale animation whose end handler clears the WebView and either posts the next ID
 * or calls finishPopupActivity. finishPopupActivity records the read time, empties the saved IDs
 * and returns to the screen named by the "activity_name" extra.
 */
package com.renralia.joshige.mirror;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renralia.joshige.mirror.dialog.alert.PopupConnectionErrorDialog;
import com.renralia.joshige.mirror.util.DisplayHelper;
import com.renralia.joshige.mirror.util.Preference;

import java.util.ArrayList;
import java.util.Arrays;

public class PopupbannerActivity extends BaseJsgServiceCheckActivity {

    // ポップアップID配列の何番目を表示するか
    private int popupBannerListNumber   = 0;
    // ポップアップバナーの個数
    private int popupBannerCount        = 0;
    // ポップアップIDのリスト
    private ArrayList<String> popupIdList;
    // ポップアップIDが入ってくるところ
    private String popupIds             = "";
    // アクティビティ名
    private String activityName         = "";

    /**
     * One WebView is reused for every banner in the queue; onDestroy nulls it, and popupWebview
     * and clearWebView both check for null before using it.
     */
    private WebView popupBannerWebView;

    private RelativeLayout popupBannerLayout;
    private Animation scaleAnimation;
    private RelativeLayout popupWebViewLayout;
    private RelativeLayout popupBannerBackLayout;
    private View popupBannerLoadView;
    private Button popupBannerCloseButton;
    private ProgressBar popupBannerProgressBar;
    private LinearLayout menuBarPopLayout;
    private int menubarHeight;

    /**
     * Fallback status bar heights in pixels, picked by display density bucket; getStatuBarHeight
     * uses them only when the window reports a zero top inset.
     */
    private static final int LOW_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_STATUS_BAR_HEIGHT = 38;
    private static final int XHIGH_STATUS_BAR_HEIGHT = 50;
    // レイアウト計算の基準幅
    private static final int METRICS_DENSITY_XHIGH = 320;

    // ポップアップバナーサイズ.
    private static final float POPUP_LAYOUT_WIDTH                 = 297;
    /**
     * Banner sizes in a 320-pixel-wide reference layout; adjustPopupWebviewLayout multiplies each
     * by screenWidth / 320, so the banner keeps the same share of screen width on any device.
     */
    private static final float POPUP_LAYOUT_HEIGHT                = 409;
    private static final float POPUP_WEBVIEW_LAYOUT_WIDTH        = 267;
    private static final float POPUP_WEBVIEW_LAYOUT_HEIGHT       = 379;
    private static final float POPUP_CLOSE_BUTTON_SIZE           = 38;

    /**
     * Builds the hidden views and the close animation and loads the ID queue; nothing is shown
     * until onResumeAfterJsgServiceCheck calls popupWebview.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static flag on WebviewActivity marking that a popup banner screen has been opened;
        // nothing in this class sets it back.
        WebviewActivity.popupBannerActive = true;
        setContentView(R.layout.activity_popupbanner);

        popupBannerLayout = (RelativeLayout) findViewById(R.id.popupbannerLayout);
        // Kept GONE until adjustPopupWebviewLayout has sized it, so the banner never appears at
        // its XML size first.
        popupBannerLayout.setVisibility(View.GONE);

        scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
        // The queue advances from this listener, so the banner changes only after the close
        // animation has finished playing.
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            // When you start an animation.
            @Override
            public void onAnimationStart(Animation anim) {
            }

            // When you're finished playing the animation.
            @Override
            public void onAnimationEnd(Animation anim) {
                String _nextShowWebViewId = "";
                // popupWebview has already advanced popupBannerListNumber, so it now indexes the
                // next banner. With 3 IDs and the first shown it is 1, and 3 - 1 >= 1 picks
                // popupIdList.get(1); after the third it is 3 and the ID stays empty.
                if (popupBannerCount - 1 >= popupBannerListNumber) {
                    _nextShowWebViewId = popupIdList.get(popupBannerListNumber);
                }
                //ウェブビューをクリアして初期化する.
                popupBannerLayout.setVisibility(View.GONE);
                // Clearing before the next post keeps the old page from showing while the next one
                // loads.
                clearWebView(popupBannerWebView);
                // An empty ID, whether from running past the end or from an empty entry in the
                // list, ends the activity instead of loading.
                if (!_nextShowWebViewId.equals("")) {
                    //次のポップアップバナーを表示する.
                    popupWebview();
                } else {
                    //ポップアップバナーリストに残りがなければ終わり.
                    finishPopupActivity();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        popupWebViewLayout = (RelativeLayout) findViewById(R.id.popupWebViewLayout);

        // Must run before any popupWebview call, since it fills popupIdList and configures
        // popupBannerWebView.
        findWebViews();

        popupBannerBackLayout = (RelativeLayout) findViewById(R.id.popupBannerBackLayout);
        // The back layout becomes visible only when the caller is the "attention" screen, in
        // onResumeAfterJsgServiceCheck.
        popupBannerBackLayout.setVisibility(View.GONE);
        popupBannerLoadView = findViewById(R.id.popupBannerLoadView);
        popupBannerCloseButton = (Button) findViewById(R.id.popupBannerCloseButton);
        popupBannerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupBannerCloseButton_OnClick();
            }
        });
        popupBannerProgressBar = (ProgressBar) findViewById(R.id.popupBannerProgressBar);
    }

    @Override
    protected void onResumeAfterJsgServiceCheck() {
        // Called by the base class after its service check. The activity_name extra decides the
        // return path in finishPopupActivity and is also passed to the connection error dialog.
        Intent intent = getIntent();
        // Callers must supply this extra: getStringExtra gives null when it is missing, and the
        // equals call below would then throw.
        activityName = intent.getStringExtra("activity_name");
        if (activityName.equals("attention")) {
            popupBannerBackLayout.setVisibility(View.VISIBLE);
        }
        // A resume can happen while a banner is already showing. popupBannerListNumber already
        // points past that banner, so posting again would skip ahead; only a hidden layout
        // triggers the next load.
        if (popupBannerLayout.getVisibility()!= View.VISIBLE) {
            popupWebview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called here and again on every touch in dispatchTouchEvent, so the bars are hidden again
        // after each resume and each touch.
        hideSystemBars();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        hideSystemBars();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the page, then detaches both clients before destroy so the custom client's
        // callbacks no longer touch this activity's views. Nulling the field makes any later
        // popupWebview call finish instead of posting.
        clearWebView(popupBannerWebView);

        if (popupBannerWebView != null) {
            popupBannerWebView.setWebChromeClient(null);
            popupBannerWebView.setWebViewClient(null);
            popupBannerWebView.destroy();
            popupBannerWebView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is not consumed and super is not called, so the activity's default back
        // handling never starts from this press and back does not close the banner.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ウインドウのフォーカスが変わったとき呼ばれる
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        //ポップアップ表示領域をリサイズする.
        if(hasFocus) {
            // Runs on each focus gain to size popup_banner to the app area that DisplayHelper
            // reports.
            resizePopupview(new DisplayHelper(PopupbannerActivity.this, true));
        }
    }

    /**
     * Gives the popup_banner container the full app screen size from DisplayHelper and centers it
     * in its parent; the float sizes are truncated to whole pixels.
     */
    private void resizePopupview(DisplayHelper displayHelper) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)displayHelper.getAppScreenWidth(), (int)displayHelper.getAppScreenHeight());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        findViewById(R.id.popup_banner).setLayoutParams(params);
    }

    public void findWebViews() {
        //ポップアップバナーデータの取得
        popupIds = Preference.getPopupIds();
        // A comma means several IDs: "a,b,c" gives 3 entries, and String.split drops trailing
        // empties, so "a,b," gives 2. Without a comma the whole stored string becomes one entry,
        // so the count is at least 1 even when nothing is stored.
        if (-1 != popupIds.indexOf(',')) {
            popupIdList = new ArrayList<String>(Arrays.asList(popupIds.split(",")));
            popupBannerCount = popupIdList.size();
        } else {
            popupIdList = new ArrayList<String>();
            popupIdList.add(popupIds);
            popupBannerCount = popupIdList.size();
        }

        popupBannerWebView = (WebView)findViewById(R.id.popupBannerWebView);
        popupBannerWebView.setWebViewClient(new CustomPopupBannerWebViewClient());
        popupBannerWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch while the load overlay is visible, so the page
                // cannot be tapped until onPageFinished hides it.
                return popupBannerLoadView.getVisibility() == View.VISIBLE;
            }
        });
        // ローカルストレージ設定.
        final String appCacheDir = this.getApplicationContext().getDir("localstorage", MODE_PRIVATE).getPath();
        // DOM storage is kept under the app-private "localstorage" directory.
        popupBannerWebView.getSettings().setDomStorageEnabled(true);
        popupBannerWebView.getSettings().setDatabasePath(appCacheDir);

        // userAgent付与.
        final String jgUa = mJoshigeCommonIf.getUA();
        final String ua = popupBannerWebView.getSettings().getUserAgentString();
        // The app's own UA string is appended directly to the WebView default; no separator is
        // added here.
        popupBannerWebView.getSettings().setUserAgentString(ua + jgUa);

        popupBannerWebView.getSettings().setJavaScriptEnabled(true);
        popupBannerWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        //キャッシュクリア
        popupBannerWebView.clearCache(true);
        // 縦スクロールバーをオーバーレイ表示
        popupBannerWebView.setVerticalScrollbarOverlay(true);

        //特定機種はソフトウェア描画にする
        if ("SC-04E".equals(Build.MODEL)) {
            popupBannerWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        } else if ("L-05E".equals(Build.MODEL)) {
            popupBannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        //webviewの背景を透明にする.
        popupBannerWebView.setBackgroundColor(Color.TRANSPARENT);
        // Applied to every device after the model checks above, together with the transparent
        // background so the layout behind shows through.
        popupBannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Shows the load overlay during each page load, turns connection errors into a dialog, and
     * sends link-key URLs to an external viewer.
     */
    class CustomPopupBannerWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            popupBannerLoadView.setVisibility(View.VISIBLE);
            popupBannerProgressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            popupBannerLoadView.setVisibility(View.GONE);
            popupBannerProgressBar.setVisibility(View.GONE);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only these four connection-type errors are handled; any other error leaves the page
            // and overlay as they are.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT
                    || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_UNKNOWN){
                // 通信エラーの場合.
                // ウェブビューをクリアする.
                clearWebView(popupBannerWebView);

                // ポップアップバナー表示処理終了.
                popupWebViewLayout.setVisibility(View.GONE);

                // The dialog receives activityName, the same caller name that finishPopupActivity
                // uses; the banner web area stays hidden from here on.
                new PopupConnectionErrorDialog(PopupbannerActivity.this, activityName).show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Ordinary URLs return false and load inside the WebView as normal.
            if (!url.startsWith(getString(R.string.link_key))) {
                return false;
            }
            // 特定URLの場合外部リンクで開く.
            String link_id = url.replace(getString(R.string.link_key), "");
            // replace removes every occurrence of the link key, and the rest is taken as a link
            // ID. mJoshigeCommonIf.get_link_value turns that ID into a target URL using
            // web_access_key.
            String link_url = mJoshigeCommonIf.get_link_value(link_id, getString(R.string.web_access_key));
            // An empty result opens nothing, but true is still returned, so the WebView never
            // navigates to a link-key URL.
            if (!link_url.isEmpty()) {
                Uri uri = Uri.parse(link_url);
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(i);
            }
            return true;
        }
    }

    /**
     * Only starts the animation; the queue advances in onAnimationEnd once the 500 ms scale has
     * played.
     */
    private void PopupBannerCloseButton_OnClick() {
        // ポップアップバナー上の閉じるボタンが押された場合の処理
        scaleAnimation.setDuration(500);
        popupBannerLayout.startAnimation(scaleAnimation);
    }

    /**
     * Posts the current ID and advances the index; when there is no WebView or no ID left, it
     * finishes instead.
     */
    private void popupWebview() {
        // ポップアップバナーのwebviewを表示する
        if (popupBannerWebView == null || (popupIdList == null
                || popupIdList.size() <= popupBannerListNumber)) {
            //ポップアップバナーリストに残りがなければ終わり
            finishPopupActivity();
            return;
        }

        // ポップアップバナー表示用パラメータ設定.
        String postData = getString(R.string.pop_up_banner_display_param) + popupIdList.get(popupBannerListNumber);
        // ポップアップバナー表示用URL.
        String popupBannerDisplayUrl = jsgPfUrl + getString(R.string.pop_up_banner_display_url);
        // The POST body is the pop_up_banner_display_param string with the ID appended, sent as
        // bytes in the platform default charset.
        popupBannerWebView.postUrl(popupBannerDisplayUrl, postData.getBytes());

        adjustPopupWebviewLayout();

        // Incremented after posting, so onAnimationEnd reads the next ID at this index.
        ++popupBannerListNumber;
    }

    /**
     * Scales the fixed banner sizes by screen width, shrinks them when the banner is taller than
     * the usable height, then reveals the layouts.
     */
    private void adjustPopupWebviewLayout() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        float screenWidth = display.getWidth();
        // Usable height is the display height minus the status bar height from getStatuBarHeight.
        float screenHeight = (float) display.getHeight() - getStatuBarHeight();
        // Example: a 720-pixel-wide screen gives 720 / 320 = 2.25, so the outer banner becomes
        // 668.25 x 920.25 and the web area 600.75 x 852.75.
        float screenDensity = screenWidth / METRICS_DENSITY_XHIGH;

        float popupLayoutWidth = POPUP_LAYOUT_WIDTH * screenDensity;
        float popupLayoutHeight = POPUP_LAYOUT_HEIGHT * screenDensity;
        float popupWebViewLayoutWidth = POPUP_WEBVIEW_LAYOUT_WIDTH * screenDensity;
        float popupWebViewLayoutHeight = POPUP_WEBVIEW_LAYOUT_HEIGHT * screenDensity;

        // Only height is clamped. With 900 usable pixels, diff is 20.25 and the web height becomes
        // 832.5. The web width is scaled by 832.5 / 852.75 to about 586.5, keeping its aspect. The
        // outer height becomes 900 while its width stays 668.25.
        if (screenHeight < popupLayoutHeight) {
            float diffWebViewLayoutHeight = (popupLayoutHeight - screenHeight);
            popupWebViewLayoutWidth = popupWebViewLayoutWidth * (popupWebViewLayoutHeight - diffWebViewLayoutHeight) / popupWebViewLayoutHeight;
            popupWebViewLayoutHeight = popupWebViewLayoutHeight - diffWebViewLayoutHeight;

            popupLayoutHeight = screenHeight;
        }

        // Vertical margins put one third of the free space above and two thirds below, and
        // horizontal margins center. In the example, after truncation, marginT is 0, marginL 25,
        // innerMarginT 22 and innerMarginL 40.
        float marginT = (screenHeight - popupLayoutHeight) / 3;
        float marginL = (screenWidth - popupLayoutWidth) / 2;
        float innerMarginT = (popupLayoutHeight - popupWebViewLayoutHeight) / 3;
        float innerMarginL = (popupLayoutWidth - popupWebViewLayoutWidth) / 2;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)popupLayoutWidth, (int)popupLayoutHeight);
        params.setMargins((int) marginL, (int) marginT, 0,0);
        popupBannerLayout.setLayoutParams(params);

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                (int)popupWebViewLayoutWidth, (int)popupWebViewLayoutHeight);
        webViewParams.setMargins((int) innerMarginL, (int) innerMarginT, 0,0);
        popupWebViewLayout.setLayoutParams(webViewParams);

        // The close button is 38 reference pixels square, which is 85 in the 2.25 example.
        int buttonSize = (int) (POPUP_CLOSE_BUTTON_SIZE * screenDensity);
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT);
        closeButtonParams.alignWithParent = true;
        popupBannerCloseButton.setLayoutParams(closeButtonParams);

        //各種レイアウトのリサイズが終わったら見えるようにする.
        popupWebViewLayout.setVisibility(View.VISIBLE);
        // Made visible only after all sizes are set, which is what the GONE in onCreate waits for.
        popupBannerLayout.setVisibility(View.VISIBLE);
        popupBannerWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns at once for null, since onDestroy nulls the field.
     */
    private void clearWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.clearCache(true);
        webView.clearHistory();
        webView.stopLoading();
        webView.clearView();
    }

    /**
     * Stores the current time in milliseconds as the read date, empties the saved ID list, then
     * returns according to activityName.
     */
    private void finishPopupActivity() {
        //Preferenceに各種保存する.
        Preference.savePopupReadDate(String.valueOf(System.currentTimeMillis()));
        Preference.savePopupIds("");
        // 呼び出し元に応じて戻る
        if(activityName.equals("attention")) {
            // From the attention screen it opens WebviewActivity with activity_name "popupBanner"
            // before finishing.
            Intent i = new Intent(PopupbannerActivity.this, WebviewActivity.class);
            i.putExtra("activity_name","popupBanner");
            startActivity(i);
            finish();
        } else {
            if(activityName.equals("webview")){
                // For the webview caller it also clears WebviewActivity.startNotify before
                // finishing.
                WebviewActivity.startNotify = false;
            }
            finish();
        }
    }

    /**
     * Takes the top of the window's visible frame as the status bar height. When that is 0, it
     * falls back to a fixed value per density bucket and uses the medium value for any density not
     * listed.
     */
    private int getStatuBarHeight() {
        Window w = getWindow();
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

        int StatusBarH = 0;// StatusBar
        if (w != null) {
            Rect rect = new Rect();
            w.getDecorView().getWindowVisibleDisplayFrame(rect);
            StatusBarH = rect.top;
        }

        if (StatusBarH == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    StatusBarH = LOW_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    StatusBarH = MEDIUM_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    StatusBarH = HIGH_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    StatusBarH = XHIGH_STATUS_BAR_HEIGHT;
                    break;
                default:
                    StatusBarH = MEDIUM_STATUS_BAR_HEIGHT;
                    break;
            }
        }
        return StatusBarH;
    }
}
