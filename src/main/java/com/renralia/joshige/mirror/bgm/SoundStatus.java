/*
 * Playback gate and screen-off hook for one player. isPlayable defers to BaseActivity.isMe. Each
 * instance registers its own receiver on the application context, which calls onDisable when the
 * screen turns off.
 */
package com.renralia.joshige.mirror.bgm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.BaseActivity;

public abstract class SoundStatus {

    public SoundStatus() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        App.getInstance().registerReceiver(new EventReceiver(), intentFilter);
    }

    /**
     * 再生しているアプリがフォアグラウンドにいるかどうかもチェック
     *
     * @return boolean
     */
    public boolean isPlayable() {
        return BaseActivity.isMe();
    }

    public abstract void onDisable();

    private class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Subclasses decide what onDisable does; the players pause or stop.
                onDisable();
            }
        }
    }
}
