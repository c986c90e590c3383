// Stand-in for the IAIK PKCS#11 wrapper's GenericSecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class GenericSecretKey extends SecretKey {

	public GenericSecretKey() {
		super(PKCS11Constants.CKK_GENERIC_SECRET);
	}
}
