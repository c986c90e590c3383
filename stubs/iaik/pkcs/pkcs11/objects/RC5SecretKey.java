// Stand-in for the IAIK PKCS#11 wrapper's RC5SecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class RC5SecretKey extends SecretKey {

	public RC5SecretKey() {
		super(PKCS11Constants.CKK_RC5);
	}
}
