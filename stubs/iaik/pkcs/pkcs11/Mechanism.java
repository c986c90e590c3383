// Stand-in for the IAIK PKCS#11 wrapper's Mechanism.
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;

public class Mechanism implements Cloneable {

	public static final Mechanism RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RSA_PKCS);
	public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

	private final long code;
	private Object parameters;

	private Mechanism(long code) {
		this.code = code;
	}

	public static Mechanism get(long code) {
		return new Mechanism(code);
	}

	public long getMechanismCode() {
		return code;
	}

	/**
	 * Any object is put unchanged into pParameter, whereas IAIK's Mechanism takes a Parameters
	 * object and converts it first.
	 */
	public void setParameters(Object parameters) {
		this.parameters = parameters;
	}

	@Override
	public Mechanism clone() {
		try {
			return (Mechanism) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	CK_MECHANISM toCkMechanism() {
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = code;
		mechanism.pParameter = parameters;
		return mechanism;
	}
}
