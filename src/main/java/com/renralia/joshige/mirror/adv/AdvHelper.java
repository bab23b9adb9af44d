/*
 * Reports app lifecycle and purchase events to Adjust through ReportAdjust. Install, app start and
 * tutorial-finish events carry an empty AdvInfo, so they never set revenue. A purchase builds its
 * AdvInfo from the product id and ItemInfo given to the two-argument constructor.
 */
package com.renralia.joshige.mirror.adv;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.ItemInfo;
import com.renralia.joshige.mirror.util.Preference;
import com.renralia.joshige.mirror.util.UriWrapper;

/**
 * 広告関連処理ヘルパー
 */
public class AdvHelper {

    private String productId;
    private ItemInfo itemInfo;

    public AdvHelper() {
    }

    public AdvHelper(String productId, ItemInfo itemInfo) {
        this.productId = productId;
        this.itemInfo = itemInfo;
    }

    /**
     * 課金アクセスログを発行
     */
    public void registerPurchace() {
        try {
            // Any exception from looking up the price or sending the event is dropped here, so a
            // purchase whose info cannot be built sends nothing.
            ReportAdjust.purchace(productId, itemInfo);
        } catch (Exception e) {
        }
    }

    /**
     * インストールログを発行
     */
    public void registerInstall() {
        // Sends only while no install marker is stored; the marker is saved after sending, so if
        // sending throws, the next call tries again.
        if (Preference.getInstall().length() == 0) {
            ReportAdjust.trackEvent(App.getInstance().getString(R.string.adjust_install), new AdvInfo());
            Preference.saveInstall();
        }
    }

    /**
     * アプリ起動時ログを発行
     */
    public void registerAppStart() {
        ReportAdjust.trackEvent(App.getInstance().getString(R.string.adjust_app_start), new AdvInfo());
    }

    /**
     * チュートリアル終了ログを発行
     * <p>
     *
     * @param url ルートのURL
     */
    public void registerUserEvent(String url) {

        // チュートリアル終了を判定
        String activeUrl = App.getInstance().getString(R.string.debug_flag).equals("1") ?
                App.getInstance().getString(R.string.site_test_url) : App.getInstance().getString(R.string.site_url);
        // The finish route is matched under the test site when debug_flag is "1", else under the
        // live site; each call whose url contains that path sends the event.
        if (UriWrapper.containsPath(url,
                activeUrl +
                        App.getInstance().getString(R.string.route_finish_url))) {
            ReportAdjust.trackEvent(App.getInstance().getString(R.string.adjust_tutorial_clear_token), new AdvInfo());
        }
    }

}
