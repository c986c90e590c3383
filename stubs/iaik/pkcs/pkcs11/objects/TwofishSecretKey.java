// Stand-in for the IAIK PKCS#11 wrapper's TwofishSecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class TwofishSecretKey extends SecretKey {

	public TwofishSecretKey() {
		super(PKCS11Constants.CKK_TWOFISH);
	}
}
