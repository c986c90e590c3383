// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Each constructor throws UnsupportedOperationException, whereas IAIK-JCE's constructors build a
 * spec.
 */
public class GCMParameterSpec implements AlgorithmParameterSpec {

	public GCMParameterSpec(byte[] associatedData, byte[] nonce) {
		throw new UnsupportedOperationException("GCMParameterSpec stand-in");
	}

	public GCMParameterSpec(byte[] associatedData, byte[] nonce, int macLength) {
		throw new UnsupportedOperationException("GCMParameterSpec stand-in");
	}

	public GCMParameterSpec(byte[] associatedData, byte[] nonce, byte[] mac) {
		throw new UnsupportedOperationException("GCMParameterSpec stand-in");
	}
}
