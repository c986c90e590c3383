// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime.ess.utils;

import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;

public interface SecurityLabelHandler {

	void processESSSecurityLabel(ESSSecurityLabel label, SignerInfo[] signerInfos) throws SecurityLabelException;
}
