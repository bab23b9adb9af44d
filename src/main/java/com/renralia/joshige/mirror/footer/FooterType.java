/*
 * Classifies a URL into a footer kind and keeps the latest result in a static field shared by all
 * callers. setFooterType computes and stores it, and getFooterType() reads it, returning ETC until
 * a set succeeds.
 */
package com.renralia.joshige.mirror.footer;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.BaseActivity;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.UriWrapper;

public enum FooterType {
	TRANSFER, JSG, ETC;

	private final static FooterType defValue = FooterType.ETC;
	private static FooterType footerType = null;

	/**
	 * Names match ignoring case, so "jsg" gives JSG; an unknown string gives ETC, and null throws
	 * NullPointerException.
	 */
	static public final FooterType toEnum(String str) {
		for (FooterType value : FooterType.values()) {
			if (str.equalsIgnoreCase(value.toString())) {
				return value;
			}
		}
		return defValue;
	}

	public static void setFooterType(String url) {
		// If classification throws, the stored kind keeps its earlier value.
		try {
			footerType = FooterType.getFooterType(url);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static FooterType getFooterType() {
		if (footerType != null) {
			return footerType;
		} else {
			// 未設定の場合は既定値
			return defValue;
		}
	}

	/**
	 * フッター種別を取得する。
	 * @param url
	 * @return
	 */
	public static FooterType getFooterType(String url) throws Exception {
		JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
		String joshigeUrl;
		// A debug_flag of "1" compares against the test base URL. URLs under the base give
		// TRANSFER or JSG depending on BaseActivity.checkTransfer, and all others give ETC.
		if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
			joshigeUrl = App.getInstance().getString(R.string.joshige_test_url);
		} else {
			joshigeUrl = App.getInstance().getString(R.string.joshige_url);
		}

		if (UriWrapper.containsPath(url, joshigeUrl)) {
			// 引継ぎ状態か否かで分ける
			if (BaseActivity.checkTransfer()) {
				// あり
				return FooterType.TRANSFER;
			} else {
				// なし
				return FooterType.JSG;
			}
		}
		else {
			// どこにも該当しない
			return FooterType.ETC;
		}
	}
}
