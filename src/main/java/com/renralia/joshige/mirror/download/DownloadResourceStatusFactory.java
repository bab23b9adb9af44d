/*
 * Fallback check after a failed download that reports EMBEDDED when the bundled file list contains
 * the name plus ".m4a", and NONE otherwise. For example, res "title" matches "title.m4a".
 */
package com.renralia.joshige.mirror.download;

import java.util.List;

public class DownloadResourceStatusFactory {
	private String res;
	private List<String> hasResourceList;

	public DownloadResourceStatusFactory(String res, List<String> hasResourceList){
		this.hasResourceList = hasResourceList;
		this.res = res;
	}

	public DownloadResourceStatus create() {

        if(hasResource()) {
            return DownloadResourceStatus.EMBEDDED;
        } else {
        	return DownloadResourceStatus.NONE;
        }
    }

    private boolean hasResource() {
        return hasResourceList.contains(res + ".m4a");
    }
}
