// Stand-in for the IAIK PKCS#11 wrapper's RC4SecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class RC4SecretKey extends SecretKey {

	public RC4SecretKey() {
		super(PKCS11Constants.CKK_RC4);
	}
}
