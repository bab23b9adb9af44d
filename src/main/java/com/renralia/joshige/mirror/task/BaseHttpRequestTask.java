/*
 * Runs the first BaseHttpRequest passed off the main thread; subclasses handle its string result
 * in onPostExecute.
 */
package com.renralia.joshige.mirror.task;

import android.os.AsyncTask;

/**
 * リクエストのベースクラス
 *
 */
public abstract class BaseHttpRequestTask extends AsyncTask<BaseHttpRequest, Void, String> {

    @Override
    protected String doInBackground(BaseHttpRequest... params) {
        // 一番目のリクエストを想定する
        return params[0].execute();
    }

}
