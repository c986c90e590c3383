// Plain stand-in for the IAIK PKCS#11 provider (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11Exception extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IAIKPkcs11Exception(String message) {
		super(message);
	}
}
