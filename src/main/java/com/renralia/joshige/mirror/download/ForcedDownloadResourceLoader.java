/*
 * Loader that downloads on every status request, whatever management info is already saved. After
 * a successful download it reads the saved path back from the management store. Any failure,
 * including a network error, is reported as NOT_FOUND, so the embedded-resource list passed in is
 * never consulted.
 */
package com.renralia.joshige.mirror.download;

import com.renralia.joshige.mirror.download.resource.io.ResourceInfoIO;

import java.util.List;

/**
 * 常にダウンロードし直すデータに使用する。
 */
public class ForcedDownloadResourceLoader extends ResourceLoader {

	private DLSetting setting;
	private String resourceType = "";
	private String fileName = null;

	public ForcedDownloadResourceLoader(String path,String resourceType) throws Exception {
		setting = new DLSetting(path, 0);
		// The name comes from the URL without its extension, so ".../data/x.png" gives "x".
		fileName = setting.getNoExtensionFileName();
		this.resourceType = resourceType;
	}

	@Override
	public DownloadResourceStatus getDownloadResourceStatus(List list) throws Exception {
		DownloadResourceStatus status = new ResourceDownloader(getSetting()).forceToDownload();
		if (status == DownloadResourceStatus.DOWNLOADED) {
			if (ResourceInfoIO.resolve(getSetting().getSaveFileKeyName()) != null) {
				saveFilePath = ResourceInfoIO.resolve(getSetting().getSaveFileKeyName()).getSavePath();
			} else {
				return DownloadResourceStatus.NOT_FOUND;
			}
		} else {
			return DownloadResourceStatus.NOT_FOUND;
		}
		return status;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getResourceType() {
		return resourceType;
	}

	@Override
	public IDLSetting getSetting() {
		return setting;
	}
}
