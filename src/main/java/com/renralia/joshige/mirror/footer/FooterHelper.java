/*
 * Drives the footer buttons of a WebviewActivity. setFooter gets a button list for a footer type
 * from FooterButtonFactory, passes it to the activity, and may add the recommend button at number
 * 5. setAllbuttonEnable resolves the list for the type currently held by FooterType and toggles
 * those buttons.
 */
package com.renralia.joshige.mirror.footer;

import android.widget.Button;

import com.renralia.joshige.mirror.WebviewActivity;

import java.util.ArrayList;

public class FooterHelper {
	/**
	 * Button numbers run from FOOTER_NUMBER_MIN to FOOTER_NUMBER_MAX, and the recommend button
	 * always takes number 5.
	 */
	private final static int FOOTER_NUMBER_MAX = 5;
	private final static int FOOTER_NUMBER_MIN = 2;
	private final static int FOOTER_NUMBER_RECOMMEND = 5;

	WebviewActivity activity = null;

	public FooterHelper(WebviewActivity act) {
		this.activity = act;
	}

	public void setFooter(FooterType footerType, boolean isRecommend) throws Exception {
		FooterButtonFactory footerButtonFactory = new FooterButtonFactory(activity);
		ArrayList<String> footerArray = footerButtonFactory.createFooterForType(footerType);
		activity.setFooterParams(footerArray);
		// ＜＜おすすめゲーム＞＞が割り当てられるのは、 FooterNumber が 5 の時のみ
		if (isRecommend) {
			new ButtonFactory(activity, "recommend",
				FOOTER_NUMBER_RECOMMEND).create();
		}
	}

	public void setRecommend() throws Exception {
		new ButtonFactory(activity, "recommend",
			FOOTER_NUMBER_RECOMMEND).create();
	}

	private ArrayList<String> getFooterList() throws Exception {
		FooterButtonFactory footerButtonFactory = new FooterButtonFactory(activity);
		return footerButtonFactory.resolveFooterList(FooterType.getFooterType());
	}

	/**
	 * すべてのボタンのenable切り替えを行う
	 */
	public void setAllbuttonEnable(boolean isEnable) throws Exception {
		ArrayList<String> footerArray = getFooterList();
		// Numbering starts at 2 and stops after 5, so at most four buttons change: a six-item list
		// touches 2, 3, 4, 5, while a two-item list touches only 2 and 3.
		int buttonId = FOOTER_NUMBER_MIN;
		for (String item : footerArray) {
			FooterButtonSettings settings = new FooterButtonSettings();
			settings.setButtonNumber(buttonId);
			Button btn = (Button) activity.findViewById(settings.getButtonNumber());
			btn.setEnabled(isEnable);
			buttonId++;
			if (buttonId > FOOTER_NUMBER_MAX) {
				break;
			}
		}
	}
}
