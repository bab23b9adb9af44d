/*
 * Background-music loader that builds its download setting once in the constructor from the site
 * root, the bgm folder and the given name, with version 0.
 */
package com.renralia.joshige.mirror.download;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;

public class BgmLoader extends ResourceLoader {

	private String fileName = null;
	private DLSetting setting;

	public BgmLoader(String path) throws Exception {
		fileName = path;
		String siteUrl;
		// Only the exact string "1" selects the test server; any other value uses the production
		// root.
		if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
			// test server
			siteUrl = App.getInstance().getString(R.string.site_test_url);
		} else {
			siteUrl = App.getInstance().getString(R.string.site_url);
		}
		// For example, path "title" gives <site>/audio/bgm/title.m4a, so the path must not carry
		// the extension itself.
		setting = new DLSetting(siteUrl + "/audio/bgm/" + path + ".m4a", 0);
	}

	@Override
	protected IDLSetting getSetting() throws Exception {
		return setting;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getResourceType() {
		return "bgm";
	}
}
