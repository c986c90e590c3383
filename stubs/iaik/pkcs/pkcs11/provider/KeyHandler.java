// Plain stand-in for the IAIK PKCS#11 provider (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs11.provider;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

public class KeyHandler {

	public Key handleKeyAgreementKey(String algorithm, Key key, AlgorithmParameterSpec params) {
		return key;
	}

	public Key handleKeyAgreementPhaseKey(String algorithm, Key key) {
		return key;
	}
}
