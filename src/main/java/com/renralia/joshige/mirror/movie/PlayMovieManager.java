package com.renralia.joshige.mirror.movie;

import android.content.Context;
import android.content.Intent;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.MoviePlayerActivity;
import com.renralia.joshige.mirror.R;

/**
 * 動画再生する際のマネージャークラス<br/>
 */

public class PlayMovieManager {
    
    /** コンテキスト */
    private Context context;
    /** 非会員の場合はtrue */
    private boolean launchNonmember;
    
    /**
     * コンストラクタ<br/>
     * @param context コンテキスト
     * @param launchNonmember 非会員の場合はtrue
     */
    public PlayMovieManager(Context context, boolean launchNonmember) {
        this.context = context;
        this.launchNonmember = launchNonmember;
    }
    
    /**
     * 再生<br/>
     * @param showVideoControll 動画コントローラを表示する場合はtrue
     */
    public void playMovie(boolean showVideoControll) {
        // Plays the fixed clip at the movie_path resource plus the opening movie's raw id, with no
        // loading dialog.
        playMovie(App.getInstance().getString(R.string.movie_path) + R.raw.opening_movie, showVideoControll, false);
    }
    
    /**
     * 再生<br/>
     * ロード中のダイアログ表示機能あり<br/>
     * @param movie 動画
     * @param showVideoControll 動画コントローラを表示する場合はtrue
     */
    public void playMovieWithLoadingDialog(String movie, boolean showVideoControll) {
        playMovie(movie, showVideoControll, true);
    }
    
    /**
     * 再生<br/>
     * @param movie 動画
     * @param showVideoControll 動画コントローラを表示する場合はtrue
     * @param showLoadingDialog ロード中のダイアログを表示する場合はtrue
     */
    private void playMovie(String movie, boolean showVideoControll, boolean showLoadingDialog) {
        final Intent intent = new Intent(context, MoviePlayerActivity.class);
        // The player activity gets everything through these extras; it keeps no reference to this
        // manager.
        intent.putExtra("movie_path", movie);
        intent.putExtra("visible_controller", showVideoControll);
        intent.putExtra("visible_dialog", showLoadingDialog);
        intent.putExtra("launch_nonmember", launchNonmember);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. For
        // non-members no flag is set, so the context given must then be an Activity.
        if (!launchNonmember) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
