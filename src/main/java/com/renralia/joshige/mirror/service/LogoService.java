/*
 * Drives the logo screen. It shows a progress dialog and loads stored start data. It runs a
 * session check only when an SNS id exists, then runs content downloading through DownloadService.
 * The delegate is called only once downloading reports completion. Both dialogs can be cleared
 * from outside through the two clear methods.
 */
package com.renralia.joshige.mirror.service;

import android.app.Activity;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.delegate.ActivityServiceDelegate;
import com.renralia.joshige.mirror.delegate.ServiceDelegate;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.dialog.progress.AcquiringDataProgressDialog;
import com.renralia.joshige.mirror.dialog.progress.BaseProgressDialogs;
import com.renralia.joshige.mirror.task.CheckSessionTask;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

public class LogoService {
    private BaseProgressDialogs dialog;

    /**
     * The call kind given to the session check for an app start.
     */
    private static final String CALL_KIND_APP_START = "0";

    private JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    private DownloadService downloadService;

    private Activity context;

    public LogoService(Activity context) {
        this.context = context;
    }

    /**
     * ロゴ画面の処理実行
     * @param delegate 処理完了後のコールバック
     */
    public void execute(final ActivityServiceDelegate<Void> delegate) {
        dialog = new AcquiringDataProgressDialog(context);
        dialog.show();

        Preference.loadAppStartData(mJoshigeCommonIf);

        // ロゴ画面なのでJSGのサービスチェック無し
        if (!"".equals(mJoshigeCommonIf.getAppSnsId())) {
            new CheckSessionTask(CALL_KIND_APP_START).execute(new TaskDelegate<Void>() {
                @Override
                public void onCompleted(Void result) {
                    startDownloadService(delegate);
                }
            });
        } else {
            startDownloadService(delegate);
        }
    }

    private void startDownloadService(final ActivityServiceDelegate<Void> delegate) {
//        戻り値あり、フラグのみ
        downloadService = new DownloadService(context);
        downloadService.execute(new ServiceDelegate<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                // Runs on both callbacks. The first, false, removes the acquiring dialog as the
                // download begins. The second finds the field already null and does nothing.
                clearDialog();
                // Only true means downloading is finished. False only marks the start of a
                // download.
                if (result) {
                    delegate.onCompleted(null);
                }
            }
        });
    }

    /**
     * ダイアログ消し込み
     */
    public void clearDialog() {
        // Nulling the field makes repeated calls harmless.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * ダウンロードダイアログ消し込み
     */
    public void clearDownloadDialog() {
        if (downloadService != null) {
            downloadService.dismissDownloadDialog();
        }
    }
}
