/*
 * Fades out background audio by lowering a stored volume level and applying it to a SoundPlayer.
 * getFadeOutTask binds the player and returns a Runnable that reposts itself on the Handler every
 * 25 ms, and each run steps the level down through updateVolume. Callers must seed the level with
 * setFVolume and set the fade flag with setNeedsFadeOut before posting the task. The level, the
 * flag and the player are shared by every task this controller returns.
 */
package com.renralia.joshige.mirror.bgm;

import android.os.Handler;
import android.util.Log;

// 音量制御
public class VolumeController {

	private static final int FLOAT_VOLUME_MIN = 0;
	private static final int FLOAT_VOLUME_MAX = 1;
	private final float FLOAT_VOLUME_CHANGE = 0.01f;
	private boolean needsFadeOutTask = false;
	private SoundPlayer player;
	private float fVolume;

	public VolumeController(){
	}

	public Runnable getFadeOutTask(SoundPlayer player, final Handler handler) {

		this.player = player;

		// 生成時のサウンドリソース名
		final String resName = this.player.getSoundResource();

		return new Runnable() {

			@Override
			public void run() {

				try {

					if(VolumeController.this.player == null) {
						handler.removeCallbacks(this);
						return;
					}

					if(!needsFadeOutTask) {
						handler.removeCallbacks(this);
						// 現在のリソースが生成時と異なる場合は何もしない
						if(!resName.equals(VolumeController.this.player.getSoundResource()))return;

						VolumeController.this.player.seekTo(0);
						VolumeController.this.player.setVolume(VolumeController.this.player.getVolume());

						return;
					}

					// Starting from 1.0, steps of 0.01 every 25 ms go below zero after about 100
					// runs, which is roughly 2.5 seconds.
					updateVolume( - FLOAT_VOLUME_CHANGE );

					if (VolumeController.this.player.getSoundResource().equals("")) {
						handler.removeCallbacks(this);
					}
					else {
						handler.postDelayed(this, 25);
					}

				}
				catch (Exception e) { Log.d("Test", String.valueOf(e.getMessage())); }
			}
		};
	}

	private void updateVolume(float change) throws Exception {

		fVolume = fVolume + change;

		// 音量がゼロを下回ったら再生を停止する
		if (fVolume < FLOAT_VOLUME_MIN) {
			// The level is clamped to the range 0 to 1, and playback is stopped once it drops
			// below zero.
			fVolume = FLOAT_VOLUME_MIN;

			if(player == null)return;

			player.stopPlay();
		}
		else if (fVolume > FLOAT_VOLUME_MAX) {
			fVolume = FLOAT_VOLUME_MAX;
		}

		if(player == null)return;

		player.setVolume(fVolume);

	}

	public void setFVolume(float value) {
		fVolume = value;
	}

	public void setNeedsFadeOut(boolean value) {
		needsFadeOutTask = value;
	}
}
