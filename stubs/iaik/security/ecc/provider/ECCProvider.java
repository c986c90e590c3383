// Plain stand-in for IAIK-ECC (not served): only what the iaik/ sources use.
package iaik.security.ecc.provider;

public class ECCProvider {

	public static void addAsProvider() {
		throw new UnsupportedOperationException("ECCProvider stand-in");
	}
}
