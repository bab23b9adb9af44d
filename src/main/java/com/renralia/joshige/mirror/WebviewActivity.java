/*
 * Hosts the app's embedded web view and wraps it with a native footer, a slide-in options panel, a
 * touch-blocking loading overlay and an options menu. onCreate picks the start URL, sizes the
 * footer views from displayWidth, wires each button, reads the local push files and restores
 * cookies before the first load. CustomWebViewClient handles charge, link-key, app-control,
 * transfer-response and mail URLs natively, and uses page start and finish to drive the overlay,
 * the lock state, charge retries and billing dialogs. Static flags such as ErrorFlag, startNotify,
 * chargeErrorReponseCode and chargeErrorMessage carry state between these callbacks and other
 * classes. clearWebView sets webView to null, which is why onDestroy, the back key and the exit
 * menu call isWebViewCleared first.
 */
package com.renralia.joshige.mirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.renralia.joshige.common.servicecheck.JsgServiceCheck;
import com.renralia.joshige.mirror.adv.AdvHelper;
import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.delegate.ActivityServiceDelegate;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.dialog.alert.BaseAlertDialogs;
import com.renralia.joshige.mirror.dialog.alert.BillingErrorDialog;
import com.renralia.joshige.mirror.dialog.alert.ConfirmationCompleteDialog;
import com.renralia.joshige.mirror.dialog.alert.ConfirmationErrorDialog;
import com.renralia.joshige.mirror.dialog.alert.ConnectionCheckDialog;
import com.renralia.joshige.mirror.dialog.alert.EnableButtonDialog;
import com.renralia.joshige.mirror.dialog.alert.UnknownUrlDialog;
import com.renralia.joshige.mirror.dialog.alert.WebviewConnectionErrorDialog;
import com.renralia.joshige.mirror.download.resource.io.ResourceInfoIO;
import com.renralia.joshige.mirror.footer.FooterButtonFactory;
import com.renralia.joshige.mirror.footer.FooterHelper;
import com.renralia.joshige.mirror.footer.FooterType;
import com.renralia.joshige.mirror.movie.PlayMovieManager;
import com.renralia.joshige.mirror.service.AppStartingService;
import com.renralia.joshige.mirror.service.PageStartService;
import com.renralia.joshige.mirror.task.CheckSessionTask;
import com.renralia.joshige.mirror.task.SaveImageAsyncTask;
import com.renralia.joshige.mirror.util.ChargeHelper;
import com.renralia.joshige.mirror.util.DisplayHelper;
import com.renralia.joshige.mirror.util.Preference;
import com.renralia.joshige.mirror.util.UriWrapper;
import com.renralia.joshige.mirror.webapi.WebApiStatus;
import com.renralia.joshige.mirror.webapi.WebDTO;
import com.renralia.joshige.mirror.webapi.WebServiceController;
import com.renralia.joshige.mirror.webviewif.ControlButton;
import com.renralia.joshige.mirror.webviewif.ControlUrl;
import com.renralia.joshige.mirror.webviewif.ControlView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Implements ControlUrl, ControlView and ControlButton, so other classes can drive navigation, the
 * lock overlay and the footer buttons through the one instance that getInstance returns.
 */
public class WebviewActivity extends BaseJsgServiceCheckActivity implements ControlUrl, ControlView, ControlButton {

    /**
     * Only assigned in onCreate and not reset anywhere in this class, so getInstance returns the
     * most recently created activity.
     */
    private static WebviewActivity instance;

    /**
     * These ids are used by onCreateOptionsMenu to add the two entries and by onPrepareOptionsMenu
     * and onOptionsItemSelected to find them again, so the two values must stay different.
     */
    private static final int MENU_RELOAD = 0;
    private static final int MENU_EXIT = 1;

    /**
     * When true and not in transfer mode, each resume after the service check runs
     * AppStartingService; when false that run is skipped once and the flag is set back to true, so
     * clearing it suppresses exactly one resume.
     */
    public static boolean startNotify = true;

    private WebView webView;

    private RelativeLayout menupopupLayout;
    private ImageView imageMenuBackGround;
    private View menupopbackView;

    private View reloadView;
    private LinearLayout menuBarLayout;
    private LinearLayout supportButtonLayout;
    private ProgressBar progressBar;

    private Button contactButton;
    private Button registerNameButton;
    private Button transferButton;
    private Button deviceavailableButton;
    private Button rulesButton;
    private Button commercialtransactionButton;
    private Button privacypolicyButton;
    private Button purchasehistoryButton;

    private Button menuButton;
    private Button reloadButton;

    private ImageButton closeButton;
    private ImageButton aboutPlayButton;
    private ImageButton localPushOnButton;
    private ImageButton localPushOffButton;
    private ImageButton clearCacheButton;

    private ArrayList<String> footerParams;

    private Animation inAnimation;
    private Animation outAnimation;
    private Animation backviewOutAnimation;

    /**
     * Set to true only for host-lookup, timeout and connect errors in onReceivedError; while true,
     * onPageStarted and onPageFinished keep the web view hidden, and nothing in this class sets it
     * back to false.
     */
    public static Boolean ErrorFlag = false;
    /**
     * Set for unknown and redirect-loop errors; while true the back key does nothing and the
     * options menu items stay visible, and the next onPageFinished restores the overlay colour and
     * clears it.
     */
    private Boolean NotFoundErrorFlag = false;
    /**
     * True while a saved, unfinished charge request is being retried; it stops onPageStarted from
     * starting another retry on the top URL and from sending the problem report, and is cleared
     * when a charge error message is shown on resume.
     */
    public static boolean incompleteSettlementing = false;

    public static boolean retryProcess = true;
    public static boolean retryMessage = true;
    /**
     * Read by onPageFinished on the charge callback page: 0 and 1 show no dialog, 7 shows
     * BillingErrorDialog pointing at the billing help URL, and any other value shows it pointing
     * at the contact URL, after which the code is reset to 0.
     */
    public static int chargeErrorReponseCode = 0;
    /**
     * A non-empty value is shown as a long centred toast on the next resume after the service
     * check, then emptied, and that resume also unlocks the page and clears the saved charge
     * request.
     */
    public static String chargeErrorMessage = "";

    // ローカルプッシュ通知設定保存領域
    public static boolean localPushButtonSetting = true; //true:通知ON(通知必要な可能性あり) false:通知不要(OFF)
    /**
     * Local push notifications are scheduled in onPageStarted only when both settings are true,
     * and onPause cancels all of them when either one is false.
     */
    public static boolean localPushMasterSetting = false;   //true:OPTION-ON または 既にOPTIONした False:初回OPTION表示時

