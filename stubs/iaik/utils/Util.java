// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

	public static String toString(byte[] bytes) {
		throw new UnsupportedOperationException("Util stand-in");
	}

	public static String toString(byte[] bytes, int offset, int length) {
		throw new UnsupportedOperationException("Util stand-in");
	}

	public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		throw new UnsupportedOperationException("Util stand-in");
	}
}
