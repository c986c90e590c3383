// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;

public class ESSUtil {

	public static ESSSecurityLabel getESSSecurityLabel(SignerInfo[] signerInfos) throws CodingException, ESSException {
		throw new UnsupportedOperationException("ESSUtil stand-in");
	}
}
