// Stand-in for the IAIK PKCS#11 wrapper's MechanismInfo: the CKF_ flags of a mechanism.
package iaik.pkcs.pkcs11;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

public class MechanismInfo {

	private long flags;

	public void setEncrypt(boolean encrypt) {
		setFlag(CKF_ENCRYPT, encrypt);
	}

	public void setDecrypt(boolean decrypt) {
		setFlag(CKF_DECRYPT, decrypt);
	}

	public void setDerive(boolean derive) {
		setFlag(CKF_DERIVE, derive);
	}

	private void setFlag(long flag, boolean set) {
		flags = set ? flags | flag : flags & ~flag;
	}
}
