// Stand-in for the IAIK PKCS#11 wrapper's RSAPublicKey.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

public class RSAPublicKey extends Key {

	/**
	 * CKA_SUBJECT and CKA_TRUSTED are not kept here, unlike IAIK's public keys, so they are never
	 * sent or read.
	 */
	protected final BooleanAttribute encrypt = add(new BooleanAttribute(CKA_ENCRYPT));
	protected final BooleanAttribute verify = add(new BooleanAttribute(CKA_VERIFY));
	protected final BooleanAttribute verifyRecover = add(new BooleanAttribute(CKA_VERIFY_RECOVER));
	protected final BooleanAttribute wrap = add(new BooleanAttribute(CKA_WRAP));
	protected final ByteArrayAttribute modulus = add(new ByteArrayAttribute(CKA_MODULUS));
	protected final ByteArrayAttribute publicExponent = add(new ByteArrayAttribute(CKA_PUBLIC_EXPONENT));
	protected final LongAttribute modulusBits = add(new LongAttribute(CKA_MODULUS_BITS));

	public RSAPublicKey() {
		super(CKO_PUBLIC_KEY, CKK_RSA);
	}

	public BooleanAttribute getEncrypt() {
		return encrypt;
	}

	public BooleanAttribute getVerify() {
		return verify;
	}

	public BooleanAttribute getVerifyRecover() {
		return verifyRecover;
	}

	public BooleanAttribute getWrap() {
		return wrap;
	}

	public ByteArrayAttribute getModulus() {
		return modulus;
	}

	public ByteArrayAttribute getPublicExponent() {
		return publicExponent;
	}

	public LongAttribute getModulusBits() {
		return modulusBits;
	}
}
