// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.x509;

import java.security.PublicKey;

public class X509Certificate {

	public PublicKey getPublicKey() {
		throw new UnsupportedOperationException("X509Certificate stand-in");
	}
}
