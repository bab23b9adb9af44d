/*
 * Top screen for free members, with start, transfer and restore buttons. Each button starts its
 * own service, and the static isDisplayLock flag lets only one of them start until the screen
 * resumes again. Recovery data loaded at creation decides whether the restore button is shown. The
 * layout is resized to the app screen size whenever the window gains focus, and the back key is
 * swallowed.
 */
package com.renralia.joshige.mirror;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.dialog.alert.BaseAlertDialogs;
import com.renralia.joshige.mirror.dialog.progress.BaseProgressDialogs;
import com.renralia.joshige.mirror.service.GameStartService;
import com.renralia.joshige.mirror.service.RecoveryStartService;
import com.renralia.joshige.mirror.service.TransferStartService;
import com.renralia.joshige.mirror.util.DisplayHelper;
import com.renralia.joshige.mirror.util.Preference;
import com.renralia.joshige.mirror.util.ResIdGetter;

/**
 * 無料会員専用のトップ画面
 */
public class NonmemberActivity extends BaseActivity {
	/**
	 * Public and static, so code outside this activity can hold them; onDestroy cancels whichever
	 * ones are not null.
	 */
	public static BaseAlertDialogs alertDialog;
	public static BaseProgressDialogs dialog;

	/**
	 * Shared static lock: any button click sets it, and onResume clears it.
	 */
	public static boolean isDisplayLock = false;

	// ボタン
	private ImageButton startButton;
	private ImageButton transferButton;
	private ImageButton restoreButton;


	@Override
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		// Starts the bgm02 track as soon as the screen is created.
		BgmPlayer.getInstance().startPlay("bgm02");

		// SharedPreferenceファイルからデータを取得
		Preference.loadRecoveryData(mJoshigeCommonIf);

		// 基本情報からステータスを求める
		String status = mJoshigeCommonIf.getStatus();

		// SharedPreferenceファイルからデータを取得
		String confirm_status = mJoshigeCommonIf.getConfirmStatus();
		// Status and confirm status are read before the layout is set; after the buttons are
		// wired, they choose the button arrangement.
		setContentView(R.layout.activity_nonmember_top);

		// ボタンリスナ
		startButton = (ImageButton)findViewById(R.id.nonmemberTopStartButton);
		transferButton = (ImageButton)findViewById(R.id.nonmemberTopTransferButton);
        restoreButton = (ImageButton) findViewById(R.id.nonmemberTopRestoreButton);
		// スタートボタンリスナ
		this.startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					startButton_OnClick();
			}
		});

		// 引き継ぎボタンリスナ
		this.transferButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					transferButton_OnClick();
			}
		});

		// 復活ボタンリスナ
		this.restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					restoreButton_OnClick();
			}
		});

        // 確認済みの場合は復活ボタンを隠し、引き継ぎボタンを大きい画像にする
        if(status.equals("0")&&confirm_status.equals("1")){
            // When status is "0" and confirm status is "1", the restore button is removed and the
            // transfer button shows the large image, scaled to fit its bounds while keeping its
            // aspect ratio.
            restoreButton.setVisibility(View.GONE);
            transferButton.setImageResource(ResIdGetter.toImgId("btn_transfer_large"));
            transferButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }


	@Override
	public void onResume() {
		super.onResume();
		hideSystemBars();

		// Clearing the lock here lets the buttons work again after the user comes back from a
		// service's screen.
		NonmemberActivity.isDisplayLock = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		hideSystemBars();
		return super.dispatchTouchEvent(ev);
	}

	// ダイアログがnullでないとき、cancelする
	@Override
	public void onDestroy() {
		super.onDestroy();

		if(dialog != null) {
			dialog.cancel();
		}
		if(alertDialog != null) {
			alertDialog.cancel();
		}
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Window Focusが変わると呼ばれる
		if( hasFocus ) {
			// 無料会員専用メインメニュー画面サイズ制御
			DisplayHelper display = new DisplayHelper(NonmemberActivity.this, false);

			// This runs on every focus gain, so the size is recomputed each time the window
			// regains focus.
			this.resizeNonmemberview(display);
		}
	}

	/**
	 * 任意のDisplayHelperインスタンスを使って、無料会員専用メインメニュー画面サイズ制御を行う
	 *
	 * @param display
	 */
	private void resizeNonmemberview(DisplayHelper display) {
		// nonmember_view 部の実寸を表すパラメーター
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)display.getAppScreenWidth(), (int)display.getAppScreenHeight());
		// The layout gets the app screen width and height, truncated to int, and is centred both
		// ways in its parent.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);

		findViewById(R.id.nonmember_layout).setLayoutParams(params);
	}

	// スタートボタン押下時のイベント処理
	private void startButton_OnClick() {
		// Only the first click while unlocked starts a service; later clicks do nothing until
		// onResume clears the lock.
		if(!isDisplayLock){
			WebviewActivity.transfer = false;
			NonmemberActivity.isDisplayLock = true;
            new GameStartService(this).execute();
        }
	}

	// 引き継ぎボタン押下時のイベント処理
	private void transferButton_OnClick() {
		if(!isDisplayLock) {
			// The transfer button is the only one that sets WebviewActivity.transfer to true;
			// start and restore set it to false.
			WebviewActivity.transfer = true;
			NonmemberActivity.isDisplayLock = true;
			new TransferStartService(this).execute();
		}
	}

	// 復活ボタン押下時のイベント処理
	private void restoreButton_OnClick() {
		if(!isDisplayLock) {
			WebviewActivity.transfer = false;
			NonmemberActivity.isDisplayLock = true;
			new RecoveryStartService(this).execute();
		}
	}

	// 戻るキーを無効化
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so it never reaches the default handling that
		// would close this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
