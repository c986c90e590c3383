// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

public class CCMCMSParameterSpec implements AlgorithmParameterSpec {

	public CCMCMSParameterSpec(long dataLength, byte[] associatedData, byte[] nonce, int macLength) {
		throw new UnsupportedOperationException("CCMCMSParameterSpec stand-in");
	}

	public CCMCMSParameterSpec(long dataLength, byte[] associatedData, byte[] nonce, byte[] mac) {
		throw new UnsupportedOperationException("CCMCMSParameterSpec stand-in");
	}
}
