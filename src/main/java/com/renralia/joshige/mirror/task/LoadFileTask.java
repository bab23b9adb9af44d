/*
 * Base for tasks that fetch a URL's text in the background and pass it to a subclass's
 * onPostExecute. Subclasses must implement onPostExecute, and they get an empty string for any
 * failure.
 */
package com.renralia.joshige.mirror.task;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class LoadFileTask extends
		AsyncTask<String, Integer, String> {
	
	@Override
	protected void onPreExecute() {
		
	}
	
    @Override
    protected String doInBackground(String... urls) {
        // Only the first URL is fetched; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException in the background.
        return getData(urls[0]);
    }

    /**
     * HTTPクライアントを使ってデータを取得する処理だよ
     */
    private String getData(String urlStr) {
        String xmlData = "";
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 3000); // 接続のタイムアウト
    	HttpConnectionParams.setSoTimeout(params, 3000);         // データ取得のタイムアウト 

        try {
            HttpResponse response = httpClient.execute(new HttpGet(urlStr));
            // The body is read for any status below 400; 400 and above return the empty string set
            // above.
            if (response.getStatusLine().getStatusCode() < 400) {
                InputStream istream = response.getEntity().getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(istream);

                BufferedReader bufReader = new BufferedReader(inputStreamReader);
                StringBuilder builder = new StringBuilder();
                String line;
                // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
                while ((line = bufReader.readLine()) != null) {
                    builder.append(line);
                }
                xmlData = builder.toString();
                istream.close();
            }
        } catch (Exception e) {
            xmlData = "";

        } finally {
            // The connection manager is shut down to free the client's connections, whether the
            // fetch succeeded or threw.
            httpClient.getConnectionManager().shutdown();
        }
        return xmlData;

    }

    @Override
    protected abstract void onPostExecute(String result);
}
