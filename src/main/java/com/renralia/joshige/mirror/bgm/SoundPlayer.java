/*
 * Shared playback engine for the BGM, SE and voice singletons, each wrapping one MediaPlayer.
 * startPlay turns a name into a ResourceLoader from the subclass, and play decides whether
 * anything must change. An AsyncTask then works out in the background whether the sound is
 * downloaded, bundled or to be streamed, and onPostExecute builds and starts a new player.
 * resourceName holds the requested sound and playingResourceName the one actually started;
 * shouldPlay compares them, so requesting the current sound again does nothing. Subclasses supply
 * looping, the asset list and the SoundStatus that decides whether playback is allowed.
 */
package com.renralia.joshige.mirror.bgm;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.download.DownloadResourceStatus;
import com.renralia.joshige.mirror.download.ResourceLoader;
import com.renralia.joshige.mirror.task.TaskExecutor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public abstract class SoundPlayer {

    private Handler mHandler = new Handler();
    abstract protected ResourceLoader getLoader(String url) throws Exception;
    abstract protected void setLooping();
    abstract protected List<String> getHasResourceList();
    abstract protected SoundStatus getSoundStatus();

    protected String playingResourceName = "";
    private String resourceName = "";
    /**
     * volume is the level each new player is given; nowVolume is the last level applied and is
     * where fadeOutStop begins.
     */
    protected float volume = 1f;
    protected float nowVolume = 1f;
    protected MediaPlayer player = null;
    protected VolumeController volumeController = new VolumeController();

    public SoundPlayer() {
    }

    public String getSoundResource() {
        return this.resourceName;
    }

    public float getVolume() {
        return this.volume;
    }

    public void setVolume(float v) {
        if (player == null) {
            return ;
        }
        // Values outside 0 to 1 are ignored and nowVolume keeps its old value.
        if (v > 1 || v < 0) {
            //0よりも小さい、1よりも大きい数字は入れないがクラッシュ防止でreturn
            return;
        }
        player.setVolume(v, v);
        nowVolume = v;
    }

    public void startPlay(String resourceName) {
        try {
            play(getLoader(resourceName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startPlay(String resourceName, float volume) {
        this.startPlay(resourceName);
        // Assigned after the load is queued; when called on the main thread, onPostExecute runs
        // later there and applies this value to the new player.
        this.volume = volume;
    }

    private void play(final ResourceLoader loader) {
        // urlを打ち消されている場合は終わる
        if (loader.getFileName().equals("")) {
            return;
        }

        // フェードアウトはキャンセル
        volumeController.setNeedsFadeOut(false);
        resourceName = loader.getFileName();
        // A different name that may not play, e.g. while SoundStatus reports not playable, stops
        // the current sound; the same name as the one playing leaves it untouched.
        if (!shouldPlay()) {
            if (!resourceName.equals(playingResourceName)) {
                stopPlay();
            }
            // 同じ音声を呼び出している場合はreturn
            return;
        }

        AsyncTask<ResourceLoader, Integer, DownloadResourceStatus> task = getSoundPlayTask();
        TaskExecutor.execute(task, loader);
    }

    /**
     * 最初から再生
     */
    @SuppressWarnings("unused")
    public void resume() {
        if (!shouldPlay()) {
            return;
        }
        if (player == null) {
            // With no player, a fresh load is started for the requested name.
            startPlay(getSoundResource());
            return;
        }
        player.seekTo(0);
        player.start();
        playingResourceName = getSoundResource();
    }

    public void pause() {
        // Clearing the playing name while keeping resourceName lets resume or play start this
        // sound again.
        playingResourceName = "";
        if (player == null) {
            return;
        }
        player.pause();
    }

    public void stopPlay() {
        // Both names are cleared, so shouldPlay refuses to play until a new name is requested.
        playingResourceName = "";
        resourceName = "";
        if (player == null) {
            return;
        }
        player.stop();
        player.release();
        player = null;

    }

    @SuppressWarnings("SameParameterValue")
    public void seekTo(int msec) {
        if (player == null) {
            return;
        }
        player.seekTo(msec);
    }

    private AsyncTask<ResourceLoader, Integer, DownloadResourceStatus> getSoundPlayTask() {
        return new AsyncTask<ResourceLoader, Integer, DownloadResourceStatus>() {

            ResourceLoader loader;

            @Override
            protected DownloadResourceStatus doInBackground(ResourceLoader... params) {
                // Keeps the loader for onPostExecute; any exception here yields null, which makes
                // onPostExecute return without playing.
                loader = params[0];
                try {
                    return loader.getDownloadResourceStatus(getHasResourceList());
                } catch (Exception e) {
                    Log.d("Test", String.valueOf(e.getMessage()));
                }
                return null;
            }

            @Override
            protected void onPostExecute(DownloadResourceStatus downloadResourceStatus) {
                if (downloadResourceStatus == null || downloadResourceStatus == DownloadResourceStatus.NOT_FOUND) {
                    return;
                }
                FileInputStream fileInputStream = null;
                AssetFileDescriptor assetFileDescriptor = null;
                try {
                    // 既に再生されている場合は停止
                    if (!shouldPlay()) {
                        return;
                    }
                    // stopPlay releases the old player and clears resourceName, which the next
                    // line restores.
                    stopPlay();

                    resourceName = loader.getFileName();

                    player = new MediaPlayer();
                    if (downloadResourceStatus.equals(DownloadResourceStatus.DOWNLOADED)) {
                        fileInputStream = new FileInputStream(new File(loader.getSavePath()));
                        FileDescriptor fileDescriptor = fileInputStream.getFD();
                        player.setDataSource(fileDescriptor);
                    } else if (downloadResourceStatus.equals(DownloadResourceStatus.EMBEDDED)) {
                        assetFileDescriptor = App.getInstance().getAssets().openFd(
                                loader.getResourceType() + "/" + loader.getFileName() + ".m4a");
                        player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    } else if (downloadResourceStatus.equals(DownloadResourceStatus.NONE)) {
                        player.setDataSource(loader.getDownloadPath());
                    }
                    setLooping();
                    // The player now exists, so the requested volume is applied unless it lies
                    // outside 0 to 1.
                    setVolume(volume);
                    // prepare runs synchronously, here on the main thread.
                    player.prepare();
                    player.start();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (mediaPlayer == null) {
                                return;
                            }
                            // A non-looping sound releases its player when it ends, clearing both
                            // names.
                            if (player.isLooping()) {
                                return;
                            } else {
                                stopPlay();
                            }
                        }
                    });
                    // Set only after start succeeds; if any step throws, no sound counts as
                    // playing.
                    playingResourceName = loader.getFileName();
                } catch (Exception e) {
                    Log.d("Test", String.valueOf(e.getMessage()));
                } finally {
                    // Both descriptors are closed whether or not the player started.
                    try {
                        if (assetFileDescriptor != null) {
                            assetFileDescriptor.close();
                        }
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public void fadeOutStop() {
        // The fade starts from nowVolume, the level last applied, with its first step posted 25 ms
        // later.
        volumeController.setNeedsFadeOut(true);
        volumeController.setFVolume(nowVolume);
        mHandler.postDelayed(volumeController.getFadeOutTask(this, mHandler), 25);
    }

    private boolean shouldPlay() {
        // 音声指定されていなければreturn
        if (resourceName.equals("")) {
            return false;
        }

        // 再生可否状態を参照
        if (!getSoundStatus().isPlayable()) {
            return false;
        }

        // 同じ曲を再生していたらreturn
        return !resourceName.equals(playingResourceName);
    }
}
