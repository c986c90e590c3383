// Stand-in for the IAIK PKCS#11 wrapper's CAST5SecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class CAST5SecretKey extends SecretKey {

	public CAST5SecretKey() {
		super(PKCS11Constants.CKK_CAST5);
	}
}
