// Stand-in for the IAIK PKCS#11 wrapper's CAST128SecretKey.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class CAST128SecretKey extends SecretKey {

	public CAST128SecretKey() {
		super(PKCS11Constants.CKK_CAST128);
	}
}
