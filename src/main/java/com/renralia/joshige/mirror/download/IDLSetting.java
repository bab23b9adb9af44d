package com.renralia.joshige.mirror.download;

/**
 * Download parameters of one resource; DLSetting derives all of them from the URL.
 */
public interface IDLSetting {
	/**
	 * ダウンロードURLを取得する。
	 * 
	 * @return URL
	 */
    public String getDLPath();
    /**
     * 保存したいパスを取得する。
     * 
     * @return path
     */
    public String getSavePath();
    /**
     * バージョンを取得する。
     */
    public long getVersion();
    /**
     * データ情報管理ファイルの名前
     */
    public String getSaveFileKeyName();
    /**
     * ファイル名を取得する
     * 拡張子を含みます
     */
    public String getFileName();
}
