/*
 * Shows the attention screen while AttentionService fetches the latest version code and update
 * type in the background. Touches are ignored until that reply sets isTaskFinish. A touch-down
 * then either shows an update dialog, when the installed version is older and "later" wasn't
 * tapped, or starts a fade-out. When the fade ends, the next screen is chosen: the intro movie on
 * first login, otherwise the popup banner or webview activity. This activity finishes in every
 * case.
 */
package com.renralia.joshige.mirror;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.delegate.ActivityServiceDelegate;
import com.renralia.joshige.mirror.dialog.alert.ForceUpdateDialog;
import com.renralia.joshige.mirror.dialog.alert.OptionUpdateDialog;
import com.renralia.joshige.mirror.movie.PlayMovieManager;
import com.renralia.joshige.mirror.service.AttentionService;
import com.renralia.joshige.mirror.util.DisplayHelper;
import com.renralia.joshige.mirror.util.Preference;

import java.util.HashMap;

public class AttentionActivity extends BaseActivity {
	/**
	 * Stays -1 until the service replies; a reply of 0 never triggers an update prompt, because
	 * onTouchEvent excludes 0.
	 */
	private int latestAppVersionCode = -1;
	/**
	 * Stays 0 if the package lookup fails, so any positive latest version then counts as newer.
	 */
	private int versionCode = 0;
	private AlphaAnimation anim_off = new AlphaAnimation(1.0f,0.f);
	/**
	 * Guards startAnimation so that repeated touches start the fade only once.
	 */
	Boolean touch = false;
	private RelativeLayout image;
	/**
	 * Set only in the service callback; until then onTouchEvent does nothing.
	 */
	private boolean isTaskFinish = false;
	/**
	 * Compared with the update_* integer resources in showUpdateAlert; a value matching none of
	 * them leads straight to the fade.
	 */
	private int updateAlertType = 1;
	/**
	 * Set by the optional dialog's negative button so the next touch skips the prompt; onPause
	 * resets it only when advertisement_flag is "0".
	 */
	private boolean isLaterTap = false;

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention);
        BgmPlayer.getInstance().stopPlay();
        image = (RelativeLayout) findViewById(R.id.attention);

        //Version Code を取る
        PackageManager pm = this.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        new AttentionService().execute(new ActivityServiceDelegate<HashMap<String, Integer>>() {
            @Override
            public void onCompleted(HashMap<String, Integer> responseData) {
                latestAppVersionCode = responseData.get("version").intValue();
                updateAlertType = responseData.get("updateType").intValue();
                // Set after both values are stored, because onTouchEvent reads them only once this
                // flag is true.
                isTaskFinish = true;
            }
        });

	     anim_off.setAnimationListener(new Animation.AnimationListener() {
	            public void onAnimationEnd(Animation animation) {
	                // On first login the movie plays and this activity finishes without opening
	                // the popup or webview screen.
	                if (Preference.checkFirstLogin()) {
	                    PlayMovieManager mPlayMovieManager = new PlayMovieManager(AttentionActivity.this , true);
	                    mPlayMovieManager.playMovie(false);
	                    finish();
	                    return;
	                }
                    // Non-empty popup ids route to PopupbannerActivity, otherwise to
                    // WebviewActivity; both receive activity_name "attention".
                    if (!Preference.getPopupIds().equals("")) {
                        Intent intent = new Intent(AttentionActivity.this, PopupbannerActivity.class);
                        intent.putExtra("activity_name", "attention");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(AttentionActivity.this, WebviewActivity.class);
                        intent.putExtra("activity_name", "attention");
                        startActivity(intent);
                    }
	                finish();
	            }
	            public void onAnimationRepeat(Animation animation) {}
	            public void onAnimationStart(Animation animation) {}
        });
    }

	@Override
	public void onPause() {
		super.onPause();
		if (getString(R.string.advertisement_flag).equals("0")) {
			//「後で」タップのフラグをfalseに戻す
			isLaterTap = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && isTaskFinish) {
			// Example: installed 50, latest 51, later not tapped → update dialog; after "later" is
			// tapped, the next touch goes to startAnimation.
			if (versionCode < latestAppVersionCode && !isLaterTap && latestAppVersionCode != 0) {
				showUpdateAlert();
			} else {
				startAnimation();
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideSystemBars();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    // Reapplied on every touch because the non-sticky immersive flags are cleared once the
	    // user brings the bars back.
	    hideSystemBars();
	    return super.dispatchTouchEvent(event);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Refits the image each time the window regains focus, using the app screen size from
		// DisplayHelper.
		if (hasFocus) {
			// リサイズ
			resizeAttentionview(new DisplayHelper(AttentionActivity.this, false));
		}
	}

	private void resizeAttentionview(DisplayHelper displayHelper) {
		// Width and height are truncated to int from DisplayHelper's float sizes.
		RelativeLayout.LayoutParams attentionviewLayoutParams = new RelativeLayout.LayoutParams(
			(int) displayHelper.getAppScreenWidth(),
			(int) displayHelper.getAppScreenHeight()
		);

		// 画面サイズに固定して中央に配置
		attentionviewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.menuBarLayout);
		attentionviewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, R.id.menuBarLayout);

		ImageView attentionImage = (ImageView) findViewById(R.id.attentionImage);
		attentionImage.setLayoutParams(attentionviewLayoutParams);
	}

	//アニメーションさせる
	private void startAnimation () {
		if (!touch) {
			touch = true;
			// The fade waits 1000 ms and then runs for 1000 ms; the fill settings keep the image
			// transparent after it ends, until the listener finishes the activity.
			anim_off.setStartOffset(1*1000);
            anim_off.setDuration(1*1000);
            anim_off.setFillAfter(true);
            anim_off.setFillEnabled(true);
            image.startAnimation(anim_off);
		}
	}

	public void showUpdateAlert() {
		// Force types show ForceUpdateDialog, and this path starts no fade.
		if (updateAlertType == getResources().getInteger(R.integer.update_all_force) || updateAlertType == getResources().getInteger(R.integer.update_andro_force)) {
			ForceUpdateDialog forceUpdateDialog = new ForceUpdateDialog(AttentionActivity.this);
			forceUpdateDialog.show();
		} else if (updateAlertType == getResources().getInteger(R.integer.update_all_later) || updateAlertType == getResources().getInteger(R.integer.update_andro_later)) {
			// Later types show OptionUpdateDialog; its negative button sets isLaterTap, so the
			// next touch proceeds to the fade.
			OptionUpdateDialog optionUpdateDialog = new OptionUpdateDialog(AttentionActivity.this) {
				@Override
				protected void onClickNegativeButton() {
					isLaterTap = true;
				};
			};
			optionUpdateDialog.show();
		} else {
			//アップデート対象でないので普通にMirrorに行く
			startAnimation();
		}
	}


}