    /**
     * Filled from string resources in onCreate; downloadDireactory is the app data directory plus
     * a separator, so settingFileRead opens the setting file directly under it.
     */
    private String setting_file_name = "";
    private String local_push_message_file_name = "";
    private String downloadDireactory = "";

    /**
     * Replaced by every setLoadingButton call after its pending callbacks are removed, so only the
     * latest three-second overlay timeout can fire.
     */
    private Handler handler;
    /**
     * Built only in onPageFinished, from jsgPfUrl, a help or contact path and appId, and handed to
     * the billing error dialog.
     */
    private String contactUrl;

    /**
     * True while the options panel is open; MenuButton_OnClick sets it, menupopClose clears it,
     * and it is passed to mFooterIf.setFooter so the footer reflects the panel state.
     */
    private boolean isSupportOpen = false;
    /**
     * Passed to AppStartingService on resume and then set to false after every resume that follows
     * the service check, whether or not the service ran.
     */
    public static boolean popupBannerActive = false;

    /**
     * Set by nonActivePage and cleared by activePage; while true the back key does nothing, and
     * the options menu items are hidden unless NotFoundErrorFlag is also set.
     */
    private boolean isDisplayLock = false;

    private ChargeHelper chargeIf;

    private FooterHelper mFooterIf;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VLinkHelper.accessVLinkAPI();

        // Assigned before any view setup, so code reached through getInstance during the rest of
        // onCreate already sees this activity.
        instance = this;

        chargeIf = new ChargeHelper(this);
        mFooterIf = new FooterHelper(this);

        setting_file_name = getString(R.string.setting_file);
        local_push_message_file_name = getString(R.string.local_push_message_file);
        downloadDireactory = getApplicationInfo().dataDir + File.separator;


        // In transfer mode the page is the transfer start request for appId; otherwise it is the
        // stored start URL plus "?" plus the app id parameter name and appId, so a stored URL S
        // becomes S + "?" + param + appId.
        if (transfer) {
            topUrl = jsgPfUrl + getString(R.string.jsg_transfer_start_request_url) + appId;
        } else {
            topUrl = Preference.getStartUrl();
            if (topUrl.equals("") && !transfer) {
                // The dialog does not stop onCreate: with an empty stored URL the top URL becomes
                // only "?" plus the app id parameter and is still loaded.
                new UnknownUrlDialog(this).show();
            }
            topUrl = topUrl + "?" + getString(R.string.jsg_access_param_app_id) + appId;
            // UriWrapper.containsPath decides whether the start URL points at the test site path,
            // and if so ConnectionCheckDialog is shown over the loading page.
            if (UriWrapper.containsPath(topUrl, getString(R.string.joshige_test_url)) &&
                    !transfer) {
                new ConnectionCheckDialog(this).show();
            }
        }

        // The layout must be inflated before findViews and every findViewById call below, or those
        // lookups return null.
        setContentView(R.layout.activity_webview);

        findViews();

        // The client is installed before any load, so even the first page goes through
        // shouldOverrideUrlLoading and the page callbacks.
        webView.setWebViewClient(new CustomWebViewClient());

        menupopbackView = findViewById(R.id.menupopbackView);
        // The overlay and the panel start hidden; their visibility is the state that the touch
        // listener, menupopClose and onPageFinished test.
        menupopbackView.setVisibility(View.GONE);

        menupopupLayout = (RelativeLayout)findViewById(R.id.menupopupLayout);
        menupopupLayout.setVisibility(View.GONE);

        // データベースの場所を指定
        String databasePath = getApplicationContext().getDir("localstorage", MODE_PRIVATE).getPath();
        // LocalStrageを有効にする(Web Storage API)
        webView.getSettings().setDomStorageEnabled(true);
        // データベースの場所を指定
        webView.getSettings().setDatabasePath(databasePath);

        // Fixes text at 100% so the page layout does not change with the system font scale.
        webView.getSettings().setTextZoom(100);

