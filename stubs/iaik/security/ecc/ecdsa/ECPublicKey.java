// Plain stand-in for IAIK-ECC (not served): only what the iaik/ sources use.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.x509.PublicKeyInfo;

/**
 * getAlgorithm throws UnsupportedOperationException, whereas IAIK-ECC's key returns its algorithm
 * name.
 */
public class ECPublicKey extends PublicKeyInfo {

	private final ECDSAParams parameter;
	private final ECPoint w;

	public ECPublicKey(ECDSAParams parameter, ECPoint w) {
		this.parameter = parameter;
		this.w = w;
	}

	public ECDSAParams getParameter() {
		return parameter;
	}

	public ECPoint getW() {
		return w;
	}

	@Override
	public String getAlgorithm() {
		throw new UnsupportedOperationException("ECPublicKey stand-in");
	}
}
