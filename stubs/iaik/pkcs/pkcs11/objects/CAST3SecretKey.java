// Stand-in for the IAIK PKCS#11 wrapper's CAST3SecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class CAST3SecretKey extends SecretKey {

	public CAST3SecretKey() {
		super(PKCS11Constants.CKK_CAST3);
	}
}