        //OPTION・バックボタンタップ時
        if (menupopbackView.getVisibility() == View.VISIBLE || menupopupLayout.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.VISIBLE);
        }

        //webViewタッチイベント
        webView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motion) {

                //OPTION・バックボタンタップ時
                return (menupopbackView.getVisibility() == View.VISIBLE || menupopupLayout.getVisibility() == View.VISIBLE);
            }
        });

        // 広告フッターのレイアウトを設定
        int adv_height = (int) (displayWidth / SUPPORT_BUTTON_WIDTH * SUPPORT_BUTTON_HEIGHT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, adv_height);
        supportButtonLayout = (LinearLayout)findViewById(R.id.supportBottomLayout);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        supportButtonLayout.setLayoutParams(params);

        // 内部のフッターレイアウトを設定
        int menubar_height = (int) (displayWidth / FOOTER_WIDTH * FOOTER_HEIGHT);
        RelativeLayout.LayoutParams params_menubar = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, menubar_height);
        menuBarLayout = (LinearLayout)findViewById(R.id.menuBarLayout);
        params_menubar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        menuBarLayout.setLayoutParams(params_menubar);

        // 内部のフッター背景を設定
        int menubackground_height = (int) (displayWidth / FOOTER_WIDTH * FOOTER_BACKGROUND_HEIGHT);
        imageMenuBackGround = (ImageView)findViewById(R.id.imageMenuBackGround);
        RelativeLayout.LayoutParams params_menubackground = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, menubackground_height);
        params_menubackground.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageMenuBackGround.setLayoutParams(params_menubackground);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        reloadView = findViewById(R.id.reloadView);
        reloadView.setVisibility(View.GONE);
        // Always consuming touches lets the visible loading overlay block every view beneath it
        // until setLoadingButton's timeout or activeButton hides it.
        reloadView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motion) {
                return true;
            }
        });

        reloadButton = (Button)findViewById(R.id.Button1);
        menuButton = (Button)findViewById(R.id.Button6);
        // When the slide-in ends the web view is hidden, so the panel and the overlay cover the
        // screen without the page drawn behind them.
        inAnimation = AnimationUtils.loadAnimation(this,R.anim.slidein_anim);
        inAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                webView.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        outAnimation = AnimationUtils.loadAnimation(this,R.anim.slideout_anim);
        // menupopClose does not hide the panel itself; this listener sets it to GONE once the
        // slide-out ends.
        outAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                menupopupLayout.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        backviewOutAnimation = AnimationUtils.loadAnimation(this,R.anim.backview_slideout_anim);
        // Likewise this listener hides the back overlay only at the end of its slide-out
        // animation.
        backviewOutAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                menupopbackView.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // 閉じるボタン
        int button_size = (int) (displayWidth/SUPPORT_BUTTON_WIDTH * CLOSE_BUTTON_SIZE);
        closeButton=(ImageButton)findViewById(R.id.closeButton);
        LinearLayout.LayoutParams close_params = new LinearLayout.LayoutParams(
                button_size,
                button_size);
        close_params.gravity = Gravity.END;
        closeButton.setLayoutParams(close_params);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CloseButton_OnClick();
            }
        });

        // いつでも遊べるボタン
        aboutPlayButton = (ImageButton) findViewById(R.id.playButton);
        aboutPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AboutplayButton_OnClick();
            }
        });

        // ローカルプッシュ通知ON
        localPushOnButton = (ImageButton) findViewById(R.id.localPushOnButton);
        localPushOnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LocalPushOnButton_OnClick();
            }
        });

        // ローカルプッシュ通知OFF
        localPushOffButton = (ImageButton) findViewById(R.id.localPushOffButton);
        localPushOffButton.setVisibility(View.GONE);
        localPushOffButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LocalPushOffButton_OnClick();
            }
        });

        // キャッシュ削除ボタン
        clearCacheButton = (ImageButton) findViewById(R.id.clearCacheButton);
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClearCacheButton_OnClick();
            }
        });

        // 保存された設定がOFFの場合はローカルプッシュ通知をOFF表示にする
        if (!Preference.checkLocalPushFlag()) {
            LocalPushOnButton_OnClick();
        }

        // お問い合わせボタン
        contactButton = (Button) findViewById(R.id.contactButton);
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContactButton_OnClick();
            }
        });

        registerNameButton = (Button) findViewById(R.id.registerNameButton);
        registerNameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RegisterNameButton_OnClick();
            }
        });

        // 引き継ぎボタン
        transferButton = (Button) findViewById(R.id.transferButton);
        transferButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TransferButton_OnClick();
            }
        });

        // 対応機種確認ボタン
        deviceavailableButton = (Button) findViewById(R.id.deviceavailableButton);
        deviceavailableButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeviceAvailableButton_OnClick();
            }
        });

        // 利用規約ボタン
        rulesButton = (Button) findViewById(R.id.rulesButton);
        rulesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RulesButton_OnClick();
            }
        });

        // 特定商取引法に基づく表示ボタン
        commercialtransactionButton = (Button) findViewById(R.id.commercialtransactionButton);
        commercialtransactionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommercialTransactionButton_OnClick();
            }
        });

        // プライバシーポリシーボタン
        privacypolicyButton = (Button) findViewById(R.id.privacypolicyButton);
        privacypolicyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrivacyPolicyButton_OnClick();
            }
        });

        // 購入履歴ボタンイベント作成
        purchasehistoryButton = (Button) findViewById(R.id.purchaseHistoryButton);
        purchasehistoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PurchaseHistoryButton_OnClick();
            }
        });

        //ローカルプッシュ通知設定ファイルの内容を読み込む
        settingFileRead(setting_file_name);
        //ローカルプッシュ通知用メッセージファイルの内容を読み込む
        mLocalPushIf.localPushMessageFileRead(local_push_message_file_name);

        // フッタボタン設定
        try {
            // A footer setup failure is swallowed so it cannot abort onCreate.
            mFooterIf.setFooter(FooterType.ETC, isSupportOpen);
        } catch (Exception e) {
        }

        // The user agent must be set before the first load so the start page already receives it.
        webView.getSettings().setUserAgentString(mJoshigeCommonIf.getUserAgent());

        //引数をもつ呼び出し
        Intent intent = getIntent();
        //ACTION_VIEW の場合は、
        if(Intent.ACTION_VIEW.equals(intent.getAction())){
            intent.getData();
        }

        // 広告用設定
        if(getString(R.string.advertisement_flag).equals("0")) {
            AdvHelper advHelper = new AdvHelper();
            advHelper.registerInstall();
        }

        // Stored cookies are written for the top URL before it loads, so the first request can
        // carry them.
        loadCookie(topUrl);

        //JavaScriptの利用を許可する
        webView.getSettings().setJavaScriptEnabled(true);

        //Flashの利用を許可する
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        //キャッシュをクリアする
        webView.clearCache(true);

        // スクロール可能のインジケータ（scrollbar）を表示し、コンテントに被るようにする。
        webView.setVerticalScrollbarOverlay(true);

        //特定機種ではソフトウェアレイヤーで描画する
        if(Build.MODEL.equals("SC-04E")) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else if(Build.MODEL.equals("L-05E")) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // loadUrl also shows the loading overlay and tries to close the panel, which is still
        // hidden here.
        loadUrl(topUrl);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // System bars are hidden again on each resume and, below, on each touch dispatched to the
        // activity.
        hideSystemBars(); /* SystemUI 復帰用 */
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        hideSystemBars(); /* SystemUI 復帰用 */
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResumeAfterJsgServiceCheck() {
        // Runs only after the base class's service check on resume; the popup banner activity is
        // started only when the service completes and stored popup ids are non-empty.
        if (WebviewActivity.startNotify && !transfer) {
            AppStartingService appStartingService = new AppStartingService(this, WebviewActivity.popupBannerActive);
            appStartingService.execute(new ActivityServiceDelegate<Void>() {
                @Override
                public void onCompleted(Void entity) {
                    if (!Preference.getPopupIds().equals("")) {
                        Intent intent = new Intent(WebviewActivity.this, PopupbannerActivity.class);
                        intent.putExtra("activity_name","webview");
                        WebviewActivity.this.startActivity(intent);
                    }
                }
            });
        } else {
            WebviewActivity.startNotify = true;
        }
        WebviewActivity.popupBannerActive = false;

        // 通知をすべてキャンセルする
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted each time the activity resumes after the
        // check.
        notificationManager.cancelAll();

        if (!chargeErrorMessage.equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(), chargeErrorMessage, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            chargeErrorMessage = "";

            // After a charge error the page is unlocked and the buttons re-enabled, and the retry
            // flag is cleared so the next top-page load may retry again.
            activePage();
            activeButton(false);

            incompleteSettlementing = false;

            // Emptying the saved request URL and action and persisting them stops onPageStarted
            // from retrying this charge on the next top or my page load.
            mJoshigeChargeIf.saveRequestUrl("");
            mJoshigeChargeIf.setAction(0);
            mJoshigeChargeIf.saveData();

            mJoshigeChargeIf.saveSiteResultData();
            setResult(Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The back key or the exit menu may already have destroyed the web view, and clearWebView
        // would fail on a null webView.
        if (!isWebViewCleared()) {
            clearWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels every scheduled local push when either the master setting or the button setting
        // is off.
        if (WebviewActivity.localPushMasterSetting == false || WebviewActivity.localPushButtonSetting == false) {
            // ローカルプッシュ通知をすべてキャンセルする
            mLocalPushIf.cancelAllLocalPush();

        }

        Preference.saveLocalPushFlag();

        // Tells the page to stop story auto play; callNativeApi also tries to close the options
        // panel.
        if (!transfer) {
            callNativeApi(getString(R.string.callback_stop_story_auto_play), new JSONObject());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // On every start, if either storage permission is missing and the platform is Jelly Bean
        // or later, AttentionActivity is launched over this one.
        int readExternalStoragePermited = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStoragePermited = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if( readExternalStoragePermited == PackageManager.PERMISSION_GRANTED &&
                writeExternalStoragePermited == PackageManager.PERMISSION_GRANTED) {
            ;
        } else {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                Intent attentionIntent = new Intent(this, AttentionActivity.class);
                startActivity(attentionIntent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //更新ボタンクリック
    public void ReloadButton_OnClick() {
        reload();
    }

    //OPTIONボタンクリック
    public void MenuButton_OnClick() {
        // Toggles the panel: if it is visible it is closed, otherwise the overlay and panel are
        // shown, the footer recommendation is refreshed and both slide in.
        if (menupopupLayout.getVisibility() == View.VISIBLE) {
            menupopClose();

        //OPTIONを開く
        } else {
            menupopbackView.setVisibility(View.VISIBLE);
            menupopupLayout.setVisibility(View.VISIBLE);

            // Set before setRecommend so footer code that reads the panel state sees it as open.
            isSupportOpen = true;

            try {
                mFooterIf.setRecommend();
            } catch (Exception e) {
            }

            //アニメーション実行
            menupopbackView.startAnimation(inAnimation);
            menupopupLayout.startAnimation(inAnimation);
        }
    }

    //閉じるボタンクリック
    private void CloseButton_OnClick() {
        menupopClose();
    }

    //いつでも遊べるボタンクリック
    private void AboutplayButton_OnClick() {
        // In transfer mode this button, the name registration, transfer and purchase history
        // buttons only show EnableButtonDialog; the contact, device, rules, commercial and privacy
        // buttons load their pages in any mode.
        if (transfer) {
            new EnableButtonDialog(WebviewActivity.this).show();
        } else {
            loadUrl(mJoshigeCommonIf.setSiteUrl(getString(R.string.aboutplay_url)));
        }
    }

    //ローカルプッシュ通知ONボタンクリック
    private void LocalPushOnButton_OnClick() {
        localPushOnButton.setVisibility(View.GONE);
        localPushOffButton.setVisibility(View.VISIBLE);
        localPushButtonSetting = false;
    }

    //ローカルプッシュ通知OFFボタンクリック
    private void LocalPushOffButton_OnClick() {
        localPushOffButton.setVisibility(View.GONE);
        localPushOnButton.setVisibility(View.VISIBLE);
        localPushButtonSetting = true;
    }

    //キャッシュ削除ボタンクリック
    private void ClearCacheButton_OnClick() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(INTERNET_CACHE_DELETE_CONTENT);
        // The positive button removes all stored resource info and then shows the completion
        // dialog even if removal threw, in which case only the non-empty exception message is
        // logged.
        alertDialogBuilder.setPositiveButton("削除", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

                try {
                    ResourceInfoIO.removeAll();
                } catch(Exception e) {
                    if (!StringUtils.isEmpty(e.getMessage())) {
                        Log.d("cacheRemoveException", e.getMessage());
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(WebviewActivity.this);
                builder.setTitle(INTERNET_CACHE_DELETE_COMPLETE_TITLE);
                builder.setPositiveButton("OK", null);
                builder.show();
            }
        });
        alertDialogBuilder.setNegativeButton("キャンセル", null);
        alertDialogBuilder.show();
    }

    //お問い合わせクリック
    private void ContactButton_OnClick() {
        loadUrl(mJoshigeCommonIf.setSiteUrl(getString(R.string.support_top)));
    }

    //お客様情報登録クリック
    private void RegisterNameButton_OnClick() {
        if (transfer) {
            new EnableButtonDialog(WebviewActivity.this).show();
        } else {
            // Start data is reloaded first so the sns id appended to the registration URL is the
            // saved one.
            Preference.loadAppStartData(mJoshigeCommonIf);
            loadUrl(siteUrl + getString(R.string.name_register) + mJoshigeCommonIf.getAppSnsId());
        }
    }

    //引き継ぎトップクリック
    private void TransferButton_OnClick() {
        if (transfer) {
            new EnableButtonDialog(WebviewActivity.this).show();
        } else {
            // Each of these pages is jsgPfUrl plus a path from string resources plus appId.
            loadUrl(jsgPfUrl + getString(R.string.jsg_transfer_top_url) + appId);
        }
    }


    //対応機種確認クリック
    private void DeviceAvailableButton_OnClick() {
        loadUrl(jsgPfUrl + getString(R.string.jsg_device_available_url) + appId);
    }

    //利用規約クリック
    private void RulesButton_OnClick() {
        loadUrl(jsgPfUrl + getString(R.string.jsg_rules_url) + appId);
    }

    //特定商取引法クリック
    private void CommercialTransactionButton_OnClick() {
        loadUrl(jsgPfUrl + getString(R.string.jsg_commercial_transaction_url) + appId);
    }

    //プライバシーポリシー
    private void PrivacyPolicyButton_OnClick() {
        loadUrl(jsgPfUrl + getString(R.string.jsg_privacy_policy_url) + appId);
    }

    //購入履歴ボタンクリック
    private void PurchaseHistoryButton_OnClick() {
        if (transfer) {
            new EnableButtonDialog(WebviewActivity.this).show();
        } else {
            loadUrl(mJoshigeCommonIf.setSiteUrl(getString(R.string.purchasehistory_url)));
        }
    }


    /**
     * layoutCompenentをfindViewByIdする
     */
    public void findViews() {

        /* WEBViewの初期設定 */
        webView = (WebView) findViewById(R.id.webView);

        // Sets the initial scale so a 320-wide layout fills the screen: a width of 1080 gives 1080
        // / 320 * 100 = 337.5, cut to 337 percent.
        float dispZoom = displayWidth / 320f * 100;
        webView.getSettings().setSupportZoom(true);
        webView.setInitialScale((int) dispZoom);

    }


    private static final String INTERNET_CACHE_DELETE_COMPLETE_TITLE = "削除完了";
    private static final String INTERNET_CACHE_DELETE_CONTENT = "キャッシュ削除した場合、\n一時的にページの読み込みに\n時間がかかることがございます。";


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed; it does nothing while the page is locked or after a
        // not-found error, or when there is no history outside transfer mode.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!NotFoundErrorFlag && !isDisplayLock) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    menupopClose();
                } else if (transfer) {
                    // With no history in transfer mode it drops all cookies, destroys the web
                    // view, opens NonmemberActivity and finishes, the same as back().
                    CookieManager.getInstance().removeAllCookie();
                    if (!isWebViewCleared()) {
                        clearWebView();
                    }
                    Intent intent = new Intent(WebviewActivity.this, NonmemberActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_RELOAD, Menu.NONE, getString(R.string.reload));
        menu.add(0, MENU_EXIT, Menu.NONE, getString(R.string.app_exit));
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items are hidden only while the page is locked without a not-found error; otherwise
        // both are shown.
        if (isDisplayLock && !NotFoundErrorFlag) {
            menu.findItem(MENU_RELOAD).setVisible(false);
            menu.findItem(MENU_EXIT).setVisible(false);
        } else {
            menu.findItem(MENU_RELOAD).setVisible(true);
            menu.findItem(MENU_EXIT).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_RELOAD:
                // Reload reports the item as handled; exit destroys the web view if still present,
                // finishes the activity and falls through to return false.
                reload();
                return true;
            case MENU_EXIT:
                if (!isWebViewCleared()) {
                    clearWebView();
                }
                finish();
                break;
        }
        return false;
    }

    public void showRestartIncompletePurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("購入したアイテムが反映されていないなどの問題がある場合、中断された購入に対して完了処理を実行します。\nよろしいですか？");
        builder.setPositiveButton("実行する", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The positive button asks chargeIf to restart the interrupted purchase for the
                // current sns id.
                chargeIf.restartChargeActivity(mJoshigeCommonIf.getAppSnsId());
            }
        });
        builder.setNegativeButton("やめる", null);
        builder.show();
    }

    /*--------------------------------------------------------*/
    /* 画面サイズ調整調整                                     */
    /*--------------------------------------------------------*/
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // DisplayHelper always receives true here, and the frame is resized each time the window
        // gains focus.
        boolean isVirtualKeyDisplayed = true;
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DisplayHelper displayHelper = new DisplayHelper(this, isVirtualKeyDisplayed);

            resizeWebview(displayHelper);
        }
    }

    /*--------------------------------------------------------*/
    /* 画面サイズ再計算                                       */
    /*--------------------------------------------------------*/
    private void resizeWebview(DisplayHelper displayHelper) {

        float appScreenWidth = displayHelper.getAppScreenWidth();
        float appScreenHeight = displayHelper.getAppScreenHeight();

        // The web view frame takes the app screen size from DisplayHelper and is centred both ways
        // in its parent.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams((int) appScreenWidth,
                (int) appScreenHeight);

        lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);

        View webviewFrame = findViewById(R.id.webview_layout);
        webviewFrame.setLayoutParams(lParams);

        // Wide viewport with overview mode makes the page lay out at its own viewport width and
        // zoom out to fit the frame.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

    }


    /**
     *
     * WEViewClient
     *
     */
    class CustomWebViewClient extends WebViewClient {
        /**
         * アクセス先のURLを受け取る
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Crashlytics.log(Log.INFO, "shouldOverride", url);

            // Any URL that checkJsgUrl accepts is handled natively and returns true, so the web
            // view never loads it.
            if (WebviewActivity.this.mJoshigeChargeIf.checkJsgUrl(url)) {
                if ( (url.startsWith("http://joshige/chargeRequest?send_data=")) && url.indexOf("?")!= -1 )  {
                    // The payload after the first '=' has '_' turned back into '+', is base64
                    // decoded, and has braces and quotes stripped so get_json_parameter reads flat
                    // text; e.g. {"product_id":"p1"} becomes product_id:p1.
                    String base64Text = url.substring(url.indexOf('=') + 1).replace("_", "+");
                    String jsonText = base64Text;

                    try{
                        byte[] results = Base64.decode(base64Text, Base64.NO_WRAP);
                        jsonText = (new String(results));
                        jsonText = jsonText.replace("{", "");
                        jsonText = jsonText.replace("}", "");
                        jsonText = jsonText.replaceAll("\"", "");
                    } catch (IllegalArgumentException e){

                    } catch (Exception e){
                        throw new RuntimeException(e);
                    }

                    final String productId = WebviewActivity.this.mJoshigeCommonIf.get_json_parameter(jsonText, "product_id");
                    final String chargeInfoId = WebviewActivity.this.mJoshigeCommonIf.get_json_parameter(jsonText, "u_charge_info_id");
                    WebviewActivity.this.mJoshigeLogIf.saveChargeRequestData(productId, chargeInfoId);
                }

                // checkRetryCharge is called for every accepted charge URL, including those
                // without a payload.
                WebviewActivity.this.chargeIf.checkRetryCharge(url, true);
                return true;
            }


            // The link-key prefix is removed and each known parameter is checked on its own, so
            // one URL can launch an app, open a scheme, save an image, open a browser page and
            // play a movie in that order.
            if (url.startsWith(getString(R.string.link_key))) {
                String linkParamStr = url.replace(getString(R.string.link_key), "");

                //アプリ起動パラメータが含まれている場合
                String packageName = WebviewActivity.this.mJoshigeCommonIf.get_link_value(linkParamStr, getString(R.string.app_start_access_key));
                if (!packageName.isEmpty()) {
                    try {
                        // getApplicationInfo throws NameNotFoundException when the package is
                        // absent; otherwise the package's LogoActivity is started in a new task.
                        WebviewActivity.this.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

                        Intent intent = new Intent();
                        intent.setClassName(packageName, packageName + ".LogoActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (PackageManager.NameNotFoundException e) {
                        //インストールされていない場合
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

                //URLスキーム用パラメータが含まれている場合
                String urlScheme = WebviewActivity.this.mJoshigeCommonIf.get_link_value(linkParamStr, getString(R.string.url_scheme_access_key));
                if (!urlScheme.isEmpty()) {
                    // Any failure to open the scheme, such as no app handling it, is swallowed so
                    // the remaining parameters still run.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlScheme));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }

                String imageUrl = WebviewActivity.this.mJoshigeCommonIf.get_link_value(linkParamStr, getString(R.string.save_image_access_key));
                if (!imageUrl.isEmpty()) {
                    SaveImageAsyncTask saveImageAsyncTask = new SaveImageAsyncTask(WebviewActivity.this, imageUrl);
                    saveImageAsyncTask.execute();
                }

                String webUrl = WebviewActivity.this.mJoshigeCommonIf.get_link_value(linkParamStr, getString(R.string.web_access_key));
                if (!webUrl.isEmpty()) {
                    // The web parameter opens in an outside viewer chosen by the system, not in
                    // this web view.
                    Uri uri = Uri.parse(webUrl);
                    Intent settingsIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(settingsIntent);
                }

                String flag = WebviewActivity.this.mJoshigeCommonIf.get_link_value(linkParamStr, getString(R.string.play_movie));
                if (!flag.isEmpty()) {
                    PlayMovieManager playMovieManager = new PlayMovieManager(WebviewActivity.this, false);
                    playMovieManager.playMovie(true);
                }
                return true;
            }

            // URLs with the app-control scheme are run by WebServiceController; if building it
            // fails, PARAM_ERROR has already been sent to the page, and returning true here keeps
            // the web view from loading the URL.
            Uri uri = Uri.parse(url);
            try {
                WebServiceController controller = WebviewActivity.this.createWebServiceController(uri);
                if (controller != null) {

                    controller.run();
                    return true;
                }
            } catch (Exception e) {
                return true;
            }

            // Handles the transfer response: status "0" adopts the returned sns id and callback,
            // any other status shows ConfirmationErrorDialog pointing at the top URL.
            if (url.startsWith(getString(R.string.jsg_transfer_start_response_url))) {
                String paramStr = url.replace(getString(R.string.jsg_transfer_start_response_url), "");
                String status = WebviewActivity.this.mJoshigeCommonIf.get_parameter(paramStr, "status");
                String callBack = WebviewActivity.this.mJoshigeCommonIf.get_parameter(paramStr, "call_back");
                String sns_id = WebviewActivity.this.mJoshigeCommonIf.get_parameter(paramStr, "sns_id");

                if (status.equals("0")) {
                    // The new sns id is saved with an empty start time and persisted before VLink
                    // is called again and the user agent is rebuilt.
                    mJoshigeCommonIf.setAppSnsId(sns_id);
                    mJoshigeCommonIf.setAppStartTime("");
                    Preference.saveAppStartData(mJoshigeCommonIf);
                    VLinkHelper.accessVLinkAPI();

                    try {
                        // If decoding fails, the still-encoded callback is saved as it is.
                        callBack = URLDecoder.decode(callBack, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    Preference.saveCallbackUrl(callBack);
                    Preference.saveWebviewCookie(callBack);
                    webView.getSettings().setUserAgentString(mJoshigeCommonIf.getUserAgent());

                    // The session check for the transfer runs in the background with an empty
                    // completion callback.
                    new CheckSessionTask(CALL_KIND_TRANSFER).execute(new TaskDelegate<Void>(){
                        public void onCompleted(Void result) {
                        }
                    });

                    new ConfirmationCompleteDialog(WebviewActivity.this) {
                        @Override
                        protected void onClickPositiveButton() {
                            // Confirming leaves transfer mode first, so later button clicks and
                            // resumes take the normal paths, then loads loadUrl.
                            BaseActivity.transfer = false;
                            WebviewActivity.this.loadUrl(loadUrl);
                        }
                    }.show();
                } else {
                    BaseAlertDialogs dialog = new ConfirmationErrorDialog(WebviewActivity.this);
                    dialog.setLoadUrl(topUrl);
                    dialog.show();
                }

                return true;
            }

            if (WebviewActivity.this.mMailIf.checkMailUrl(url)) {
                WebviewActivity.this.mMailIf.startMail(url);
                return true;
            }

            // Returning false lets the web view load every URL not handled above.
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * ページが開始された時だけ呼び出される。
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Crashlytics.log(Log.INFO, "onPageStarted", url);

            // If the in-memory sns id is empty it is reloaded from preferences before the service
            // check uses it.
            if (StringUtils.isEmpty(WebviewActivity.this.mJoshigeCommonIf.getAppSnsId())) {
                Preference.loadAppStartData(WebviewActivity.this.mJoshigeCommonIf);
            }

            // The service check runs on every page start with an empty completion callback.
            App.getInstance().getJsgServiceCheck().serviceCheck(
                    WebviewActivity.this,
                    WebviewActivity.this.mJoshigeCommonIf.getUA(),
                    WebviewActivity.this.mJoshigeCommonIf.getAppSnsId(),
                    new JsgServiceCheck.CompleteCheckInterface() {
                        @Override
                        public void onCompleteCheck() {
                        }
                    });

            WebviewActivity.this.loadCookie(url);

            // Outside transfer mode, landing on the transfer start request makes the view go
            // forward again and skips the rest of page-start handling.
            if (checkExceptionalTransition(url)) {
                return;
            }

            //エラーフラグのチェック
            if (ErrorFlag) {
                webView.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.VISIBLE);
            }

            // Shows the loading overlay; onPageFinished or the three-second timeout hides it
            // again.
            setLoadingButton();

            // Advertising events, page-start measuring and local push scheduling happen only for
            // URLs on siteUrl.
            if (UriWrapper.containsPath(url, WebviewActivity.this.siteUrl)) {

                // 広告用設定
                if(getString(R.string.advertisement_flag).equals("0")) {
                    AdvHelper advHelper = new AdvHelper();
                    advHelper.registerUserEvent(url);
                }

                // 画面遷移を計測
                new PageStartService().execute();

                //JOSHIGEサイトの遷移の場合だけローカルプッシュ通知設定
                if (WebviewActivity.localPushButtonSetting == true && WebviewActivity.localPushMasterSetting == true) {
                    //ローカルプッシュ通知設定
                    WebviewActivity.this.mLocalPushIf.setLocalPush(url);
                }
            }

            // A charge retry starts on the top URL only when none is running, and on the my page
            // URL every time, provided a saved request URL exists; the flag is then set so later
            // top loads skip it.
            if ((!incompleteSettlementing && UriWrapper.containsPath(url, WebviewActivity.this.topUrl))
                    || UriWrapper.containsPath(url, WebviewActivity.this.siteUrl + getString(R.string.mypage_url))) {
                String requetUrl = WebviewActivity.this.mJoshigeChargeIf.loadRequestUrl();

                if (!requetUrl.equals("")) {
                    incompleteSettlementing = true;
                    WebviewActivity.this.chargeIf.checkRetryCharge(WebviewActivity.this.mJoshigeChargeIf.loadRequestUrl(), false);
                }
            }

            // The problem report is sent only when no charge retry is running and the app is not
            // in transfer mode.
            if(!incompleteSettlementing && !transfer) {

                // 不具合報告
                WebviewActivity.this.mJoshigeLogIf.ProblemReport();

            }

        }
        /**
         * ページがロード終了した時だけ呼び出される。
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Crashlytics.log(Log.INFO, "OnPageFinished", url);

            // Each finished page is scrolled to its top-left corner.
            WebviewActivity.this.webView.scrollTo(0, 0);

            // 課金実行後にリダイレクトされたurlを判定
            WebviewActivity.this.mJoshigeChargeIf.loadSiteResultData();

            final String siteCallback = WebviewActivity.this.mJoshigeChargeIf.getSiteCallBackUrl();

            // The footer type is taken from the finished URL before activeButton, which picks the
            // footer setup by that type.
            FooterType.setFooterType(url);

            activePage();
            activeButton(true);

            // The maintenance page stays unlocked but disables the reload button and footer while
            // keeping the menu button usable.
            if (UriWrapper.containsPath(url, WebviewActivity.this.jsgPfUrl + getString(R.string.maintenance_url))) {
                 // メンテナンス画面
                activePage();
                nonActiveButton(true);

            } else if ((!siteCallback.equals("") && UriWrapper.containsPath(url, siteCallback))
                    || UriWrapper.containsPath(url, "http://joshige/charge/chargeResponseError")) {
                // siteCallBackUrlのレスポンスをうけとると、画面を有効化する
                activePage();
                activeButton(false);

                if (chargeErrorReponseCode == 0 || chargeErrorReponseCode == 1) {
                    // ダイアログは表示しない
                } else if (chargeErrorReponseCode == 7) {
                    // 支払い方法エラー
                    contactUrl = jsgPfUrl +
                            getString(R.string.jsg_billing_help_url) + appId;

                    BaseAlertDialogs dialog = new BillingErrorDialog(WebviewActivity.this);
                    dialog.setLoadUrl(contactUrl);
                    dialog.show();
                    chargeErrorReponseCode = 0;

                } else {
                    contactUrl = jsgPfUrl +
                            getString(R.string.jsg_contact_url) + appId;

                    BaseAlertDialogs dialog = new BillingErrorDialog(WebviewActivity.this);
                    dialog.setLoadUrl(contactUrl);
                    dialog.show();
                    chargeErrorReponseCode = 0;
                }
            }

            //エラーフラグのチェック
            if (ErrorFlag) {
                // The web view stays hidden after a connection error or while the options panel or
                // overlay is showing.
                webView.setVisibility(View.GONE);

            } else if (menupopbackView.getVisibility() == View.VISIBLE || menupopupLayout.getVisibility() == View.VISIBLE) {
                webView.setVisibility(View.GONE);

            } else {
                webView.setVisibility(View.VISIBLE);
            }

            if (NotFoundErrorFlag) {
                menupopbackView.setVisibility(View.GONE);
                // After a not-found error the overlay is hidden again and its half-transparent
                // grey restored for the next time it is used as a lock.
                menupopbackView.setBackgroundColor(Color.argb(127, 128, 128, 128));
                NotFoundErrorFlag = false;
            }

        }

        /**
         * エラーを受け取った時に呼び出される
         */
        public void onReceivedError(WebView view, int errorCode, String errorInfo, String failingUrl) {
            // Overrides the four-argument WebViewClient error callback and logs the code, text and
            // failing URL before deciding how to react.
            Crashlytics.log(Log.ERROR, "errorCode", String.valueOf(errorCode));
            Crashlytics.log(Log.ERROR, "errorInfo", errorInfo);
            Crashlytics.log(Log.ERROR, "failingUrl", failingUrl);
            // 各エラー種別でのフラグ判定
            switch (errorCode) {
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_CONNECT:
                    // Connection errors set ErrorFlag, which keeps the web view hidden, and show
                    // the connection error dialog.
                    ErrorFlag = true;
                    new WebviewConnectionErrorDialog(WebviewActivity.this).show();
                    break;
                case WebViewClient.ERROR_UNKNOWN:
                case WebViewClient.ERROR_REDIRECT_LOOP:
                    //NotFoundエラー扱い
                    menupopbackView.setBackgroundColor(Color.argb(0, 128, 128, 128));
                    menupopbackView.setVisibility(View.VISIBLE);
                    NotFoundErrorFlag = true;

                    if (WebviewActivity.this.webView.canGoBack()) {
                        WebviewActivity.this.webView.goBack();
                    } else {
                        //TOPページに遷移する
                        WebviewActivity.this.topUrl = Preference.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + appId;
                        loadUrl(topUrl);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Returns true only outside transfer mode when the URL contains the transfer start request
         * path for this appId.
         */
        private boolean checkExceptionalTransition(String url) {
            if (!transfer && UriWrapper.containsPath(url, jsgPfUrl + getString(R.string.jsg_transfer_start_request_url) + appId)) {
                webView.goForward();
                return true;
            }

            return false;
        }
    }

    /**
     * 端末のネットワーク状態を確認する
     */
    public boolean IsNetwork() {
        // 端末にインストールされているConnectivity Manager オブジェクトを取得
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // A device without a mobile or Wi-Fi radio has no info for that type.
        android.net.NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        android.net.NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo means the device lacks that radio, so its state stays null and is
        // treated as not connected; wifi is checked before mobile.
        android.net.NetworkInfo.State mobileState = mobileInfo == null ? null : mobileInfo.getState();
        android.net.NetworkInfo.State wifiState = wifiInfo == null ? null : wifiInfo.getState();

        if (wifiState == android.net.NetworkInfo.State.CONNECTED) {
            return true;
        } else if (mobileState == android.net.NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    /* 他画面から戻った時に呼び出される */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1, 2 and 4 restart the charge flow whatever resultCode is; other codes are
        // ignored.
        if (1 == requestCode || 2 == requestCode) {
            // 支払い方法登録・編集画面からの呼び出しの場合 (2: 再接続)
            chargeIf.startJsgChargeFlow();
        } else if (4 == requestCode) {
            // 購入実行画面からの呼び出しの場合
            chargeIf.startJsgChargeFlow();
        }
    }

    /**
     * Cookies are restored only when the web view has none for the URL; the saved string is split
     * on "; " and each part set with a trailing "; ", so "a=1; b=2" becomes "a=1; " and "b=2; ".
     */
    private void loadCookie(String url){
        // クッキー情報の同期
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        String cookie = CookieManager.getInstance().getCookie(url);

        if (cookie == null || cookie.equals("")) {
            String loadCookie = Preference.getLoadCookie();

            if (loadCookie.length() != 0) {
                String[] cookies = loadCookie.split("; ", 0);
                for (int i = 0; i < cookies.length; i++) {
                    CookieManager.getInstance().setCookie(url, cookies[i]+"; ");
                    CookieSyncManager.getInstance().sync();
                }
            }
        }
    }

    private void menupopClose() {
        // Does nothing unless the overlay or the panel is visible; otherwise it rebuilds the
        // footer, re-enables the menu button and shows the web view while both slide out.
        if (menupopbackView.getVisibility() == View.VISIBLE || menupopupLayout.getVisibility() == View.VISIBLE) {
            isSupportOpen = false;

            try {
                // A failure rebuilding the footer is swallowed so the panel still closes.
                createFooterButton();
            } catch (Exception e) {

            }

            menuButton.setEnabled(true);
            webView.setVisibility(View.VISIBLE);

            //アニメーション実行
            menupopbackView.startAnimation(backviewOutAnimation);
            menupopupLayout.startAnimation(outAnimation);
        }
    }

    /**
     * 内部ファイルから、各アプリ毎に変化するローカルプッシュ通知の通知設定を読み込む
     */
    private void settingFileRead(String fileName) {
        // If the file is missing or unreadable the notice stays empty; when several lines carry
        // the prefix, the last one wins.
        String noticeMes = "";

        try {
            FileInputStream fis = new FileInputStream(new File(downloadDireactory, fileName));
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String strLine = br.readLine();

            while (strLine != null) {
                if (strLine.startsWith(getString(R.string.local_push))) {
                    noticeMes = strLine.replace(getString(R.string.local_push), "");
                }

                strLine = br.readLine();
            }

            // Close the input stream
            br.close();
        } catch (Exception e) {

        }

        mLocalPushIf.setLocalPushNotice(noticeMes);
    }

    @Override
    public void loadUrl(String url) {
        // A null or empty URL is ignored entirely, with no overlay and no panel close.
        if (url == null || url.length() == 0) {
            return;
        }

        webView.loadUrl(url);
        // The overlay appears right away; onPageStarted calls setLoadingButton again when the page
        // actually starts.
        setLoadingButton();
        menupopClose();
    }

    @Override
    public void reload() {
        // Unlike loadUrl this does not show the overlay directly; onPageStarted shows it when the
        // reload begins.
        webView.reload();
        menupopClose();
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        webView.postUrl(url, postData);
    }

    @Override
    public void clearWebView() {
        // The view is stopped and detached from both clients before destroy, and the field is set
        // to null so isWebViewCleared reports it and callers can avoid a second call.
        webView.clearCache(true);
        webView.clearHistory();
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    @Override
    public boolean isWebViewCleared() {
        return webView  == null;
    }

    @Override
    public void callNativeApi(String callbackName, JSONObject data) {
        // Sends the callback and its JSON data to the page through WebDTO, then tries to close the
        // options panel.
        new WebDTO(callbackName, data).call(webView);
        menupopClose();
    }

    @Override
    public void activePage() {
        // Unlocking hides the overlay that blocks touches and lets the back key and menu work
        // again.
        isDisplayLock = false;
        menupopbackView.setVisibility(View.GONE);
    }

    @Override
    public void nonActivePage() {
        // Locking shows the overlay, which the touch listener uses to swallow page touches.
        isDisplayLock = true;
        menupopbackView.setVisibility(View.VISIBLE);
    }

    @Override
    public void activeButton(boolean isActiveProgress) {
        menuButton.setEnabled(true);
        reloadButton.setEnabled(true);

        // Only the TRANSFER and JSG footer types change the footer here, and footer exceptions are
        // swallowed so the buttons and overlay are still reset.
        try {
            // フッタボタン設定
            if(FooterType.getFooterType() == FooterType.TRANSFER) {
                mFooterIf.setFooter(FooterType.getFooterType(), isSupportOpen);
            } else if (FooterType.getFooterType() == FooterType.JSG) {
                mFooterIf.setRecommend();
            }
        } catch (Exception e) {
        }

        progressBar.setVisibility(View.GONE);
        reloadView.setVisibility(View.GONE);
    }

    @Override
    public void nonActiveButton(boolean isRequiredMenu) {

        // The menu button stays enabled only when isRequiredMenu is true; reload and every footer
        // button are disabled either way.
        if (isRequiredMenu) {
            menuButton.setEnabled(true);
        } else {
            menuButton.setEnabled(false);
        }
        reloadButton.setEnabled(false);

        try {
            // フッタボタン設定
            mFooterIf.setAllbuttonEnable(false);
        } catch (Exception e) {
        }

        progressBar.setVisibility(View.GONE);
        reloadView.setVisibility(View.GONE);
    }

    @Override
    public void setLoadingButton() {
        progressBar.setVisibility(View.VISIBLE);
        reloadView.setVisibility(View.VISIBLE);
        // Pending timeouts from earlier loads are removed so an old callback cannot hide the
        // overlay of a newer load early.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 3000 ms the overlay and progress bar are hidden only if both are still
                // visible, so a page that never finishes cannot block input for longer.
                if (progressBar.getVisibility() == View.VISIBLE && reloadView.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                    reloadView.setVisibility(View.GONE);
                }
            }
        }, 3000);
    }

    @Override
    public boolean isButtonEnable(Button button) {
        // Reports the button's current enabled state.
        return button.isEnabled();
    }

    @Override
    public void back() {
        // Does what the back key does, but without the lock and not-found checks.
        if (webView.canGoBack()) {
            webView.goBack();
            menupopClose();
        } else if (transfer) {
            CookieManager.getInstance().removeAllCookie();
            if (!isWebViewCleared()) {
                clearWebView();
            }
            Intent intent = new Intent(this, NonmemberActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private WebServiceController createWebServiceController(Uri uri) throws Exception {
        // Returns null for any scheme but the app-control scheme, so the caller falls through to
        // the next URL check.
        if (!uri.getScheme().equals(getString(R.string.app_controll))) {
            return null;
        }

        try {
            return new WebServiceController(webView, uri);
        } catch (Exception e) {
            // The page is told about the parameter error before the exception is rethrown to the
            // caller, which then swallows the URL.
            WebDTO.sendError(webView, WebApiStatus.PARAM_ERROR);
            throw e;
        }
    }


    public static WebviewActivity getInstance(){
        // May be null before any instance has been created.
        return instance;
    }

    public void setFooterParams(ArrayList<String> params) {
        if (params == null) {
            return;
        }

        // A null list or one whose size is not 6 is ignored and the previous params are kept.
        if (params.size() != 6) {
            return;
        }

        // The list is stored as given and read later by createFooterButton when the panel closes.
        footerParams = params;
    }

    private void createFooterButton() throws Exception {
        if (footerParams == null) {
            return;
        }

        // createFooterButton repeats the size check, so footer buttons are built only from a
        // six-entry list.
        if (footerParams.size() != 6) {
            return;
        }

        FooterButtonFactory footerButtonFactory = new FooterButtonFactory(this);

        // Exceptions from building the buttons or the recommendation are printed and swallowed.
        try {
            footerButtonFactory.createFooterForParams(footerParams);
            if (FooterType.getFooterType() == FooterType.JSG) {
                mFooterIf.setRecommend();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
