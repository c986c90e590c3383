// Plain stand-in for the IAIK PKCS#11 provider (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs11.provider;

/**
 * Every method throws UnsupportedOperationException; the IAIK provider's methods return values
 * instead.
 */
public class IAIKPkcs11 {

	public static KeyHandler getGlobalKeyHandler() {
		throw new UnsupportedOperationException("IAIKPkcs11 stand-in");
	}

	public static boolean isEnableSoftwareDelegation() {
		throw new UnsupportedOperationException("IAIKPkcs11 stand-in");
	}

	public static DelegateProvider getGlobalDelegateProvider() {
		throw new UnsupportedOperationException("IAIKPkcs11 stand-in");
	}

	public static IAIKPkcs11 getCurrentProviderInstance() {
		throw new UnsupportedOperationException("IAIKPkcs11 stand-in");
	}

	public TokenManager getTokenManager() {
		throw new UnsupportedOperationException("IAIKPkcs11 stand-in");
	}

	public DelegateProvider getDelegateProvider() {
		throw new UnsupportedOperationException("IAIKPkcs11 stand-in");
	}
}
