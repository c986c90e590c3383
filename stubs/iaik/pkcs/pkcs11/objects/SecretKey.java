// Stand-in for the IAIK PKCS#11 wrapper's SecretKey; getValueLen serves the subclasses whose keys have a CKA_VALUE_LEN.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

public class SecretKey extends Key {

	protected final BooleanAttribute sensitive = add(new BooleanAttribute(CKA_SENSITIVE));
	protected final ByteArrayAttribute value = add(new ByteArrayAttribute(CKA_VALUE));
	protected final LongAttribute valueLen = add(new LongAttribute(CKA_VALUE_LEN));

	protected SecretKey(long keyType) {
		super(CKO_SECRET_KEY, keyType);
	}

	public BooleanAttribute getSensitive() {
		return sensitive;
	}

	public LongAttribute getValueLen() {
		return valueLen;
	}

	/**
	 * A key type missing from this list, such as CKK_DES2, comes back as a plain SecretKey rather
	 * than IAIK's matching subclass.
	 */
	static SecretKey of(long keyType) {
		for (SecretKey key : new SecretKey[] { new GenericSecretKey(), new AESSecretKey(), new DESSecretKey(),
				new DES3SecretKey(), new RC2SecretKey(), new RC4SecretKey(), new RC5SecretKey(), new IDEASecretKey(),
				new BlowfishSecretKey(), new TwofishSecretKey(), new CASTSecretKey(), new CAST3SecretKey(),
				new CAST128SecretKey() }) {
			if (key.keyType.getLongValue() == keyType) {
				return key;
			}
		}
		return new SecretKey(keyType);
	}
}
