/*
 * Derives everything the downloader needs from one URL: the local folder (app data directory plus
 * the URL's parent folder name), the management key (folder/name without extension) and the file
 * name with extension. All values are computed once in the constructor and then only read.
 */
package com.renralia.joshige.mirror.download;

import android.net.Uri;

import com.renralia.joshige.mirror.App;

import java.io.File;

/**
 * <pre>
 * 準備:
 * 1. ダウンロードURLを取得する
 * 2. バージョンを確認する
 * 3. 保存するデータ情報管理ファイルの名前を取得する
 * 4. データを保存するパスを取得する
 * </pre>
 */
public class DLSetting implements IDLSetting {

	private String dlPath;
	private long version;
	private String saveFileKeyName;
	private String savePath;
	private String fileName;

	public DLSetting(String dlPath, long version) throws Exception {
		this.dlPath = dlPath;
		this.version = version;

		// For <site>/audio/bgm/title.m4a the prefix is "bgm", giving savePath <dataDir>/bgm, key
		// "bgm/title" and fileName "title.m4a".
		String saveKeyPrefix = getTargetFolderName(dlPath);

		savePath = getSaveFilePath(saveKeyPrefix);

		saveFileKeyName = saveKeyPrefix
				+ "/" + getNoExtensionFileName();

		Uri uri = Uri.parse(dlPath);
		fileName = new File(uri.getPath()).getName();
	}

	@Override
	public String getDLPath() {
		return dlPath;
	}

	@Override
	public String getSavePath() {
		return savePath;
	}

	@Override
	public long getVersion() {
		return version;
	}

	@Override
	public String getSaveFileKeyName() {
		return saveFileKeyName;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	private String removeFileExtension(String path) {
        // A leading dot at index 0 keeps the name whole, so ".nomedia" stays as is, while
        // "title.m4a" becomes "title".
        int index = path.lastIndexOf('.');
        if (index == -1) {
            return path;
        } else if (index == 0) {
            return path;
        } else {
            return path.substring(0, index);
        }
    }

	private String getTargetFolderName(String dlpath) {
		if (new File(dlpath).isDirectory()) {
			return dlpath.substring(dlpath.lastIndexOf("/") + 1);
		} else {
			// This takes the last segment before the final slash, which is the parent folder name.
			// A path with no slash makes substring(0, -1) throw.
			String tmp = dlpath.substring(0, dlpath.lastIndexOf("/"));
			return tmp.substring(tmp.lastIndexOf("/") + 1);
		}
	}

	private String getSaveFilePath(String category) {
		String saveFilePath = App.getInstance().getApplicationInfo().dataDir + File.separator;
		return saveFilePath + category;
	}

	/**
	 * URLからファイル名を抽出する
	 */
	public String getNoExtensionFileName() {
		Uri uri = Uri.parse(getDLPath());
		return removeFileExtension(new File(uri.getPath()).getName());
	}
}
