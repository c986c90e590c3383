// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.x509.X509Certificate;

public class IssuerAndSerialNumber {

	public IssuerAndSerialNumber(X509Certificate certificate) {
		throw new UnsupportedOperationException("IssuerAndSerialNumber stand-in");
	}
}
