// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

public class RSAPssParameterSpec {

	public AlgorithmID getHashAlgorithm() {
		// Always throws; IAIK-JCE returns the hash algorithm.
		throw new UnsupportedOperationException("RSAPssParameterSpec stand-in");
	}
}
