// Plain stand-in for IAIK-ECC (not served): only what the iaik/ sources use.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAParams;

public class ECPrivateKey {

	public ECDSAParams getParameter() {
		throw new UnsupportedOperationException("ECPrivateKey stand-in");
	}
}
