// Stand-in for the IAIK PKCS#11 wrapper's BlowfishSecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class BlowfishSecretKey extends SecretKey {

	public BlowfishSecretKey() {
		super(PKCS11Constants.CKK_BLOWFISH);
	}
}
