// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.security.rsa;

import java.security.spec.AlgorithmParameterSpec;

public class RSAPssPrivateKey extends RSAPrivateKey {

	public AlgorithmParameterSpec getParams() {
		throw new UnsupportedOperationException("RSAPssPrivateKey stand-in");
	}
}
