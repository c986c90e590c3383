// Plain stand-in for the IAIK PKCS#11 provider (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * The java.security.Key methods throw UnsupportedOperationException, unlike the IAIK key class,
 * which answers them.
 */
public class IAIKPKCS11Key implements java.security.Key {

	private static final long serialVersionUID = 1L;

	protected final TokenManager tokenManager;
	protected final Key keyObject;

	protected IAIKPKCS11Key(TokenManager tokenManager, Key keyObject) {
		this.tokenManager = tokenManager;
		this.keyObject = keyObject;
	}

	public Key getKeyObject() {
		return keyObject;
	}

	@Override
	public String getAlgorithm() {
		throw new UnsupportedOperationException("IAIKPKCS11Key stand-in");
	}

	@Override
	public String getFormat() {
		throw new UnsupportedOperationException("IAIKPKCS11Key stand-in");
	}

	@Override
	public byte[] getEncoded() {
		throw new UnsupportedOperationException("IAIKPKCS11Key stand-in");
	}
}
