// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms.com.fourthpass;

public class a {

	public static Class a(String className) throws ClassNotFoundException {
		throw new UnsupportedOperationException("a stand-in");
	}
}
