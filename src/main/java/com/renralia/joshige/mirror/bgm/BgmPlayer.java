/*
 * Singleton SoundPlayer for background music. Tracks loop, and the bundled file names under the
 * bgm asset folder are read once at construction. A screen-off broadcast pauses playback instead
 * of releasing the player, so resume can restart it.
 */
package com.renralia.joshige.mirror.bgm;

import android.content.res.AssetManager;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.download.BgmLoader;
import com.renralia.joshige.mirror.download.ResourceLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class BgmPlayer extends SoundPlayer {

    private SoundStatus soundStatus = new SoundStatus() {
        @Override
        public void onDisable() {
            // Reads the static instance at call time; pause clears the playing name but keeps the
            // player.
            instance.pause();
        }
    };

    private static BgmPlayer instance = new BgmPlayer();
    private BgmPlayer() {
        if (hasResourceList == null) {
            AssetManager am = App.getInstance().getAssets();
            try {
                // If listing the assets fails, the list stays null and is passed on to the loader
                // as is.
                hasResourceList = Arrays.asList(am.list("bgm"));
            } catch (IOException ignored) {
            }
        }
    }

    @SuppressWarnings("SameReturnValue")
    public static BgmPlayer getInstance() {
        return instance;
    }

    private List<String> hasResourceList;
    @Override
    public List<String> getHasResourceList() {
        return hasResourceList;
    }

    @Override
    protected ResourceLoader getLoader(String url) throws Exception{
        return new BgmLoader(url);
    }

    @Override
    protected void setLooping() {
        if (player == null) return;
        player.setLooping(true);
    }

    @Override
    protected SoundStatus getSoundStatus() {
        return soundStatus;
    }

    public boolean isPlaying(String bgmUrl) {
        int fileNameStartIndex;
        String file;
        fileNameStartIndex = bgmUrl.lastIndexOf("/");
        if (fileNameStartIndex != -1) {
            file = bgmUrl.substring(fileNameStartIndex + 1);
        } else {
            file = "";
        }

        // The name is empty while nothing plays, so an empty file name never matches it.
        return !playingResourceName.equals("") && playingResourceName.equals(file);
    }

}
