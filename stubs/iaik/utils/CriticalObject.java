// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.utils;

public class CriticalObject {

	public static void destroy(byte[] data) {
		throw new UnsupportedOperationException("CriticalObject stand-in");
	}
}
