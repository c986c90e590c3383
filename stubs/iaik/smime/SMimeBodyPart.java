// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;

public class SMimeBodyPart extends MimeBodyPart {

	SMimeBodyPart(DataHandler dataHandler, JMailSMimeSigned signed) {
		throw new UnsupportedOperationException("SMimeBodyPart stand-in");
	}

	void setCanonicalizer(Canonicalizer canonicalizer) {
		throw new UnsupportedOperationException("SMimeBodyPart stand-in");
	}
}
