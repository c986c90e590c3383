// Plain stand-in for the IAIK PKCS#11 provider (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs11.provider;

import javax.crypto.KeyAgreement;

public class DelegateProvider {

	public KeyAgreement getKeyAgreement(String algorithm) {
		throw new UnsupportedOperationException("DelegateProvider stand-in");
	}
}
