// Plain stand-in for the IAIK PKCS#11 provider (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;

public abstract class BlockCipher {

	protected Mechanism[] usedMechanisms_;
	protected MechanismInfo[][] usedMechanismInfos_;
}
