/*
 * Splash screen that stops the background music and checks storage permissions. Once both
 * permissions are granted, it saves the unique device id and runs the logo sequence; otherwise it
 * asks for the permissions through PermissionManager and waits for the answer in
 * onRequestPermissionsResult. The sequence waits for LogoService to complete, fades the logo out,
 * then opens AttentionActivity and finishes. System bars are hidden again on resume and on every
 * touch.
 */
package com.renralia.joshige.mirror;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.delegate.ActivityServiceDelegate;
import com.renralia.joshige.mirror.service.LogoService;
import com.renralia.joshige.mirror.util.PermissionManager;

public class LogoActivity extends BaseActivity {
    /**
     * Stays null until LogoAnimation runs, which is why onDestroy checks it before clearing the
     * service's dialogs.
     */
    private LogoService logoService;
    private RelativeLayout image;

	@Override
    protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_logo);

        // 音とめる
        BgmPlayer.getInstance().stopPlay();

		image = (RelativeLayout)findViewById(R.id.logoView);
        //権限拒否系の処理
        if(isPermitted()) {
            //ユニークデバイスID保存
            VLinkHelper.accessGetUniqueID();

            LogoAnimation();
        } else{
            // The user's answer arrives in onRequestPermissionsResult, which either continues the
            // sequence or shows the result dialog.
            PermissionManager.showDialogToRequestPermission(this);
        }
	}

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // An interrupted request gives empty results, which grant nothing.
        if ((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                || (grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
            PermissionManager.showDialogToRequestPermissionResult(this, requestCode, grantResults);

        } else {
            //ユニークデバイスID保存
            VLinkHelper.accessGetUniqueID();

            LogoAnimation();
        }
    }

    /**
     * The fade starts only from onCompleted, so the logo stays fully visible until LogoService
     * reports completion.
     */
    private void LogoAnimation(){
        logoService = new LogoService(this);
        logoService.execute(new ActivityServiceDelegate<Void>() {
            @Override
            public void onCompleted(Void val) {
                AlphaAnimation anime = new AlphaAnimation(1.0f,0.0f);
                anime.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //次のアクティビティ起動
                        Intent intent = new Intent(LogoActivity.this, AttentionActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                // A 1000 ms delay and a 2000 ms fade put the next screen about 3 seconds after
                // completion; fill-after keeps the logo invisible until then.
                anime.setStartOffset(1000);
                anime.setDuration(2000);
                anime.setFillAfter(true);
                anime.setFillEnabled(true);
                image.startAnimation(anime);
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
		if (logoService != null) {
			logoService.clearDialog();
			logoService.clearDownloadDialog();
		}
    }

    private boolean isPermitted() {
        // Below API 16 the check returns true without asking; from 16 on, both read and write
        // storage must be granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        } else {
            // Already has both read and write
            return  ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Bars are hidden on resume and again on every touch, since a touch can bring them back.
		hideSystemBars();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		hideSystemBars();
		return super.dispatchTouchEvent(ev);
	}
}
