/*
 * Base for audio loaders whose getDownloadResourceStatus runs the play-time download check, then
 * takes the saved path from the management record if one exists. Only when no record exists and
 * the download returned NONE does it fall back to the embedded-file list. A NOT_FOUND result stays
 * NOT_FOUND. getSavePath stays null until a status call finds a record.
 */
package com.renralia.joshige.mirror.download;

import com.renralia.joshige.mirror.download.resource.ResourceInfo;
import com.renralia.joshige.mirror.download.resource.io.ResourceInfoIO;

import java.util.List;

public abstract class ResourceLoader {

	protected String saveFilePath = null;

	public DownloadResourceStatus getDownloadResourceStatus(List list) throws Exception {
		DownloadResourceStatus status = new ResourceDownloader(getSetting()).downloadIfNeededAfterCheckManagementFileOnPlayMedia();
		// 管理ファイルが存在する場合
		ResourceInfo info = ResourceInfoIO.resolve(getSetting().getSaveFileKeyName());
		if (info != null) {
			saveFilePath = ResourceInfoIO.resolve(getSetting().getSaveFileKeyName()).getSavePath();
		} else {
			// ダウンロードに失敗した場合は同梱リソースを確認する
			if(status==DownloadResourceStatus.NONE)status=new DownloadResourceStatusFactory(getFileName(),list).create();
		}
		return status;
	}

	public abstract String getFileName();

	protected abstract IDLSetting getSetting() throws Exception;

	/**
	 * リソースの種類を返す
	 */
	public abstract String getResourceType();

	public String getDownloadPath() throws Exception{
		return getSetting().getDLPath();
	}

	public String getSavePath() throws Exception{
		return saveFilePath;
	}
}
