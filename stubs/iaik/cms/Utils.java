// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.structures.Attribute;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	public static double getIaikProviderVersion() {
		throw new UnsupportedOperationException("Utils stand-in");
	}

	public static Attribute[] addMessageDigest(Attribute[] attributes, byte[] digest) {
		throw new UnsupportedOperationException("Utils stand-in");
	}

	/**
	 * Throws here instead of copying the input to the output through the buffer as IAIK-CMS does.
	 */
	public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		throw new UnsupportedOperationException("Utils stand-in");
	}

	public static void printIndented(String text, boolean startIndented, StringBuffer buffer) {
		throw new UnsupportedOperationException("Utils stand-in");
	}
}
