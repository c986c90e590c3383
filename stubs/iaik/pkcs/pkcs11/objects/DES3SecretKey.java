// Stand-in for the IAIK PKCS#11 wrapper's DES3SecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class DES3SecretKey extends SecretKey {

	public DES3SecretKey() {
		super(PKCS11Constants.CKK_DES3);
	}
}
