// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * Only the no-argument constructor works; decoding, encoding and getFormat throw
 * UnsupportedOperationException, unlike IAIK-JCE's.
 */
public abstract class PublicKeyInfo implements PublicKey {

	protected AlgorithmID public_key_algorithm;

	protected PublicKeyInfo() {
	}

	protected PublicKeyInfo(ASN1Object publicKeyInfo) throws InvalidKeyException {
		throw new UnsupportedOperationException("PublicKeyInfo stand-in");
	}

	protected void createPublicKeyInfo() {
		throw new UnsupportedOperationException("PublicKeyInfo stand-in");
	}

	public ASN1Object toASN1Object() {
		throw new UnsupportedOperationException("PublicKeyInfo stand-in");
	}

	@Override
	public String getFormat() {
		throw new UnsupportedOperationException("PublicKeyInfo stand-in");
	}

	@Override
	public byte[] getEncoded() {
		throw new UnsupportedOperationException("PublicKeyInfo stand-in");
	}
}
