// Plain stand-in for the IAIK PKCS#11 provider (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs11.provider.keyagreements;

import java.security.spec.AlgorithmParameterSpec;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * Session and key-template getters throw UnsupportedOperationException, unlike the IAIK class;
 * setUseUserRole's flag is never read.
 */
public class PKCS11KeyAgreementSpec implements AlgorithmParameterSpec {

	private final TokenManager tokenManager;
	private boolean useUserRole;

	public PKCS11KeyAgreementSpec(TokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}

	public TokenManager getTokenManager() {
		return tokenManager;
	}

	public PKCS11KeyAgreementSpec setUseUserRole(boolean useUserRole) {
		this.useUserRole = useUserRole;
		return this;
	}

	public boolean isUseROSession() {
		throw new UnsupportedOperationException("PKCS11KeyAgreementSpec stand-in");
	}

	public boolean isUseUserSession() {
		throw new UnsupportedOperationException("PKCS11KeyAgreementSpec stand-in");
	}

	public Key getKeyTemplate() {
		throw new UnsupportedOperationException("PKCS11KeyAgreementSpec stand-in");
	}
}
