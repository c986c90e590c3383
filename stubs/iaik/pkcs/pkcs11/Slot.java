// Stand-in for the IAIK PKCS#11 wrapper's Slot, over the served low-level wrapper.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11;

public class Slot {

	private final PKCS11 pkcs11;
	private final long slotID;

	Slot(PKCS11 pkcs11, long slotID) {
		this.pkcs11 = pkcs11;
		this.slotID = slotID;
	}

	public long getSlotID() {
		return slotID;
	}

	public SlotInfo getSlotInfo() throws TokenException {
		return new SlotInfo(TokenException.call(() -> pkcs11.C_GetSlotInfo(slotID)));
	}

	public Token getToken() {
		return new Token(pkcs11, slotID);
	}
}
