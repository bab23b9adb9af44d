/*
 * Reads string and integer resource values by resource name, resolving each name to an id through
 * ResIdGetter first.
 */
package com.renralia.joshige.mirror.util;

import com.renralia.joshige.mirror.App;

public class ResGetter {

	/**
	 * 文字列を取得
	 */
	public static String getStr(String name){
		return App.getInstance().getString( ResIdGetter.toStrId(name) );
	}
	
	/**
	 * 数値を取得
	 */
	public static int getInteger(String name){
		return App.getInstance().getResources().getInteger( ResIdGetter.getIntegerId(name) );
	}
}
