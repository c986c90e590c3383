// Stand-in for the IAIK PKCS#11 wrapper's PKCS11Constants: the constants the program uses, handed on from the served org.xipki ipkcs11wrapper.
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11Constants {
	long CKA_CERTIFICATE_TYPE = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_CERTIFICATE_TYPE;
	long CKA_CLASS = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
	long CKA_COEFFICIENT = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_COEFFICIENT;
	long CKA_DECRYPT = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_DECRYPT;
	long CKA_ENCRYPT = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ENCRYPT;
	long CKA_EXPONENT_1 = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_EXPONENT_1;
	long CKA_EXPONENT_2 = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_EXPONENT_2;
	long CKA_EXTRACTABLE = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_EXTRACTABLE;
	long CKA_ID = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ID;
	long CKA_KEY_TYPE = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_KEY_TYPE;
	long CKA_LABEL = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
	long CKA_MODIFIABLE = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_MODIFIABLE;
	long CKA_MODULUS = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_MODULUS;
	long CKA_PRIME_1 = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIME_1;
	long CKA_PRIME_2 = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIME_2;
	long CKA_PRIVATE = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
	long CKA_PRIVATE_EXPONENT = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE_EXPONENT;
	long CKA_PUBLIC_EXPONENT = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PUBLIC_EXPONENT;
	long CKA_SENSITIVE = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SENSITIVE;
	long CKA_SERIAL_NUMBER = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SERIAL_NUMBER;
	long CKA_SIGN = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SIGN;
	long CKA_SIGN_RECOVER = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SIGN_RECOVER;
	long CKA_TOKEN = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
	long CKA_TRUSTED = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_TRUSTED;
	long CKA_UNWRAP = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_UNWRAP;
	long CKC_X_509 = org.xipki.pkcs11.wrapper.PKCS11Constants.CKC_X_509;
	long CKF_RW_SESSION = org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
	long CKF_SERIAL_SESSION = org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;
	long CKF_TOKEN_PRESENT = org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_TOKEN_PRESENT;
	long CKK_RSA = org.xipki.pkcs11.wrapper.PKCS11Constants.CKK_RSA;
	long CKO_CERTIFICATE = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
	long CKO_PRIVATE_KEY = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
	long CKO_PUBLIC_KEY = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;
	long CKO_SECRET_KEY = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_SECRET_KEY;
	long CKR_SLOT_ID_INVALID = org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_SLOT_ID_INVALID;
	long CKU_USER = org.xipki.pkcs11.wrapper.PKCS11Constants.CKU_USER;
}
