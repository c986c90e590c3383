// Stand-in for the IAIK PKCS#11 wrapper's CASTSecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class CASTSecretKey extends SecretKey {

	public CASTSecretKey() {
		super(PKCS11Constants.CKK_CAST);
	}
}
