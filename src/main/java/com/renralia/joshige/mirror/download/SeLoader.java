/*
 * Sound-effect loader that downloads <site root>/audio/se/<path>.m4a with version 0, where the
 * site root is the test URL when debug_flag is "1" and the production URL otherwise.
 */
package com.renralia.joshige.mirror.download;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;

public class SeLoader extends ResourceLoader {

	private String fileName = null;
	private DLSetting setting;

	public SeLoader(String path) throws Exception {
		fileName = path;
		
		String siteUrl;
        if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
            // test server
            siteUrl = App.getInstance().getString(R.string.site_test_url);
        } else {
            siteUrl = App.getInstance().getString(R.string.site_url);
        }
        setting = new DLSetting(siteUrl + "/audio/se/" + path + ".m4a", 0);
	}

	/**
	 * This returns the bare path, which the embedded-file check extends with ".m4a".
	 */
	@Override
	public String getFileName() {
		return fileName;
	}


	@Override
	public IDLSetting getSetting() {
		return setting;
	}

	@Override
	public String getResourceType() {
		return "se";
	}

}
