/*
 * Reads a Reader to its end into a String, 1024 chars at a time, and closes the reader even when a
 * read throws.
 */
package com.beltavio.android.backend.utils.disklru;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

class Streams {

	static String readFully(Reader reader) throws IOException {
		try {
			StringWriter writer = new StringWriter();
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, count);
			}
			return writer.toString();
		} finally {
			reader.close();
		}
	}
}
