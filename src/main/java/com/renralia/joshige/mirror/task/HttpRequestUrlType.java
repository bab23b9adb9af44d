/*
 * Names which server a request goes to and builds the request's full URL from a path.
 */
package com.renralia.joshige.mirror.task;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;

public enum HttpRequestUrlType {
		JOSHIGE,
		SITE,
		CHARGE;

		/**
		 * CHARGE returns the path unchanged as a complete URL. JOSHIGE gets the joshige base and
		 * any other type the site base, each using the test base when debug_flag is "1". A null
		 * type throws on equals.
		 */
		public static String getUrl(HttpRequestUrlType type, String path) {
	    	 if (type.equals(HttpRequestUrlType.CHARGE)) {
	    		 return path;
	    	 } else if (type.equals(HttpRequestUrlType.JOSHIGE)) {
	    		 if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
	    			 return App.getInstance().getString(R.string.joshige_test_url) + path;
	    		 } else {
	    			 return App.getInstance().getString(R.string.joshige_url) +  path;
	    		 }
	    	 } else {
	    		 if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
	    			 return App.getInstance().getString(R.string.site_test_url) + path;
	    		 } else {
	    			 return App.getInstance().getString(R.string.site_url) + path;
	    		 }
	    	 }
	     }

}
