/*
 * Holds one footer button's settings and derives values from them. It works out the view id from a
 * sort number or slot, the link URL from the command plus either a plain url or a resource key
 * with a UrlType, the image base name, and a datatime query from the update time. The command and
 * updateAt getters return "" instead of null.
 */
package com.renralia.joshige.mirror.footer;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.util.ResIdGetter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FooterButtonSettings {

	private int buttonNumber;
	private int sortNumber;
	private String fileName;
	private String command; // コマンド
	private String function;
	private int enableFlag; // ボタンが有効かのフラグ
	private String updateAt; // ダウンロード抑制

	private String url; // リンク先
	private String urlInfo;
	private String urlType;

	/**
	 * A positive sort number wins: sortNumber 3 gives the id of Button3 whatever slot was set.
	 * Otherwise the id stored by setButtonNumber is returned.
	 */
	public int getButtonNumber() {
		
		int sortNumber = this.getSortNumber();
		if(sortNumber > 0){
			String buttonName = "Button" + String.valueOf(sortNumber);
			return ResIdGetter.getlayoutId(buttonName);
		}
		return buttonNumber;
	}

	/**
	 * Stores the resolved view id, not the number itself: 2 becomes the id of Button2.
	 */
	public void setButtonNumber(int buttonNumber) {
		String buttonName = "Button" + String.valueOf(buttonNumber);
		this.buttonNumber = ResIdGetter.getlayoutId(buttonName);
	}

	/**
	 * An empty command, back, reload or support needs no link and gets "". When urlInfo and
	 * urlType are both set, urlInfo names a string resource that serves as the base for UrlType.
	 * Otherwise the plain url is returned, which may be null.
	 */
	public String getUrl() {
		if(command == null || command.length() == 0 
				|| command.equals("back") || command.equals("reload") || command.equals("support")){
			return "";
		}
		
		if(urlInfo != null && urlType != null){
			int strResouceId = ResIdGetter.toStrId(urlInfo);
			String base = App.getInstance().getString(strResouceId);
			return UrlType.toEnum(urlType).getUrl(base);
		}
		
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlInfo() {
		return urlInfo;
	}

	public void setUrlInfo(String urlInfo) {
		this.urlInfo = urlInfo;
	}

	public UrlType getUrlType() {
		return UrlType.toEnum(urlType);
	}

	public void setUrlType(String urlType) {
		this.urlType = urlType;
	}

	public int getSortNumber() {
		return sortNumber;
	}

	public void setSortNumber(int sortNumber) {
		this.sortNumber = sortNumber;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Removes only the last extension: back.png gives back and a.b.png gives a.b. Names with no
	 * dot, or whose only dot is the first character, are returned whole.
	 */
	public String getBaseFileName(){
		if(fileName == null){
			return "";
		}

		int i = fileName.lastIndexOf('.');
		if(i == -1){
			return this.fileName;
		}else if(i == 0){
			return this.fileName;			
		}else{
			return this.fileName.substring(0, i);
		}
	}
	
	public String getCommand() {
		return command == null ? "" : command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public int getEnableFlag() {
		return enableFlag;
	}

	public void setEnableFlag(int enableFlag) {
		this.enableFlag = enableFlag;
	}

	public String getUpdateAt() {
		return updateAt == null ? "" : updateAt;
	}

	public void setUpdateAt(String updateAt) {
		this.updateAt = updateAt;
	}

	/**
	 * Parses updateAt strictly as yyyy-MM-dd HH:mm:ss in the default time zone and returns
	 * datatime= followed by epoch milliseconds. A value in any other form throws ParseException.
	 */
	public String getDatetimeParam() throws ParseException {

		if (this.getUpdateAt().length() <= 0) {
			return "";
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setLenient(false);
		Date date = sdf.parse(this.getUpdateAt());
		return "datatime=" + date.getTime();
	}
}
