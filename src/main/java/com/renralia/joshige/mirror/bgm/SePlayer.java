/*
 * Singleton SoundPlayer for sound effects. Effects do not loop and their bundled names come from
 * the se asset folder. On screen off the effect is stopped and its player released rather than
 * paused.
 */
package com.renralia.joshige.mirror.bgm;

import android.content.res.AssetManager;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.download.ResourceLoader;
import com.renralia.joshige.mirror.download.SeLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class SePlayer extends SoundPlayer {

    private SoundStatus soundStatus = new SoundStatus() {
        @Override
        public void onDisable() {
            instance.stopPlay();
        }
    };

    private static SePlayer instance = new SePlayer();
    private SePlayer() {
        if (hasResourceList == null) {
            AssetManager am = App.getInstance().getAssets();
            try {
                // Listed once at construction; on IOException the list stays null.
                hasResourceList = Arrays.asList(am.list("se"));
            } catch (IOException ignored) {
            }
        }
    }

    @SuppressWarnings("SameReturnValue")
    public static SePlayer getInstance() {
        return instance;
    }

    private List<String> hasResourceList;
    @Override
    public List<String> getHasResourceList() {
        return hasResourceList;
    }

    @Override
    protected ResourceLoader getLoader(String url) throws Exception {
        return new SeLoader(url);
    }

    @Override
    protected SoundStatus getSoundStatus() {
        return soundStatus;
    }

    @Override
    protected void setLooping() {
        if (player == null) return;
        // Without looping, the completion listener in SoundPlayer calls stopPlay, releasing the
        // player after each effect ends.
        player.setLooping(false);
    }
}
