// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.utils;

public class CryptoUtils {

	public static boolean equalsBlock(byte[] a, byte[] b) {
		throw new UnsupportedOperationException("CryptoUtils stand-in");
	}

	public static void spreadIntsToBytes(int[] in, int inOffset, byte[] out, int outOffset, int intLength) {
		throw new UnsupportedOperationException("CryptoUtils stand-in");
	}
}
