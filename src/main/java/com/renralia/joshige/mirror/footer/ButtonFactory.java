/*
 * Builds one footer button. It gets the button's settings string either by name from the assets
 * file footer/button.xml or as a direct argument, and parses it into FooterButtonSettings. It then
 * finds the Button view, loads its background from the site's footer image folder with a bundled
 * drawable as fallback, wires its click command and sets whether it is enabled. create uses
 * buttonName, which only the three-argument constructor sets.
 */
package com.renralia.joshige.mirror.footer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import com.applidium.shutterbug.utils.ShutterbugManager;
import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.util.ResIdGetter;
import com.renralia.joshige.mirror.util.XPathEvaluator;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import net.vvakame.util.jsonpullparser.JsonFormatException;

import org.xml.sax.SAXException;

public class ButtonFactory {
	/**
	 * Appended to the site base URL, followed by the image file name.
	 */
	private static final String FOOTER_IMAGE_DOWNLOAD_URL = "/files/appli_downloads/nativeapp/images/footer/";

	private final String buttonSettingFileName = "footer/button.xml";
	private WebviewActivity activity;

	private String buttonName;
	/**
	 * The button's position in the footer; FooterButtonSettings maps it to a ButtonN view id.
	 */
	private int buttonNumber;

	public ButtonFactory(WebviewActivity activity, String buttonName,
			int buttonNumber) {
		this.activity = activity;
		this.buttonName = buttonName;
		this.buttonNumber = buttonNumber;
	}

	public ButtonFactory(WebviewActivity activity, int buttonNumber) {
		this.activity = activity;
		this.buttonNumber = buttonNumber;
	}

	public void create() throws IOException, JsonFormatException,
			SAXException, ParserConfigurationException {
		String footerParam = getFooterParamForButtonName(buttonName);
		this.createForParam(footerParam);
	}

	public void createForParam(String footerParam) throws IOException,
			JsonFormatException, SAXException, ParserConfigurationException {
		FooterButtonSettings bs = FooterButtonSettingsGen.get(footerParam);
		// This slot decides which view is used, unless the settings carry a positive sort number.
		bs.setButtonNumber(buttonNumber);
		createButton(bs);		
	}

	private void createButton(FooterButtonSettings bs) {

		Button btn = (Button) activity.findViewById(bs.getButtonNumber());
		String updateAt = "";
		
		// A non-empty update time adds a query such as ?datatime=<millis>, so a changed time gives
		// a different URL. If parsing fails, the query is left off and the plain URL is used.
		if(bs.getUpdateAt().length() > 0){
			try {
				updateAt = "?" + bs.getDatetimeParam();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		StringBuilder imageUrl = new StringBuilder();
		
		// A debug_flag resource equal to "1" switches the host to the test site.
		if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
			imageUrl.append(App.getInstance().getString(R.string.site_test_url));
		} else {
			imageUrl.append(App.getInstance().getString(R.string.site_url));
		}
		
		imageUrl.append(FOOTER_IMAGE_DOWNLOAD_URL);
		// Example: with fileName back.png and an update time set, the URL is base +
		// FOOTER_IMAGE_DOWNLOAD_URL + back.png?datatime=<millis>.
		imageUrl.append(bs.getFileName()).append(updateAt);

		// The fallback drawable is looked up by the file name without its extension, for example
		// back for back.png. It is applied only when the id is above 0.
		int imageId = ResIdGetter.toImgId(bs.getBaseFileName());
		setImageOfButton(btn, imageUrl.toString(), imageId);
		setOnClickListenerOfButton(btn, bs.getCommand(), bs.getUrl());
		btn.setEnabled(bs.getEnableFlag() == 1);
	}
	
	private void setImageOfButton(final Button button, String url,
			final int imageId) {
		// The download runs asynchronously, so the background is set later, from the callbacks.
		ShutterbugManager.getSharedImageManager(activity.getBaseContext())
				.download(url, new ShutterbugManager.ShutterbugManagerListener() {
					@Override
					public void onImageSuccess(ShutterbugManager shutterbugManager, Bitmap bitmap, String url) {
						BitmapDrawable drawable = new BitmapDrawable(activity
								.getBaseContext().getResources(), bitmap);
						// setBackground exists only from API 16 (Jelly Bean), so older devices use
						// setBackgroundDrawable.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							button.setBackgroundDrawable(drawable);
						} else {
							button.setBackground(drawable);
						}
					}

					@Override
					public void onImageFailure(ShutterbugManager shutterbugManager, String url) {
						if (imageId > 0) {
							button.setBackgroundResource(imageId);
						}
					}
				});
	}

	/**
	 * weblink and recommend pass the settings URL to activity.loadUrl. Any command not listed here
	 * does nothing when clicked.
	 */
	private void setOnClickListenerOfButton(Button button, final String command,
			final String url) {

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (command.equals("back")) {
					activity.back();
				} else if (command.equals("reload")) {
					activity.ReloadButton_OnClick();
				} else if (command.equals("weblink")
						|| command.equals("recommend")) {
					activity.loadUrl(url);
				} else if (command.equals("support")) {
					activity.MenuButton_OnClick();
				}
			}
		});
	}

	/**
	 * Reads the text of the XPath /button/<buttonName> from the assets file, for example
	 * /button/back.
	 */
	String getFooterParamForButtonName(String buttonName) throws IOException,
			JsonFormatException, SAXException, ParserConfigurationException {

		InputStream is = activity.getResources().getAssets()
				.open(buttonSettingFileName);
		XPathEvaluator xPathEvaluator = new XPathEvaluator(is);
		return xPathEvaluator.getString("/button/" + buttonName);

	}
}
