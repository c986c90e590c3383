// Stand-in for the IAIK PKCS#11 wrapper's DESSecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class DESSecretKey extends SecretKey {

	public DESSecretKey() {
		super(PKCS11Constants.CKK_DES);
	}
}
