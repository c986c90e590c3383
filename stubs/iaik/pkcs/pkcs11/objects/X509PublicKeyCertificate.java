// Stand-in for the IAIK PKCS#11 wrapper's X509PublicKeyCertificate.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

public class X509PublicKeyCertificate extends Object {

	protected final LongAttribute certificateType = add(new LongAttribute(CKA_CERTIFICATE_TYPE));
	/**
	 * Only the ID, value and subject are kept, while IAIK's class also has the issuer and serial
	 * number.
	 */
	protected final ByteArrayAttribute id = add(new ByteArrayAttribute(CKA_ID));
	protected final ByteArrayAttribute value = add(new ByteArrayAttribute(CKA_VALUE));
	protected final ByteArrayAttribute subject = add(new ByteArrayAttribute(CKA_SUBJECT));

	public X509PublicKeyCertificate() {
		objectClass.setLongValue(CKO_CERTIFICATE);
		certificateType.setLongValue(CKC_X_509);
	}

	public ByteArrayAttribute getId() {
		return id;
	}

	public ByteArrayAttribute getSubject() {
		return subject;
	}

	public ByteArrayAttribute getValue() {
		return value;
	}
}
