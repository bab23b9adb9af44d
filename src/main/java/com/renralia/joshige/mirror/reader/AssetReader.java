/*
 * Reads text lines from a file in the app's assets and supplies the stream that TextLineReader
 * iterates over.
 */
package com.renralia.joshige.mirror.reader;

import android.content.res.AssetManager;

import com.renralia.joshige.mirror.App;

import java.io.InputStream;

public class AssetReader extends TextLineReader {

    private AssetManager	assetManager = null;
    public AssetReader(String path){
        // A null encoding makes InputStreamReader use the platform default charset.
        this(path, null);//nullならsystemdefaultなエンコーディング
    }
    public AssetReader(String path, String encoding){
        super(path, encoding);
        assetManager = App.getInstance().getResources().getAssets();
    }

    /**
     * The path is relative to the assets root, and each call opens a new stream.
     */
    @Override
    public InputStream getInputStream() throws Exception{
        return assetManager.open(filePath);
    }
}
