/*
 * Fits a 9:16 portrait client area into the display and reports its width and height. The
 * constructor measures the display, then keeps the display size on one side. On a screen wider
 * than 9:16, the full height is kept and the narrower width is centred between side blanks.
 * Otherwise the full width is kept, the height follows 16/9, the status bar's share can be removed
 * from it, and the leftover is split top and bottom. The getters return the results.
 */
package com.renralia.joshige.mirror.util;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.renralia.joshige.mirror.App;

public class DisplayHelper {

    //出力するアプリ用クライアント領域サイズ
    private float resizedWidth; //ｘ
    private float resizedHeight; //ｙ
    //ステータスバーの高さ
    private float statusBarHeight;
    //上下もしくは左右に追加される黒帯
    private float bottomBlank; //ｙ
    private float sideBlank; //ｘ

    //リファレンス比
    private final float wideWidth = 9;
    private final float wideHeight = 16;

    //サイズ取得用の領域
    private float displayWidth;
    private float displayHeight;

    /*
     * ステータスバーの高さを起算対象に含める場合は、引数のflagをtrueにする
     * */
    public DisplayHelper(Activity activity, boolean isConsiderStatusBar) {

        DisplayMetrics displayMetrics = new DisplayMetrics();

        // getRealMetrics利用のためAPIレベル17以上であるかどうかで処理を変更
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }

        this.displayWidth = displayMetrics.widthPixels;
        this.displayHeight = displayMetrics.heightPixels;

        // Example: 1200x1920 has ratio 0.625 > 0.5625, giving height 1920, width 1080 and side
        // blanks of 60. Example: 1080x2340 has ratio 0.46, giving width 1080, height 1920 and
        // bottom blank (2340-1920)/2 = 210.
        if (isLargerThanWideRatio()) {
            resizedHeight = displayHeight;
            resizedWidth = resizedHeight * wideWidth / wideHeight;
            sideBlank = (displayWidth - resizedWidth) * 0.5f;
        } else {
            resizedWidth = displayWidth;
            resizedHeight = resizedWidth * wideHeight / wideWidth;

            //ステータスバー考慮フラグ有効の場合の計算
            if (isConsiderStatusBar) {
                //ステータスバーの高さを伝達
                statusBarHeight = getStatusBarHeight();
                //アプリ側の描画領域はステータスバーの高さ分を引いたものであるので差し引く
                resizedHeight -= ( resizedHeight * statusBarHeight / displayHeight );
            }
            //画面下部分の黒帯
            bottomBlank = (displayHeight - resizedHeight) * 0.5f;
        }
    }

    //比較に応じた処理分けのための値を返す
    private boolean isLargerThanWideRatio(){
        // An exact 9:16 ratio returns false, so it takes the keep-width branch with zero blanks.
        final float wideRatio = wideWidth / wideHeight; //0.5625
        final float realRatio = displayWidth / displayHeight;

        if(wideRatio < realRatio){
            return true;
        }
        else{
            return false;
        }

    }

    /*
     * ステータスバーの高さを取得する
     * */
    public  float getStatusBarHeight() {
        // Returns 0 when the platform dimension is not found. It reads the application's
        // resources, not the activity's.
        float result = 0;
        Resources resources = App.getInstance().getResources();
        //ステータスバーのID ( status_bar_height : ステータスバーの高さを保持するリソースID )
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = App.getInstance().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    //アプリの領域を取得する
    public float getAppScreenWidth(){
        return resizedWidth;
    }
    public float getAppScreenHeight(){
        return resizedHeight;
    }
}
