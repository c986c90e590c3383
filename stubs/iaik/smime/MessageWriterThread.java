// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import java.io.OutputStream;
import javax.mail.internet.MimeMessage;

class b extends Thread {

	b(MimeMessage message, OutputStream out) {
		throw new UnsupportedOperationException("b stand-in");
	}

	Throwable getException() {
		throw new UnsupportedOperationException("b stand-in");
	}
}
