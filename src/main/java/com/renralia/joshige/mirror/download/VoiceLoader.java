/*
 * Voice loader that downloads <site root>/audio/voice/<path>.m4a with version 0, choosing the test
 * or production root by debug_flag.
 */
package com.renralia.joshige.mirror.download;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;

/**
 * ボイスデータの読み込みに使用する。
 */
public class VoiceLoader extends ResourceLoader {

	private String fileName = null;
	private DLSetting setting;

	/**
	 * The path serves both in the URL and as the file name, so "v001" gives
	 * .../audio/voice/v001.m4a and matches an embedded "v001.m4a".
	 */
	public VoiceLoader(String path) throws Exception {
		fileName = path;
		
		String siteUrl;
        if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
            // test server
            siteUrl = App.getInstance().getString(R.string.site_test_url);
        } else {
            siteUrl = App.getInstance().getString(R.string.site_url);
        }
        setting = new DLSetting(siteUrl + "/audio/voice/" + path + ".m4a", 0);
	}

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
		return "voice";
	}


}
