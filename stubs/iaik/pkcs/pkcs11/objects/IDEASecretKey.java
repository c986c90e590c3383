// Stand-in for the IAIK PKCS#11 wrapper's IDEASecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class IDEASecretKey extends SecretKey {

	public IDEASecretKey() {
		super(PKCS11Constants.CKK_IDEA);
	}
}
