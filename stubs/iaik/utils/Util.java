// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.Vector;

import iaik.security.rsa.RSAPrivateKey;

/**
 * Every method throws UnsupportedOperationException; IAIK-JCE's versions convert bytes to text,
 * copy streams, convert vectors and arrays, and read key lengths.
 */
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

	public static Object[] toArray(Vector vector) {
		throw new UnsupportedOperationException("Util stand-in");
	}

	public static Object[] toArray(Vector vector, Class componentType) {
		throw new UnsupportedOperationException("Util stand-in");
	}

	public static Vector getVector(Object[] array) {
		throw new UnsupportedOperationException("Util stand-in");
	}

	public static Object resizeArray(Object[] array, int length) {
		throw new UnsupportedOperationException("Util stand-in");
	}

	public static int getKeyLength(PrivateKey key) {
		throw new UnsupportedOperationException("Util stand-in");
	}

	public static RSAPrivateKey getRSAPrivateKey(PrivateKey key) {
		throw new UnsupportedOperationException("Util stand-in");
	}
}
