/*
 * Downloads each resource listed in "fileList" on a background AsyncTask and reports the outcome.
 * The DTO status stays SUCCESS. The result is instead a one-element array [{"status": code}] built
 * by getParam, with 0 for success, 1 for failure and 2 for an empty list. Only the empty list is
 * answered directly from run; otherwise onPostExecute answers after the loop ends.
 */
package com.renralia.joshige.mirror.webapi;

import android.os.AsyncTask;

import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;
import com.renralia.joshige.mirror.download.DLSetting;
import com.renralia.joshige.mirror.download.ResourceDownloader;
import com.renralia.joshige.mirror.task.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceDownloadService extends BaseService {

    private static final int SUCCESS = 0;
    private static final int FAILED = 1;
    private static final int PARAMETER_ERROR = 2;

    private JSONArray fileList;

    public ResourceDownloadService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        fileList = new JSONArray();
        setFileList(dto);
    }

    @Override
    public void run() {
        if( fileList.length() <= 0 ){
            addParams(getParam(PARAMETER_ERROR));
            onCompleted();
            return;
        }
        TaskExecutor.execute(getTask(), fileList);
    }

    private void setFileList(WebDTO dto) throws Exception {
        // getJSONArray throws when "fileList" is missing or is not an array. That case ends in
        // UNHANDLED_ERROR from the controller rather than in code 2.
        fileList = dto.getParams().getJSONArray("fileList");
    }

    private AsyncTask<JSONArray, Integer, Boolean> getTask(){
        return new AsyncTask<JSONArray, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(JSONArray... params) {
                JSONArray fileList = params[0];
                // Entries are processed in order. The first entry that lacks "path" or "version",
                // or whose download throws, ends the loop with FAILED, and the remaining entries
                // are skipped.
                try {
                    for (int i = 0; i < fileList.length(); i++) {
                        JSONObject object = fileList.getJSONObject(i);
                        DLSetting setting = new DLSetting(object.getString("path"), object.getLong("version"));
                        ResourceDownloader downloader = new ResourceDownloader(setting);
                        downloader.downloadIfNeededAfterCheckManagementFile();
                    }
                    return true;
                } catch (Exception ex) {
                    return false;
                }

            }

            @Override
            protected void onPostExecute(Boolean success) {
                // AsyncTask runs onPostExecute on the main thread, which is where the answer can
                // be sent to the WebView.
                if ( success ) {
                    addParams(getParam(SUCCESS));
                } else {
                    addParams(getParam(FAILED));
                }
                onCompleted();
            }
        };
    }

    private JSONArray getParam(int code) {
        try {
            final JSONArray jsonArray = new JSONArray();
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", code);
            jsonArray.put(jsonObject);

            return jsonArray;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new JSONArray();
    }
}
