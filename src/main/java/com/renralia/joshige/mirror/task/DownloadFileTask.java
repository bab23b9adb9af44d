/*
 * Downloads the settings file and the local push message file from the server's settings folder
 * into the app's data directory, with a progress dialog on screen while it runs. execute shows the
 * dialog and starts a background task. That task queues the files whose server versions in
 * DownloadFileVersion differ from the saved ones and sizes them with HEAD requests. It then
 * downloads each file with a byte Range so a partial file resumes, and renames a finished file to
 * its final name while recording its version. The counters are fields shared by the background
 * loop and onProgressUpdate, and the download version is saved only when both file versions end up
 * current.
 */
package com.renralia.joshige.mirror.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.dialog.progress.BaseProgressDialogs;
import com.renralia.joshige.mirror.dialog.progress.DownloadProgressDialog;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadFileTask {

    /**
     * Path added after the site or test-site base URL; each file's resource name is then added
     * after it.
     */
    private static final String SETTING_FILES_DOWNLOAD_URL = "/files/appli_downloads/androidapp/settings/";

    /**
     * Set per file: true when the file is already whole on disk or its GET answered 200 or 206.
     */
    private boolean downloadComplete = false;

    /**
     * Set per file when creating the file, the request, the body check or the read fails, or when
     * the task is cancelled; it blocks the rename and the version record.
     */
    private boolean downloadCancel = false;

    private String downloadUrl;

    /**
     * Ends with a separator, so file names are joined to it directly.
     */
    private String downloadDirectory = "";

    private BaseProgressDialogs downloadDialog;

    private Activity context = null;

    private DownloadFileVersion fileVersion;

    /**
     * Bytes of the current file on disk, including those appended in this run.
     */
    int fileSizeCount = 0;

    /**
     * Sum of the HEAD content lengths, used as the dialog maximum.
     */
    int totalFileSizeCount = 0;

    /**
     * Bytes of files already finished in this run. For example, 3000 finished plus 1200 of the
     * second file puts the dialog at 4200.
     */
    int progressFileSizeCount = 0;

    /**
     * Content length of the file being handled, -1 when unknown.
     */
    long fileSize = 0;

    private ArrayList<File> downloadFileList = new ArrayList<File>();

    /**
     * A file whose HEAD threw or did not answer 200 has no entry here.
     */
    private HashMap<File, Long> downloadFileSizeList = new HashMap<File, Long>();

    public DownloadFileTask(final Activity context, final DownloadFileVersion fileVersion) {
        super();

        // A debug_flag resource of "1" selects the test site.
        if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
            downloadUrl = App.getInstance().getString(R.string.site_test_url) + SETTING_FILES_DOWNLOAD_URL;
        } else {
            downloadUrl = App.getInstance().getString(R.string.site_url) + SETTING_FILES_DOWNLOAD_URL;
        }
        downloadDirectory = context.getApplicationInfo().dataDir + File.separator;

        this.context = context;
        this.fileVersion = fileVersion;
    }

    /**
     * Shows nothing when the activity is finishing, so downloadDialog can stay null.
     */
    public void downloadDialog() {
        if (context.isFinishing()) {
            return;
        }
        downloadDialog = new DownloadProgressDialog(this.context);
        downloadDialog.setIcon();
        downloadDialog.show();
    }

    /**
     * Call on the main thread, since it shows a dialog and starts an AsyncTask; the delegate hears
     * back only after a normal finish, not after a cancel.
     */
    public void execute(final TaskDelegate<Void> delegate) {

        downloadDialog();

        new AsyncTask<String, Integer, Long>() {

            @Override
            protected Long doInBackground(String... str) {

                int responseCode;
                URL downloadfileUrl = null;

                JsgCommonHelper helper = new JsgCommonHelper(App.getInstance());
                // Fills helper with the saved versions that the getters below read.
                Preference.loadDownloadVersion(helper);
                String downloadFileVersion = helper.getDownloadVersion();
                String settingVersion = helper.getSettingVersion();
                String localPushMessageVersion = helper.getLocalPushMessageVersion();
                File settingFile = new File(context.getString(R.string.setting_download_file_name));
                File localPushMessageFile = new File(context.getString(R.string.local_push_download_file_name));

                // No saved download version means nothing was fetched before, so both files are
                // queued. Otherwise only a file whose server version differs from its saved one is
                // queued, settings first.
                if (downloadFileVersion.equals("")) {
                    downloadFileList.add(settingFile);
                    downloadFileList.add(localPushMessageFile);
                } else {
                    if (!fileVersion.getSettingVersion().equals(settingVersion)) {
                        downloadFileList.add(settingFile);
                    }
                    if (!fileVersion.getLocalPushMessageVersion().equals(localPushMessageVersion)) {
                        downloadFileList.add(localPushMessageFile);
                    }
                }

                // This first pass only sends HEAD requests to add up content lengths for the
                // dialog maximum and keep each file's length. A request that throws is skipped,
                // and its size is left out of the total.
                for (File downloadfilePath : downloadFileList){
                    HttpURLConnection httpUrlConnection = null;
                    try {
                        // The list holds only these two File objects, so a reference comparison
                        // tells which one this is.
                        if (downloadfilePath == settingFile) {
                            downloadfileUrl = new URL(downloadUrl + context.getString(R.string.setting_download_file_name));
                        } else if (downloadfilePath == localPushMessageFile) {
                            downloadfileUrl = new URL(downloadUrl + context.getString(R.string.local_push_download_file_name));
                        } else {
                            downloadfileUrl = null;
                        }
                        httpUrlConnection = (HttpURLConnection) downloadfileUrl.openConnection();
                        httpUrlConnection.setRequestMethod("HEAD");
                        httpUrlConnection.connect();

                        responseCode = httpUrlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // fileSize is -1 when the server gives no length, which adds nothing
                            // to the total.
                            fileSize = httpUrlConnection.getContentLength();
                            totalFileSizeCount += Math.max((int) fileSize, 0);
                            downloadFileSizeList.put(downloadfilePath, fileSize);
                        }

                        httpUrlConnection.disconnect();
                    } catch (IOException error) {
                        if (httpUrlConnection != null) {
                            httpUrlConnection.disconnect();
                        }
                        continue;
                    }
                }

                // Second pass: download each queued file in turn, resuming from whatever is on
                // disk.
                for (File targetFile : downloadFileList){

                    HttpURLConnection readFileContent = null;
                    HttpURLConnection connect = null;
                    File downloadfile = null;
                    // The flags and the byte count are reset for each file, so one file's failure
                    // does not stop the other file's version from being recorded.
                    downloadComplete = false;
                    downloadCancel = false;
                    fileSizeCount = 0;
                    // targetFile holds just the resource name, so this is that name inside the
                    // data directory.
                    downloadfile = new File(downloadDirectory + targetFile.toString());
                    // This file's length from its HEAD, -1 when it is not known.
                    fileSize = downloadFileSizeList.containsKey(targetFile) ? downloadFileSizeList.get(targetFile) : -1;

                    if (downloadfile.exists()) {
                        fileSizeCount = (int)downloadfile.length();
                    }

                    // A file already whole on disk needs no request, only the renaming and version
                    // below.
                    if (fileSizeCount == (int)fileSize) {

                        // With nothing on disk the count is 0, so only a reported length of 0
                        // matches, and an unknown length of -1 never does. For example, HEAD said
                        // 5000 and 5000 bytes are on disk.
                        downloadComplete = true;
                    }

                    String fileName = "";
                    // The file is recognised by its resource name appearing in the path; writeFile
                    // ends up at the same path as downloadfile.
                    if (downloadfile.toString().indexOf(settingFile.toString()) != -1) {
                        fileName = context.getString(R.string.setting_download_file_name);
                    } else if (downloadfile.toString().indexOf(localPushMessageFile.toString()) != -1) {
                        fileName = context.getString(R.string.local_push_download_file_name);
                    }
                    File writeFile = new File(downloadDirectory + fileName);

                    // Resume from the size already on disk, or start an empty file
                    if (writeFile.exists()) {
                        fileSizeCount = (int)writeFile.length();
                    } else {
                        fileSizeCount = 0;
                        try {
                            writeFile.createNewFile();
                        } catch (IOException error) {
                            // The request below still runs, but with this flag set its result is
                            // never renamed or recorded.
                            downloadCancel = true;
                        }
                    }

                    try {
                        if (downloadComplete) {
                            // Leaving through finally renames it and records its version.
                            continue;
                        }
                        if (downloadfile.toString().indexOf(settingFile.toString()) != -1) {
                            downloadfileUrl = new URL(downloadUrl + context.getString(R.string.setting_download_file_name));
                        } else if (downloadfile.toString().indexOf(localPushMessageFile.toString()) != -1) {
                            downloadfileUrl = new URL(downloadUrl + context.getString(R.string.local_push_download_file_name));
                        } else {
                            downloadfileUrl = null;
                        }
                        // Two connections to the same URL with the same Range: the text check
                        // below consumes readFileContent's body, so connect supplies the bytes
                        // that are written.
                        readFileContent = (HttpURLConnection) downloadfileUrl.openConnection();
                        connect = (HttpURLConnection) downloadfileUrl.openConnection();

                        readFileContent.setRequestMethod("GET");
                        // Asks for the bytes from the on-disk size onward; 1200 bytes on disk
                        // gives "bytes=1200-".
                        readFileContent.setRequestProperty("Range", String.format("bytes=%d-", fileSizeCount));
                        readFileContent.connect();

                        connect.setRequestMethod("GET");
                        connect.setRequestProperty("Range", String.format("bytes=%d-", fileSizeCount));
                        connect.connect();

                        responseCode = readFileContent.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            InputStream in2 = readFileContent.getInputStream();
                            List<String> lines = new ArrayList<String>();
                            String currentLine;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in2));

                            // The body is read into lines only to be tested; these lines are never
                            // written.
                            currentLine = reader.readLine();
                            while (currentLine != null) {
                                lines.add(currentLine);
                                currentLine = reader.readLine();
                            }
                            reader.close();

                            // An empty body, or a first line that opens an HTML page, means the
                            // file did not come back
                            if (!lines.isEmpty() && !lines.get(0).matches("(?i)<(!doctype|html).*")) {
                                InputStream in = connect.getInputStream();
                                // Opened in append mode, so bytes from an earlier partial run stay
                                // ahead of the new ones.
                                FileOutputStream out = new FileOutputStream(writeFile, true);
                                byte[] buffer = new byte[4096];

                                int bufferLength;
                                bufferLength = in.read(buffer);
                                while (bufferLength != -1) {
                                    out.write(buffer, 0, bufferLength);
                                    fileSizeCount += bufferLength;
                                    // onProgressUpdate ignores this value and reads the shared
                                    // fields instead.
                                    publishProgress(progressFileSizeCount + fileSizeCount);

                                    // Checked once per chunk, after that chunk has been written.
                                    if (isCancelled()) {
                                        downloadCancel = true;
                                        break;
                                    }

                                    bufferLength = in.read(buffer);
                                }
                                out.close();
                            } else {
                                downloadCancel = true;
                            }
                        }

                        // Only a success status completes the file. An exception, an empty or HTML
                        // body or a cancel sets downloadCancel.
                        downloadComplete = responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL;

                    } catch (MalformedURLException error) {
                        downloadCancel = true;
                    } catch (ProtocolException error) {
                        downloadCancel = true;
                    } catch (IOException error) {
                        downloadCancel = true;
                    } finally {
                        if (readFileContent != null) {
                            readFileContent.disconnect();
                        }
                        if (connect != null) {
                            connect.disconnect();
                        }

                        // When incomplete or cancelled, the partial file keeps its download name,
                        // so the next run resumes it through the Range request.
                        if (downloadComplete && !downloadCancel) {

                            // Adds this file's bytes to the finished total before fileSizeCount is
                            // reset for the next file.
                            progressFileSizeCount += fileSizeCount;

                            if (downloadfile.toString().indexOf(settingFile.toString()) != -1) {

                                // Only the in-memory helper is updated here; this method calls
                                // Preference.saveDownloadVersion only below.
                                helper.setSettingVersion(fileVersion.getSettingVersion());

                                File changeSettingFile = new File(downloadDirectory + context.getString(R.string.setting_file));
                                writeFile.renameTo(changeSettingFile);
                            } else if (downloadfile.toString().indexOf(localPushMessageFile.toString()) != -1) {

                                helper.setLocalPushMessageVersion(fileVersion.getLocalPushMessageVersion());

                                File changeLocalPushMessageFile = new File(downloadDirectory + context.getString(R.string.local_push_message_file));
                                writeFile.renameTo(changeLocalPushMessageFile);
                            }
                        }
                    }
                }

                // Both match when each file was either already current or finished in this run.
                // Otherwise the saved download version stays old, so DownloadFileVersionTask still
                // reports a difference on its next check.
                if (helper.getSettingVersion().equals(fileVersion.getSettingVersion()) &&
                    helper.getLocalPushMessageVersion().equals(fileVersion.getLocalPushMessageVersion())) {

                    helper.setDownloadVersion(fileVersion.getDownloadVersion());
                    Preference.saveDownloadVersion(helper);

                } else {
                    // A final file that has never been produced is filled from the bundled asset
                    // of the same name.
                    File savedSettingFile = new File(downloadDirectory + context.getString(R.string.setting_file));
                    File savedLocalPushMessageFile = new File(downloadDirectory + context.getString(R.string.local_push_message_file));

                    boolean stateSettingFile = savedSettingFile.exists();
                    boolean stateLocalPushMessageFile = savedLocalPushMessageFile.exists();

                    if (!stateSettingFile) {
                        copyLocal(context.getString(R.string.setting_file));
                    }

                    if (!stateLocalPushMessageFile) {
                        copyLocal(context.getString(R.string.local_push_message_file));
                    }
                }

                // The result is ignored by onPostExecute and onCancelled.
                return 0L;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                if (context.isFinishing()) {
                    return;
                }
                // The maximum is set on every update because it is known only after the HEAD pass.
                downloadDialog.setMax(totalFileSizeCount);
                downloadDialog.setProgress(progressFileSizeCount + fileSizeCount);
            }

            @Override
            protected void onCancelled(Long unused){
                // A cancelled run closes the dialog but never calls the delegate.
                dismissDownloadDialog();
            }

            @Override
            protected void onPostExecute(Long unused) {

                dismissDownloadDialog();
                // The delegate gets null whatever became of each file.
                delegate.onCompleted(null);
            }

        }.execute("");

    }

    /**
     * Copies the named asset into the app's files directory through openFileOutput, then moves it
     * up beside the downloaded files. The move assumes that directory is the files folder under
     * the data directory, and any IOException ends the copy silently.
     */
    private void copyLocal(String fileName) {
        InputStream is = null;
        FileOutputStream fos = null;
        byte[] buf = new byte[4096];
        String filesDirectory = "";
        filesDirectory = downloadDirectory + "/files/";

        try {
            is = context.getResources().getAssets().open(fileName);
            fos = context.openFileOutput(fileName,Context.MODE_PRIVATE);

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

        }
    }

    /**
     * Clearing the field makes any later call do nothing.
     */
    public void dismissDownloadDialog(){
        if( downloadDialog != null ){
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

}
