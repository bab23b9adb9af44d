/*
 * An abstract Iterable over the lines of a text stream supplied by subclasses. Each iterator()
 * call opens a new stream, decodes it with the optional charset and returns a TextLineBuffer,
 * which closes the reader when the end is reached or a read fails. Checked exceptions become
 * RuntimeException so the reader fits a for-each loop.
 */
package com.renralia.joshige.mirror.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;

public abstract class TextLineReader implements Iterable<String>{
	
	protected String filePath    = null;
    protected String encoding   = null;

    public TextLineReader(String path, String encoding){
        this.filePath   = path;
        this.encoding   = encoding;
    }
    public TextLineReader(String path){
        this(path, null);
    }

    @Override
    public Iterator<String> iterator(){
        // A stream or charset failure surfaces as a RuntimeException wrapping the cause.
        try {
            return createIterator();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected Iterator<String> createIterator() throws Exception{
        InputStream inputStream = getInputStream();
        InputStreamReader inputStreamReader = null;
        // Null uses the default charset; an unknown charset name throws here.
        inputStreamReader = encoding == null ?
                                new InputStreamReader(inputStream) : new InputStreamReader(inputStream, encoding);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        return new TextLineBuffer(reader);
    }

    abstract public InputStream getInputStream() throws Exception;
    
    class TextLineBuffer implements Iterator<String> {
        private BufferedReader	buff = null;

        public TextLineBuffer(Reader reader) {
            buff = new BufferedReader(reader);
        }

        @Override
        public boolean hasNext() {
            boolean ready = false;
            try {
                ready = buff.ready();
            } catch (IOException e) {
                close();
                throw new RuntimeException(e);
            }
            if (!ready) {
                close();
            }
            return ready;
        }

        @Override
        public String next() {
            String line = null;

            try {
                line = buff.readLine();
            } catch (IOException e) {
                close();
                throw new RuntimeException(e);
            }

            // readLine gives null at the end of the stream, and that null is returned to the
            // caller after the stream is closed.
            if (line==null) {
                close();
            }

            return line;
        }

        /**
         * Errors on close are swallowed, so this can run on error paths before the original
         * exception is rethrown.
         */
        private void close(){
            try {
                buff.close();
            } catch (Exception e){}
        }

        @Override
        public void remove() { }

    }
}
