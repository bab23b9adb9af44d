/*
 * Singleton SoundPlayer for character voices, non-looping and paused on screen off. Besides
 * playing by name, it can fetch a JSON list of voice files, pick one entry at random and play it
 * through a ForcedDownloadResourceLoader. That loader is kept in a field so getLoader returns it
 * instead of building a VoiceLoader, and stopPlay drops it.
 */
package com.renralia.joshige.mirror.bgm;

import android.content.res.AssetManager;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.download.ForcedDownloadResourceLoader;
import com.renralia.joshige.mirror.download.ResourceLoader;
import com.renralia.joshige.mirror.download.VoiceLoader;
import com.renralia.joshige.mirror.task.LoadFileTask;
import com.renralia.joshige.mirror.task.TaskExecutor;
import com.renralia.joshige.mirror.util.JsgCommonHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoicePlayer extends SoundPlayer {

    private SoundStatus soundStatus = new SoundStatus() {
        @Override
        public void onDisable() {
            instance.pause();
        }
    };

    private static VoicePlayer instance = new VoicePlayer();
    private VoicePlayer() {
        if (hasResourceList == null) {
            AssetManager am = App.getInstance().getAssets();
            try {
                hasResourceList = Arrays.asList(am.list("voice"));
            } catch (IOException ignored) {
            }
        }
    }

    @SuppressWarnings("SameReturnValue")
    public static VoicePlayer getInstance() {
        return instance;
    }

    private ResourceLoader loader;
    private List<String> hasResourceList;

    @Override
    protected ResourceLoader getLoader(String url) throws Exception{
        // The url is ignored while a stored loader exists, so startRandomPlay can pass only the
        // file name.
        return loader == null ? new VoiceLoader(url) : loader;
    }

    @Override
    public List<String> getHasResourceList() {
        return hasResourceList;
    }

    @Override
    protected SoundStatus getSoundStatus() {
        return soundStatus;
    }

    @Override
    protected void setLooping() {
        if (player == null) return;
        player.setLooping(false);
    }

    /**
     * 音声を停止させると同時に保持していたローダーも破棄
     */
    @Override
    public void stopPlay() {
        super.stopPlay();
        // stopPlay also runs inside onPostExecute before a new player starts; the background task
        // already holds the loader, so clearing it does not affect that playback.
        loader = null;
    }

    // 音声ファイル一覧のjsonをダウンロードして、引数のkeyの配列からランダムで1ファイル取得して再生
    public void startRandomPlay(final String key) {

        LoadFileTask loadFileTask = new LoadFileTask() {

            @Override
            protected void onPostExecute(String content) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // A missing key throws JSONException and an empty array makes nextInt(0)
                    // throw; both are caught below and nothing plays.
                    JSONArray jsonArray = jsonObject.getJSONArray(key);

                    Random random = new Random();
                    // With three entries, nextInt(3) picks index 0, 1 or 2.
                    int randomNum = random.nextInt(jsonArray.length());

                    String activeUrl = App.getInstance().getString(R.string.debug_flag).equals("1") ?
                            App.getInstance().getString(R.string.site_test_url) : App.getInstance().getString(R.string.site_url);
                    // The chosen path is appended to the active site URL with a timestamp as the t
                    // query parameter.
                    String filePath = activeUrl + jsonArray.get(randomNum).toString() + "?t=" + (new JsgCommonHelper(App.getInstance())).getTimeStamp();
                    loader = new ForcedDownloadResourceLoader(filePath, "voice");
                    startPlay(loader.getFileName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The test site is used when debug_flag is "1", otherwise the live site.
        String activeUrl = App.getInstance().getString(R.string.debug_flag).equals("1") ?
                App.getInstance().getString(R.string.site_test_url) : App.getInstance().getString(R.string.site_url);
        TaskExecutor.execute(loadFileTask,
                activeUrl +
                        "/files/appli_downloads/voice_file_list.json?t=" +
                        (new JsgCommonHelper(App.getInstance())).getTimeStamp());

    }


}
