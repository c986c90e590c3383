// Plain stand-in for the IAIK PKCS#11 provider (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

/**
 * Every method throws UnsupportedOperationException, whereas the IAIK provider's token manager
 * serves these calls.
 */
public class TokenManager {

	public boolean isMechanismFeatureSupported(Mechanism[] mechanisms, MechanismInfo[][] features)
			throws TokenException {
		throw new UnsupportedOperationException("TokenManager stand-in");
	}

	public Session getSession(boolean rwSession) throws TokenException {
		throw new UnsupportedOperationException("TokenManager stand-in");
	}

	public void makeAuthorizedSession(Session session, Object argument) throws TokenException {
		throw new UnsupportedOperationException("TokenManager stand-in");
	}

	public void disposeSession(Session session) {
		throw new UnsupportedOperationException("TokenManager stand-in");
	}

	public IAIKPkcs11 getProvider() {
		throw new UnsupportedOperationException("TokenManager stand-in");
	}

	public void notifyKeyStores() {
		throw new UnsupportedOperationException("TokenManager stand-in");
	}
}
