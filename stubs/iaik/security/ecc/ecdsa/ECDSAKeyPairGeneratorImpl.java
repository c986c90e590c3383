// Plain stand-in for IAIK-ECC (not served): only what the iaik/ sources use.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAParams;
import java.security.KeyPair;
import java.security.SecureRandom;

public class ECDSAKeyPairGeneratorImpl {

	public void initialize(ECDSAParams parameter, SecureRandom random) {
		throw new UnsupportedOperationException("ECDSAKeyPairGeneratorImpl stand-in");
	}

	public KeyPair generateKeyPair() {
		throw new UnsupportedOperationException("ECDSAKeyPairGeneratorImpl stand-in");
	}
}
