// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import java.io.InputStream;

public class JMailSMimeSigned extends SMimeSigned {

	public JMailSMimeSigned(InputStream in, int mode) {
		super(in, mode);
	}

	void a(SMimeBodyPart part) {
		throw new UnsupportedOperationException("JMailSMimeSigned stand-in");
	}
}
