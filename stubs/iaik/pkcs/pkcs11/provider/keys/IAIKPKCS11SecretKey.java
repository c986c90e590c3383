// Plain stand-in for the IAIK PKCS#11 provider (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs11.provider.keys;

import javax.crypto.SecretKey;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.provider.TokenManager;

public class IAIKPKCS11SecretKey extends IAIKPKCS11Key implements SecretKey {

	private static final long serialVersionUID = 1L;

	private transient Session session;

	protected IAIKPKCS11SecretKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.SecretKey keyObject) {
		super(tokenManager, keyObject);
	}

	public static IAIKPKCS11SecretKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.SecretKey keyObject) {
		return new IAIKPKCS11SecretKey(tokenManager, keyObject);
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
