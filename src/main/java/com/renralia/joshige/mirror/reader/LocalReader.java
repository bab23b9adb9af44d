/*
 * Reads text lines from a file in the app's private data directory, with the given path resolved
 * relative to that directory.
 */
package com.renralia.joshige.mirror.reader;

import com.renralia.joshige.mirror.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class LocalReader extends TextLineReader {
    protected String downloadDireactory = "";

    public LocalReader(String path){
        this(path, null);
    }
    public LocalReader(String path, String encoding){
        super(path, encoding);
        // With a trailing separator, a path such as "a/b.txt" resolves to the data directory plus
        // "/a/b.txt".
        downloadDireactory = App.getInstance().getApplicationInfo().dataDir + File.separator;
    }

    @Override
    public InputStream getInputStream() throws Exception{
        return new FileInputStream(new File(downloadDireactory, filePath));
    }

    /**
     * Lets callers check for the file before iterating, since a missing file makes iterator()
     * throw.
     */
    public boolean isFileExist() {
        return (new File(downloadDireactory, filePath)).exists();
    }
}
