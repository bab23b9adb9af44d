/*
 * Turns a URL-type name into an enum and rewrites a URL according to that type through
 * JsgCommonHelper.
 */
package com.renralia.joshige.mirror.footer;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.JsgCommonHelper;

public enum UrlType {
	JOSHIGE, SITE, RECOMMEND;

	private final static UrlType defValue = UrlType.SITE;

	/**
	 * Names match ignoring case, and unknown names fall back to SITE.
	 */
	static public final UrlType toEnum(String str) {
		for (UrlType value : UrlType.values()) {
			if (str.equalsIgnoreCase(value.toString())) {
				return value;
			}
		}
		return defValue;
	}

	public String getUrl(String url) {
		JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
		if (this.equals(SITE)) {
			url = jsgCommonHelper.setSiteUrl(url);
		} else if (this.equals(RECOMMEND)) {
			// 末尾にアプリIDを追加して返す
			String gameId;
			// The app id, test or production depending on debug_flag, is appended by plain
			// concatenation before setJsgUrl, so url must already end where the id belongs.
			if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
				gameId = App.getInstance().getString(R.string.test_app_id);
			} else {
				gameId = App.getInstance().getString(R.string.app_id);
			}
			url = jsgCommonHelper.setJsgUrl(url + gameId);
		} else {
			// JOSHIGE の場合
			url = jsgCommonHelper.setJsgUrl(url);
		}
		return url;
	}
}
