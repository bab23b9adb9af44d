/*
 * Builds a whole footer. For a FooterType it reads a comma-separated list of button names from the
 * assets file footer/footer_setting.xml, and ButtonFactory turns each name into a settings string.
 * The buttons are then created in order as Button1, Button2 and so on. The settings strings are
 * returned, and createFooterForParams accepts them again.
 */
package com.renralia.joshige.mirror.footer;

import android.content.Context;

import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.util.XPathEvaluator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FooterButtonFactory {
	public WebviewActivity activity;
	public Context context;

	private String footerSetting = "footer/footer_setting.xml";

	public FooterButtonFactory(WebviewActivity activity) {
		this.activity = activity;
	}

	public ArrayList<String> createFooterForType(FooterType ft)
			throws Exception {

		ArrayList<String> footerParams = getFooterParamsForType(ft);
		createFooterForParams(footerParams);
		return footerParams;
	}

	/**
	 * Exactly six settings strings are needed; null or any other count leaves the footer
	 * untouched. Slots are numbered from 1 in list order.
	 */
	public void createFooterForParams(ArrayList<String> footerParams)
			throws Exception {

		if (footerParams == null) {
			return;
		}

		if (footerParams.size() != 6) {
			return;
		}

		int count = 1;

		for (String param : footerParams) {
			ButtonFactory bf = new ButtonFactory(activity, count);
			bf.createForParam(param);

			count++;
		}
	}

	public ArrayList<String> resolveFooterList(FooterType ft)
			throws SAXException, ParserConfigurationException, IOException {
		ArrayList<String> resultList = new ArrayList<String>();

		InputStream is = activity.getResources().getAssets()
				.open(footerSetting);
		XPathEvaluator xPathEvaluator = new XPathEvaluator(is);
		String json = xPathEvaluator.getString("/footer/" + ft.toString());

		// Split without trimming, so spaces around commas stay part of the names.
		String[] buttonList = json.split(",");

		for (int i = 0; i < buttonList.length; i++) {
			resultList.add(buttonList[i]);
		}
		return resultList;
	}

	/**
	 * These ButtonFactory objects are used only to look up settings strings; no button is built
	 * here.
	 */
	private ArrayList<String> getFooterParamsForType(FooterType ft)
			throws Exception {
		ArrayList<String> buttonList = resolveFooterList(ft);
		ArrayList<String> footerParamList = new ArrayList<String>();
		if (buttonList == null) {
			return null;
		}

		int count = 1;
		for (String buttonName : buttonList) {
			ButtonFactory bf = new ButtonFactory(activity, count++);
			String param = bf.getFooterParamForButtonName(buttonName);
			footerParamList.add(param);
		}

		return footerParamList;
	}


}
