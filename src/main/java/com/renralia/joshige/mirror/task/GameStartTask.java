/*
 * Starts a non-member session by posting the app id and two VLinkHelper keys to the game-start
 * URL. The reply is read as a URL whose query holds status, call_back and sns_id. On status "0"
 * with a non-empty call_back, it stores the decoded callback, the request's cookie, the sns id and
 * the current time, then calls the delegate. Any other outcome shows
 * NonmemberConnectionErrorDialog instead. So the delegate is called only on success, while the
 * display lock and dialog on NonmemberActivity are reset after any reply.
 */
package com.renralia.joshige.mirror.task;

import android.app.Activity;
import android.net.Uri;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.NonmemberActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.adv.VLinkHelper;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.dialog.alert.NonmemberConnectionErrorDialog;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

public class GameStartTask {
    private Activity context;

    public GameStartTask(Activity context) {
        this.context = context;
    }

    public void execute(final TaskDelegate<Void> delegate) {

        String app_id;
        // The test app id is used only when the debug_flag resource is exactly "1"; any other
        // value uses the production id.
        if (context.getString(R.string.debug_flag).equals("1")) {
            app_id = context.getString(R.string.test_app_id);
        } else {
            app_id = context.getString(R.string.app_id);
        }
        final JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(context);
        // 非会員アクセス記録取得
        final BaseHttpRequest request = new BaseHttpRequest(RequestMethod.POST,
                HttpRequestUrlType.JOSHIGE, App.getInstance().getString(R.string.jsg_game_start_url));
        request.addParams("app_id", app_id);
        request.addParams("phone_identifier_key", VLinkHelper.getVID3());
        request.addParams("vlink_key", VLinkHelper.getVID1());
        request.setResponseUrl();
        new BaseHttpRequestTask() {
            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                try {
                    Uri uri = Uri.parse(response);
                    String status = uri.getQueryParameter("status");
                    String call_back = uri.getQueryParameter("call_back");
                    String sns_id = uri.getQueryParameter("sns_id");

                    // A missing status or call_back gives null here, and the resulting
                    // NullPointerException goes to the outer catch, which shows the error dialog.
                    if (status.equals("0") && !call_back.equals("")
                            && call_back.length() > 0) {
                        try {
                            call_back = URLDecoder.decode(call_back, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            new NonmemberConnectionErrorDialog(context).show();
                            return;
                        }
                        Preference.saveCallbackUrl(call_back);
                        Preference.saveCookie(request.getCookie());

                        // The start time is stored as year-month-day hour:minute:second text, with
                        // the quoted literals giving the dashes, the space and the colons.
                        Date now = new Date();
                        String date = mJoshigeCommonIf.getDateFormat(
                                "yyyy'-'MM'-'dd' 'HH':'mm':'ss").format(now);

                        mJoshigeCommonIf.setAppSnsId(sns_id);
                        mJoshigeCommonIf.setAppStartTime(date);

                        Preference.saveAppStartData(mJoshigeCommonIf);

                        // Reached only after all data is saved, so the delegate can rely on the
                        // stored sns id and callback URL.
                        delegate.onCompleted(null);

                    } else {
                        new NonmemberConnectionErrorDialog(context).show();
                    }

                } catch (Exception e) {
                    new NonmemberConnectionErrorDialog(context).show();
                } finally {
                    // Clears the display lock and closes the starting dialog on every outcome,
                    // including the early return after a decode failure.
                    NonmemberActivity.isDisplayLock = false;
                    if (NonmemberActivity.dialog != null) {
                        NonmemberActivity.dialog.cancel();
                    }
                }
            }
        }.execute(request);

    }
}
