// Stand-in for the IAIK PKCS#11 wrapper's RSAPrivateKey.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

public class RSAPrivateKey extends Key {

	protected final BooleanAttribute sensitive = add(new BooleanAttribute(CKA_SENSITIVE));
	protected final BooleanAttribute decrypt = add(new BooleanAttribute(CKA_DECRYPT));
	protected final BooleanAttribute sign = add(new BooleanAttribute(CKA_SIGN));
	protected final BooleanAttribute signRecover = add(new BooleanAttribute(CKA_SIGN_RECOVER));
	protected final BooleanAttribute unwrap = add(new BooleanAttribute(CKA_UNWRAP));
	protected final BooleanAttribute extractable = add(new BooleanAttribute(CKA_EXTRACTABLE));
	protected final BooleanAttribute alwaysSensitive = add(new BooleanAttribute(CKA_ALWAYS_SENSITIVE));
	protected final BooleanAttribute neverExtractable = add(new BooleanAttribute(CKA_NEVER_EXTRACTABLE));
	/**
	 * Of the RSA components only the modulus and public exponent are kept, while IAIK's
	 * RSAPrivateKey also has the private exponent, primes, exponents and coefficient, so those are
	 * never sent or read here.
	 */
	protected final ByteArrayAttribute modulus = add(new ByteArrayAttribute(CKA_MODULUS));
	protected final ByteArrayAttribute publicExponent = add(new ByteArrayAttribute(CKA_PUBLIC_EXPONENT));

	public RSAPrivateKey() {
		super(CKO_PRIVATE_KEY, CKK_RSA);
	}

	public BooleanAttribute getSensitive() {
		return sensitive;
	}

	public BooleanAttribute getDecrypt() {
		return decrypt;
	}

	public BooleanAttribute getSign() {
		return sign;
	}

	public BooleanAttribute getSignRecover() {
		return signRecover;
	}

	public BooleanAttribute getUnwrap() {
		return unwrap;
	}

	public BooleanAttribute getExtractable() {
		return extractable;
	}

	public BooleanAttribute getAlwaysSensitive() {
		return alwaysSensitive;
	}

	public BooleanAttribute getNeverExtractable() {
		return neverExtractable;
	}

	public ByteArrayAttribute getModulus() {
		return modulus;
	}

	public ByteArrayAttribute getPublicExponent() {
		return publicExponent;
	}
}
