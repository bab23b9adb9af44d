/*
 * Maps a resource name to its id in the app's own package for drawable, string, id, raw and
 * integer types, using Resources.getIdentifier at run time. A name that matches nothing yields 0,
 * which a later getString or getInteger call rejects with Resources.NotFoundException.
 */
package com.renralia.joshige.mirror.util;

import com.renralia.joshige.mirror.App;

public class ResIdGetter {

	/**
	 * 画像ID取得
	 */
	public static int toImgId(String name){
		return App.getInstance().getResources().getIdentifier( name, "drawable",
				App.getInstance().getPackageName() );
	}
	
	/**
	 * 文字列ID取得
	 */
	public static int toStrId(String name){
		return App.getInstance().getResources().getIdentifier( name, "string",
				App.getInstance().getPackageName() );
	}
	
	/**
	 * ビューID取得
	 */
	public static int getlayoutId(String name){
		return App.getInstance().getResources().getIdentifier( name, "id",
				App.getInstance().getPackageName() );
	}
	
	/**
	 * BGMID取得
	 */
	public static int getBgmId(String name) {
		return App.getInstance().getResources().getIdentifier(name, "raw",
				App.getInstance().getPackageName());
	}

	
	/**
	 * 数値ID取得
	 */
	public static int getIntegerId(String name) {
		return App.getInstance().getResources().getIdentifier(name, "integer",
				App.getInstance().getPackageName());
	}
}
