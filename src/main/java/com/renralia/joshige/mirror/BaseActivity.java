/*
 * Base for the app's screens. onCreate registers the activity with App, chooses test or production
 * URLs and app id by debug_flag, builds the helper objects subclasses use, records the display
 * size and sets the notification channel. The static isMyActivity, shared by all subclasses, is
 * set in onCreate and onResume and cleared at the end of onPause. Audio is paused and
 * ResourceInfoIO cleared only when the flag is false. Switching between these activities therefore
 * keeps BGM playing, while leaving the app pauses it.
 */
package com.renralia.joshige.mirror;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.bgm.SePlayer;
import com.renralia.joshige.mirror.bgm.VoicePlayer;
import com.renralia.joshige.mirror.download.resource.io.ResourceInfoIO;
import com.renralia.joshige.mirror.notification.NotificationSettings;
import com.renralia.joshige.mirror.util.JsgChargeHelper;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.JsgLogHelper;
import com.renralia.joshige.mirror.util.LocalPushHelper;
import com.renralia.joshige.mirror.util.MailHelper;

public class BaseActivity extends Activity {
    protected static final String CALL_KIND_APP_START = "0";
    protected static final String CALL_KIND_TRANSFER  = "1";
    protected static final int CLOSE_BUTTON_SIZE = 70;
    protected static final int FOOTER_BACKGROUND_HEIGHT = 105;
    protected static final int FOOTER_HEIGHT = 90;
    protected static final int FOOTER_WIDTH = 480;
    protected static final int SUPPORT_BUTTON_WIDTH = 550;
    protected static final int SUPPORT_BUTTON_HEIGHT = 480;
    /**
     * Static, so one activity's onPause and another's onResume write the same flag.
     */
    private static boolean isMyActivity = true;
    protected static boolean transfer = false;
    protected String siteUrl;
    protected String topUrl;
    protected String jsgPfUrl;
    protected String appId;
    protected float displayWidth;
    protected float displayHeight;
    protected MailHelper mMailIf;
    protected LocalPushHelper mLocalPushIf;
    protected JsgCommonHelper mJoshigeCommonIf;
    protected JsgChargeHelper mJoshigeChargeIf;
    protected JsgLogHelper mJoshigeLogIf;

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks an activity of this app as in front before the previous one's onStop runs.
        isMyActivity = true;
        App.setActivity(this);
        // Web, ランキング 用URLセット
        siteUrl    = getString(getString(R.string.debug_flag).equals("1") ? R.string.site_test_url : R.string.site_url);
        jsgPfUrl   = getString(getString(R.string.debug_flag).equals("1") ? R.string.joshige_test_url : R.string.joshige_url);
        appId      = getString(getString(R.string.debug_flag).equals("1") ? R.string.test_app_id : R.string.app_id);
        // judge_com用インタフェース作成
		mJoshigeCommonIf = new JsgCommonHelper(BaseActivity.this);
		// The charge and log helpers receive the same app id, chosen by debug_flag, plus the
		// advertisement flag and type resources.
		mJoshigeChargeIf = new JsgChargeHelper(BaseActivity.this, appId, getString(R.string.advertisement_flag), getString(R.string.advertisement_type));
		mJoshigeLogIf    = new JsgLogHelper(BaseActivity.this, jsgPfUrl, appId, getString(R.string.advertisement_flag), getString(R.string.advertisement_type));
		mMailIf          = new MailHelper(BaseActivity.this);
		mLocalPushIf     = new LocalPushHelper(BaseActivity.this);

		//Displayのサイズを取得
        Display display = getWindowManager().getDefaultDisplay();
        // Full display size in pixels, read once at creation.
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        NotificationSettings notificationSettings = new NotificationSettings();
        notificationSettings.setChannel(BaseActivity.this);
		}

	@Override
	protected void onResume() {
		super.onResume();
		isMyActivity = true;
        // 一時停止していたBGM/ボイスを再開させる
    	BgmPlayer.getInstance().resume();
        VoicePlayer.getInstance().resume();

        // Matches App, which initializes Adjust only when this flag is "0".
        if (getString(R.string.advertisement_flag).equals("0")) {
            Adjust.onResume();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops every player only when no activity of this app has marked itself as in front.
		if (!isMe()) {
			// BGM/SE/ボイスを停止させる
			BgmPlayer.getInstance().stopPlay();
	        SePlayer.getInstance().stopPlay();
	        VoicePlayer.getInstance().stopPlay();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Checked before the flag is cleared below, so a normal pause leaves audio running.
		if (!isMe()) {
			// BGM/ボイスを一時停止させる
	    	BgmPlayer.getInstance().pause();
	        SePlayer.getInstance().stopPlay();
	        VoicePlayer.getInstance().pause();
	        // ResourceInfoIOのremoveを呼ぶ
	        ResourceInfoIO.remove();
		}

		if (getString(R.string.advertisement_flag).equals("0")) {
			//Adjustに一時停止を通知
			Adjust.onPause();
		}

		// Cleared last. If another activity of this app resumes, it sets the flag true before this
		// one's onStop runs. Example: A→B keeps BGM playing, while Home→A.onStop sees false and
		// pauses it.
		isMyActivity = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
		if (!isMe()) {
            // BGM/ボイスを一時停止させる
            BgmPlayer.getInstance().pause();
            SePlayer.getInstance().stopPlay();
            VoicePlayer.getInstance().pause();
            // ResourceInfoIOのremoveを呼ぶ
            ResourceInfoIO.remove();
        }
    }

    /**
     * 自分のActivityか判断
     * @return boolean
     */
    public static boolean isMe() {
		return isMyActivity;
	}

    /**
     * 引き継ぎかの判定
     * @return
     */
    public static boolean checkTransfer() {
    	return transfer;
    }

    /**
     * ソフトウェアキーバーを非表示
     */
	protected void hideSystemBars() {
	    // The immersive flag exists only from KitKat, so older versions keep their system bars.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
	    }
	    // is from KitKat.
	    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

}
