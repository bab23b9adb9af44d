/*
 * Downloads one resource described by an IDLSetting into <savePath>/<fileName> and records a
 * ResourceInfo through ResourceInfoIO. The constructor reads any existing record once and creates
 * the save folder. The public entry points then download by version and file presence, by file
 * presence only, or always. Network and HTTP outcomes become DownloadResourceStatus values rather
 * than exceptions.
 */
package com.renralia.joshige.mirror.download;

import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.download.resource.ResourceInfo;
import com.renralia.joshige.mirror.download.resource.io.ResourceInfoIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * リソースのダウンロード処理
 */
public class ResourceDownloader {

	private String savePath;
	private IDLSetting setting;
	private ResourceInfo managementFileResInfo;

	public ResourceDownloader(IDLSetting setting) throws Exception {
		this.setting = setting;
		// This is null when nothing is recorded for this key, and the checking entry points then
		// download unconditionally.
		managementFileResInfo = ResourceInfoIO.resolve(setting.getSaveFileKeyName());
		savePath = getFilePath();
	}

	/**
	 * 最新かどうかを先に確認する
	 */
	public void downloadIfNeededAfterCheckManagementFile() throws Exception {
		// BGMが再生中の場合、ダウンロード処理は無効。
		BgmPlayer player = BgmPlayer.getInstance();
		if (player.isPlaying(setting.getSaveFileKeyName())) {
			return;
		}
		// 管理ファイルがない場合
		if (null == managementFileResInfo) {
			download();
		} else {
			// 管理ファイルは最新かどうかを確認し、管理ファイルの情報は最新の状態と同じ場合、実在ファイルをチェック
			if (!managementFileResInfo.isNew(setting.getVersion())) {
				downloadIfNeededAfterCheckActualFile();
			// 管理ファイルは最新ではありません
			} else {
				download();
			}
		}
	}
	/**
	 * Used at play time, this ignores the version and downloads only when the record or the file
	 * is missing.
	 */
	public DownloadResourceStatus downloadIfNeededAfterCheckManagementFileOnPlayMedia() throws Exception {
		// 管理ファイルがない場合
		DownloadResourceStatus resourceStatus;
		if (null == managementFileResInfo) {
			resourceStatus = download();
		} else {
			// 実在ファイルをチェック
			resourceStatus = downloadIfNeededAfterCheckActualFile();
		}
		return resourceStatus;
	}

	/**
	 * 強制ダウンロードする
	 */
	public DownloadResourceStatus forceToDownload() throws Exception {
		return download();
	}

	/**
	 * This checks presence at savePath only, and a record whose file is gone leads to a fresh
	 * download that replaces the record.
	 */
	private DownloadResourceStatus downloadIfNeededAfterCheckActualFile() throws Exception {
		// 実在ファイルを確認する
		// 存在しない場合
		if (!new File(savePath).exists()){
			return download();
		} else {
			// ファイルが存在するので管理ファイルを保存する
			ResourceInfoIO.saveInfo(managementFileResInfo);
			return DownloadResourceStatus.DOWNLOADED;
		}
	}

	private DownloadResourceStatus download() throws Exception {

		HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;

        final int BLOCK_BYTE = 5120;

        try {

            // Create Connection
            URL url = new URL(setting.getDLPath());
            conn = (HttpURLConnection) url.openConnection();
            // A timeout throws, which the catch turns into NONE rather than NOT_FOUND.
            conn.setReadTimeout(30000); //30秒
            conn.setConnectTimeout(30000); //30秒
            conn.setRequestMethod("GET");
            conn.connect();

            int responsecode = conn.getResponseCode();

            //サーバー側がエラーの場合
            if (responsecode != HttpURLConnection.HTTP_OK)
            {
                return DownloadResourceStatus.NOT_FOUND;
            }

            // recieve response as inputStream
            is = conn.getInputStream();

            //HTMLが返された場合はファイルが存在しないとみなす
            String contentType = conn.getContentType();
            // This check also precedes opening the output stream, so an error page never
            // overwrites the saved file.
            if(contentType != null && contentType.contains("text/html"))
            {
            	return DownloadResourceStatus.NOT_FOUND;
            }

            // save file
            if (is == null) {
            	return DownloadResourceStatus.NOT_FOUND;
            } else {
            	// Opening with append set to false truncates any previous copy, and from here on a
            	// failure deletes the partial file.
            	fos = new FileOutputStream(savePath, false);
            	// write file in 5K byte
            	byte[] buf = new byte[BLOCK_BYTE];
            	int size = 0;
            	// The loop copies until read reports the end of the stream with -1.
            	while( (size = is.read(buf) ) > 0 ){
            		fos.write(buf, 0, size);
            	}
            }

            // 管理ファイルの保存
            ResourceInfo info = new ResourceInfo(setting.getSaveFileKeyName(), savePath);
            info.setVersion(setting.getVersion());
            ResourceInfoIO.saveInfo(info);

            return DownloadResourceStatus.DOWNLOADED;

        } catch(Exception e) {
            // Network and I/O errors map to NONE, which ResourceLoader uses to check embedded
            // copies. A file cut off mid-transfer is deleted, so the next check downloads it again.
            if (fos != null) {
                new File(savePath).delete();
            }
            return DownloadResourceStatus.NONE;
        } finally {
            // Cleanup runs on every return path, including the early NOT_FOUND returns, and a
            // close failure here propagates to the caller.
            if(conn != null)conn.disconnect();
            if(is != null)is.close();
            if(fos != null)fos.close();
        }
	}

	/**
	 * 保存先ファイルのパスを取得する
	 */
	private String getFilePath() {
		// mkdir creates only the final folder and its result is ignored. For example,
		// <dataDir>/bgm plus title.m4a gives <dataDir>/bgm/title.m4a.
		String internalPath = setting.getSavePath();
		new File(internalPath).mkdir();
		return internalPath+"/"+setting.getFileName();
	}
}
