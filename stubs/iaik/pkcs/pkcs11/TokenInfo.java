// Stand-in for the IAIK PKCS#11 wrapper's TokenInfo: the token's texts without their blank padding.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;

public class TokenInfo {

	private final CK_TOKEN_INFO info;

	TokenInfo(CK_TOKEN_INFO info) {
		this.info = info;
	}

	public String getLabel() {
		return new String(info.label).trim();
	}

	public String getManufacturerID() {
		return new String(info.manufacturerID).trim();
	}

	public String getModel() {
		return new String(info.model).trim();
	}

	public String getSerialNumber() {
		return new String(info.serialNumber).trim();
	}
}
