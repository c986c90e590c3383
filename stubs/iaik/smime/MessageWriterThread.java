// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import java.io.OutputStream;
import javax.mail.internet.MimeMessage;

class MessageWriterThread extends Thread {

	MessageWriterThread(MimeMessage message, OutputStream out) {
		throw new UnsupportedOperationException("MessageWriterThread stand-in");
	}

	Throwable getException() {
		throw new UnsupportedOperationException("MessageWriterThread stand-in");
	}
}
