/*
 * Adapts an android.net.Uri to ParameterHolder so query parameters can be read by name, and offers
 * a static host-plus-path containment test between two URLs.
 */
package com.renralia.joshige.mirror.util;

import android.net.Uri;

public class UriWrapper implements ParameterHolder {
    private Uri uri;

    public UriWrapper(Uri uri) {
        this.uri = uri;
    }
    
    public UriWrapper(String uri) {
        this.uri = Uri.parse(uri);
    }

    @Override
    public String getString(String key) throws Exception {
        // An absent key gives null and then NullPointerException, so check containsParam first.
        return uri.getQueryParameter(key).trim();
    }

    @Override
    public int getInt(String key) throws Exception {
        return Integer.parseInt(uri.getQueryParameter(key));
    }

    @Override
    public boolean containsParam(String key) {
        return (uri.getQueryParameter(key) != null);
    }
    
    public static boolean containsPath(String original, String url)
    {
    	String host = (Uri.parse(url).getHost()!=null)?Uri.parse(url).getHost():"";
    	String path = host + Uri.parse(url).getPath();
    	
    	String comparePath = Uri.parse(original).getHost() +  Uri.parse(original).getPath();
    	
    	if( comparePath.contains( path ) )
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
}
