/*
 * Asks the server for the current download, settings and local push message versions, then tells
 * the delegate whether the files need downloading. execute posts the app id and parses the reply
 * as a URI whose send_data query parameter holds JSON. It stores the three versions in the
 * caller's DownloadFileVersion and compares the download version with the one saved through
 * Preference. When neither side has a download version, any missing final file is copied from the
 * bundled assets instead.
 */
package com.renralia.joshige.mirror.task;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class DownloadFileVersionTask {

    private Activity context = null;

    /**
     * Filled in place by execute, so the caller's object carries the server versions afterwards.
     */
    private DownloadFileVersion fileVersion;

    /**
     * Ends with a separator, so file names are joined to it directly.
     */
    private String downloadDirectory = "";

    public DownloadFileVersionTask(final Activity context, final DownloadFileVersion fileVersion) {

        this.downloadDirectory = context.getApplicationInfo().dataDir + File.separator;
        this.fileVersion = fileVersion;
        this.context = context;

    }

    // ダウンロードバージョンリストを取得するためのHTTP通信タスク
    public void execute(final TaskDelegate<Boolean> delegate) {
        BaseHttpRequest request = new BaseHttpRequest(RequestMethod.POST, HttpRequestUrlType.JOSHIGE, App.getInstance().getString(R.string.download_version_request_url));

        // A debug_flag of "1" sends the test app id instead.
        if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
            request.addParams("app_id", App.getInstance().getString(R.string.test_app_id));
        } else {
            request.addParams("app_id", App.getInstance().getString(R.string.app_id));
        }

        request.setResponseUrl();

        new BaseHttpRequestTask() {

            protected void onPostExecute(String response) {
                super.onPostExecute(response);

                boolean result = false;

                try {

                    // A missing send_data parameter or bad JSON throws, leaving result false and
                    // the files untouched.
                    Uri uri = Uri.parse(response);
                    String sendData = uri.getQueryParameter("send_data");
                    JSONObject obj = new JSONObject(sendData);

                    // The JSON key for each version is taken from a string resource.
                    fileVersion.setDownloadVersion(obj.getString(App.getInstance().getString(R.string.download_file_version)));
                    fileVersion.setSettingVersion(obj.getString(App.getInstance().getString(R.string.setting_file_version)));
                    fileVersion.setLocalPushMessageVersion(obj.getString(App.getInstance().getString(R.string.local_push_message_conf_file_version)));

                    JsgCommonHelper helper = new JsgCommonHelper(App.getInstance());
                    Preference.loadDownloadVersion(helper);
                    String downloadFileVersion = helper.getDownloadVersion();

                    File settingFile = new File(downloadDirectory + App.getInstance().getString(R.string.setting_file));
                    File localPushMessageFile = new File(downloadDirectory + App.getInstance().getString(R.string.local_push_message_file));

                    boolean stateSettingFile = settingFile.exists();
                    boolean stateLocalPushMessageFile = localPushMessageFile.exists();

                    // No saved download version: if the server has none either, fill in any
                    // missing final file from the assets and report false; if the server has one,
                    // report true.
                    if (downloadFileVersion.equals("")) {

                        if (fileVersion.getDownloadVersion().equals("")) {

                            if (!stateSettingFile) {
                                copyLocal(App.getInstance().getString(R.string.setting_file));
                            }

                            if (!stateLocalPushMessageFile) {
                                copyLocal(App.getInstance().getString(R.string.local_push_message_file));
                            }

                        } else {
                            result = true;
                        }

                    } else {

                        // With a saved version, true only when the server's differs, e.g. saved
                        // "3" against server "4".
                        if (!fileVersion.getDownloadVersion().equals(downloadFileVersion)) {
                            result = true;
                        }

                    }

                } catch (Exception e) {
                    // なにもしない
                } finally
                {
                    // Runs once even after an exception, with false unless a branch above set
                    // true.
                    delegate.onCompleted(result);
                }
            }

        }.execute(request);
    }

    /**
     * Same asset copy as DownloadFileTask's: write through openFileOutput, then move the file from
     * the files folder into the data directory.
     */
    private void copyLocal(String fileName) {
        InputStream is = null;
        FileOutputStream fos = null;
        byte[] buf = new byte[4096];
        String filesDirectory = "";
        filesDirectory = downloadDirectory + "/files/";

        try {
            is = context.getResources().getAssets().open(fileName);
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            int ch = 0;
            while ((ch = is.read(buf)) != -1) {
                fos.write(buf, 0, ch);
            }
            fos.close();
            is.close();

            File filesFile = new File(filesDirectory , fileName);
            File dirFile = new File(downloadDirectory , fileName);

            filesFile.renameTo(dirFile);

        } catch (IOException e) {
            // なにもしない
        }
    }
}
