/*
 * Copies an input stream onto any ServletOutputStream: writeStream sends bytes one at a time,
 * either to end of stream (length -1) or exactly length bytes, while writeNonAsciiStream decodes
 * with the default charset and prints 4096-character blocks.
 */
package weblogic.servlet.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletOutputStream;

public class ServletOutputStreamUtil {
	public static void writeStream(ServletOutputStream sout, InputStream in, int length) throws IOException {
		boolean readAll = (length == -1);
		for (int ch; (readAll || length > 0) && (ch = in.read()) != -1; length--)
			sout.write(ch);
		// must not have read all the required bytes
		if (!readAll && length > 0) {
			// length counts the bytes still owed, so a request for 10 that ends after 7 reports 3.
			throw new IOException("Failed to read: " + length + " bytes from InputStream");
		}
	}

	public static void writeStream(ServletOutputStream sout, InputStream in) throws IOException {
		writeStream(sout, in, -1);
	}

	public static void writeNonAsciiStream(ServletOutputStream sout, InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		char[] c = new char[4096];
		int i;
		while ((i = br.read(c, 0, c.length)) != -1) {
			sout.print(new String(c, 0, i));
		}
	}
}
