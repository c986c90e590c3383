// Stand-in for the IAIK PKCS#11 wrapper's Mechanism.
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;

public class Mechanism {

	public static final Mechanism RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RSA_PKCS);
	public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

	private final long code;

	private Mechanism(long code) {
		this.code = code;
	}

	public static Mechanism get(long code) {
		return new Mechanism(code);
	}

	public long getMechanismCode() {
		return code;
	}

	CK_MECHANISM toCkMechanism() {
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = code;
		return mechanism;
	}
}
