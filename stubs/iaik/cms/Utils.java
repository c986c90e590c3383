// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public class Utils {

	public static double getIaikProviderVersion() {
		throw new UnsupportedOperationException("Utils stand-in");
	}

	public static void printIndented(String text, boolean startIndented, StringBuffer buffer) {
		throw new UnsupportedOperationException("Utils stand-in");
	}
}
