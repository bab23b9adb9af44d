/*
 * Plays the video whose URI string comes from the movie_path intent extra, on a translucent window
 * with a black background. Intent flags add a media controller, a loading dialog, and a choice of
 * next screen. When playback completes, it either opens NonmemberActivity or simply finishes. The
 * background music is paused while the screen is shown.
 */
package com.renralia.joshige.mirror;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.dialog.progress.LoadingProgressDialog;

import java.io.IOException;

/**
 * ムービー再生用アクティビティ
 */
public class MoviePlayerActivity extends BaseActivity {
	VideoView video;
	private LoadingProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_movieplayer);

		//背景色を黒にする
        RelativeLayout movieLayer = this.findViewById(R.id.moviePlayer);
        movieLayer.setBackgroundColor(Color.BLACK);

		video = (VideoView)this.findViewById(R.id.videoView);

		Intent intent = getIntent();
		// The string extra is parsed as a URI before setVideoURI.
		Uri uri = Uri.parse(intent.getStringExtra("movie_path"));

		final boolean visibleController = intent.getBooleanExtra("visible_controller", false);
		final boolean visibleDialog = intent.getBooleanExtra("visible_dialog", false);
		final boolean launchNonmember = intent.getBooleanExtra("launch_nonmember", false);

		video.setVideoURI(uri);

		// The controller is added when the intent asks for it or when debug_flag is "1".
		if(visibleController || this.getString(R.string.debug_flag).equals("1")) {
			video.setMediaController(new MediaController(this));
		}

		// Without this flag dialog stays null, and cancelLoadingDialog returns at once.
		if(visibleDialog) {
			dialog = new LoadingProgressDialog(this);
			dialog.show();
		}

			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				// ムービー再生準備完了時
				public void onPrepared(MediaPlayer mp) {
					// Exceptions from prepare are only printed; the dialog is still closed and
					// start is still called.
					try {
						// ムービーを準備する。
						mp.prepare();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// ローディングダイアログを閉じて再生開始
					cancelLoadingDialog();
					mp.start();
				}
			});

			// 再生完了イベントの設定
			video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// launch_nonmember decides whether completion leads to the free-member top
					// screen or just closes the player.
					if(launchNonmember){
						// 無料会員専用トップ画面に遷移
						Intent intent = new Intent(MoviePlayerActivity.this, NonmemberActivity.class);
						MoviePlayerActivity.this.startActivity(intent);

						MoviePlayerActivity.this.finish();
					} else{
						// Clears the notify flag before returning to the previous screen.
						WebviewActivity.startNotify = false;
						MoviePlayerActivity.this.finish();
					}
				}
			});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				cancelLoadingDialog();
				// Returning false leaves the error unhandled, so MediaPlayer goes on to call the
				// completion listener above.
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		hideSystemBars();
		BgmPlayer.getInstance().pause();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		hideSystemBars();
		return super.dispatchTouchEvent(ev);
	}

	@Override public void onDestroy() {
		super.onDestroy();

		cancelLoadingDialog();
	}

    /**
     * Nulls the field after use, so the later calls from the error listener or onDestroy do
     * nothing.
     */
    private void cancelLoadingDialog() {
        if (this.dialog == null) {return;}
        if (this.dialog.isShowing()) {
            this.dialog.cancel();
        }
        this.dialog = null;
    }

}
