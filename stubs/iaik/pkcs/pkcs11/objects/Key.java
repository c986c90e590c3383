// Stand-in for the IAIK PKCS#11 wrapper's Key.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class Key extends Object {

	/**
	 * Only these four key attributes are kept, while IAIK's Key also has CKA_DERIVE and the start
	 * and end dates.
	 */
	protected final ByteArrayAttribute id = add(new ByteArrayAttribute(PKCS11Constants.CKA_ID));
	protected final LongAttribute keyType = add(new LongAttribute(PKCS11Constants.CKA_KEY_TYPE));
	protected final BooleanAttribute local = add(new BooleanAttribute(PKCS11Constants.CKA_LOCAL));
	protected final MechanismAttribute keyGenMechanism = add(new MechanismAttribute(PKCS11Constants.CKA_KEY_GEN_MECHANISM));

	protected Key(long objectClass, long keyType) {
		this.objectClass.setLongValue(objectClass);
		this.keyType.setLongValue(keyType);
	}

	public ByteArrayAttribute getId() {
		return id;
	}

	public LongAttribute getKeyType() {
		return keyType;
	}

	public BooleanAttribute getLocal() {
		return local;
	}

	public MechanismAttribute getKeyGenMechanism() {
		return keyGenMechanism;
	}
}
