// Stand-in for the IAIK PKCS#11 wrapper's SlotInfo.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class SlotInfo {

	private final CK_SLOT_INFO info;

	SlotInfo(CK_SLOT_INFO info) {
		this.info = info;
	}

	public boolean isTokenPresent() {
		return (info.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0;
	}
}
