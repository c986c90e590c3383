// Plain stand-in for IAIK-ECC (not served): only what the iaik/ sources use.
package iaik.security.ecc.math.ecgroup;

import iaik.asn1.OCTET_STRING;
import iaik.security.ecc.ECCException;

public class ECPoint {

	public ECPoint(byte[] encoded, Object curve) throws ECCException {
		throw new UnsupportedOperationException("ECPoint stand-in");
	}

	public Object getCurve() {
		throw new UnsupportedOperationException("ECPoint stand-in");
	}

	public OCTET_STRING toASN1Object() {
		throw new UnsupportedOperationException("ECPoint stand-in");
	}
}
