/*
 * Outcome codes returned by the downloader and loaders. NONE marks both failed downloads and
 * missing embedded copies.
 */
package com.renralia.joshige.mirror.download;

public enum DownloadResourceStatus {
	/**
	 * ダウンロード済み
	 */
	DOWNLOADED,
	/**
	 * アプリに同梱されている
	 */
	EMBEDDED,
	/**
	 * ファイルが存在しません(Serverのみ)
	 */
	NOT_FOUND,
	NONE
}
