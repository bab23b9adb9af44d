/*
 * Starts an AsyncTask on the shared thread pool, so it runs alongside other tasks rather than in
 * serial order.
 */
package com.renralia.joshige.mirror.task;

import android.os.AsyncTask;

public class TaskExecutor {
    public static <Param, Progress, Result> void execute(
            AsyncTask<Param, Progress, Result> task, Param... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
