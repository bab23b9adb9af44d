/*
 * Checks content file versions, then downloads files when the check asks for it. Both tasks share
 * one version object, so the download task works from what the version task filled in. The
 * delegate can be called twice: false when downloading begins and true when the work ends.
 */
package com.renralia.joshige.mirror.service;

import android.app.Activity;

import com.renralia.joshige.mirror.delegate.ServiceDelegate;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.task.DownloadFileTask;
import com.renralia.joshige.mirror.task.DownloadFileVersion;
import com.renralia.joshige.mirror.task.DownloadFileVersionTask;

public class DownloadService {
    private Activity context;

    /**
     * Written by the version task and then read by the download task, so both must receive this
     * same instance.
     */
    private DownloadFileVersion fileVersion = new DownloadFileVersion();

    private DownloadFileTask downloadFileTask;

    public DownloadService(Activity context) {
        this.context = context;
    }

    /**
     * コンテンツファイルダウンロード処理実行
     * @param delegate 処理状況のコールバック（false:ダウンロード開始、true:完了）
     */
    public void execute(final ServiceDelegate<Boolean> delegate) {
        new DownloadFileVersionTask(context, fileVersion).execute(new TaskDelegate<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                // With true, the callback first gets false and later true once the download
                // completes. With false, it gets true at once and no download task is created.
                if (result) {
//                    インジケータをoffにする
                    delegate.onCompleted(false);

                    downloadFileTask = new DownloadFileTask(context, fileVersion);
                    downloadFileTask.execute(new TaskDelegate<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            delegate.onCompleted(true);
                        }
                    });
                } else {
                    delegate.onCompleted(true);
                }
            }
        });
    }

    /**
     * Does nothing until a download has started, because the task field stays null before that.
     */
    public void dismissDownloadDialog() {
        if (downloadFileTask != null) {
            downloadFileTask.dismissDownloadDialog();
        }
    }
}
