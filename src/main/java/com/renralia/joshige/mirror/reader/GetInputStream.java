/*
 * A single-method contract for handing out an input stream whose opening may throw any exception.
 */
package com.renralia.joshige.mirror.reader;

import java.io.InputStream;

public interface GetInputStream {

	public InputStream getInputStream() throws Exception;
	
}
