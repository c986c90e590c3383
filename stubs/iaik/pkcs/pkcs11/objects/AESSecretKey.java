// Stand-in for the IAIK PKCS#11 wrapper's AESSecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class AESSecretKey extends SecretKey {

	public AESSecretKey() {
		super(PKCS11Constants.CKK_AES);
	}
}
