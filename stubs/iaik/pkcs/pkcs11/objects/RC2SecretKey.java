// Stand-in for the IAIK PKCS#11 wrapper's RC2SecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class RC2SecretKey extends SecretKey {

	public RC2SecretKey() {
		super(PKCS11Constants.CKK_RC2);
	}
}
