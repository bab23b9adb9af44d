/*
 * Downloads an image from the URL given to the constructor, writes it as a JPEG to an images
 * folder on external storage, and shows a dialog saying whether this worked. doInBackground runs
 * the download and the write and keeps the outcome in _saveImage, which onPostExecute reads on the
 * main thread. The arguments passed to execute and the Long result are not used.
 */
package com.renralia.joshige.mirror.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.dialog.alert.SaveImageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SaveImageAsyncTask extends AsyncTask<String, Integer, Long>
{
    String  _dlImageUrl;
    Activity _mContext;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background step ends.
     */
    boolean _saveImage;

    public SaveImageAsyncTask(Activity context, String url)
    {
        this._dlImageUrl = url;
        this._mContext = context;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected Long doInBackground(String... params)
    {
        _saveImage = saveImage();

        return Long.valueOf(0);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
    }

    @Override
    protected void onPostExecute(Long result)
    {
        String alertMessage;

        if(_saveImage) {
            alertMessage = _mContext.getString(R.string.image_saved_message);
        } else {
            alertMessage = _mContext.getString(R.string.image_failed_message);
        }
        new SaveImageDialog(_mContext, alertMessage).show();
    }

    private boolean saveImage()
    {
        try
        {
            // A non-200 response or undecodable data gives null, which fails before a file is
            // opened.
            Bitmap imgBuffer = getBitmapImage();
            if (imgBuffer == null) {
                return false;
            }

            // Only the MEDIA_MOUNTED state counts as writable, so read-only or absent storage
            // returns false without writing.
            if (this.sdcardWriteReady()) {                                                          //SDカードへの書き込みが可能かチェック
                File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/images/");

                if (!dir.exists()) {                                                                  //フォルダが存在しなければ作成
                    // mkdir creates one level only and its result is not checked; if the folder is
                    // still missing, the FileOutputStream below throws and the method returns
                    // false.
                    dir.mkdir();
                }

                String fileName = dir.getAbsolutePath() + "/"  +  System.currentTimeMillis() + ".jpg"; //ファイル名

                FileOutputStream out = new FileOutputStream(fileName);                                  //下記、ファイル出力

                // Quality 100 is the highest JPEG setting. The stream is flushed and closed before
                // the scan, so the file is complete when it is indexed.
                imgBuffer.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
                out.close();

                //メディアスキャナーの利用
                String[] paths = new String[]{fileName};
                String[] mimeTypes = new String[]{"image/jpeg"};
                // Asks the media scanner to index the new file so gallery apps can list it. The
                // null callback means the scan result is not awaited.
                MediaScannerConnection.scanFile(_mContext.getApplicationContext(), paths, mimeTypes, null);
            } else {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    private Bitmap getBitmapImage() {

        Bitmap bitmap=null;
        HttpURLConnection con=null;
        try{
            URL imgUrl=new URL(_dlImageUrl);
            con=(HttpURLConnection)imgUrl.openConnection();
            con.setRequestMethod("GET");
            con.connect();
            // Only HTTP 200 is decoded; other codes, connection errors and undecodable bytes all
            // leave bitmap null.
            if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
                bitmap= BitmapFactory.decodeStream(con.getInputStream());
            }
        }
        catch (Throwable tr){
        }
        finally {
            if(con != null){
                con.disconnect();
            }
        }
        return bitmap;
    }

    private boolean sdcardWriteReady(){
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }
}
