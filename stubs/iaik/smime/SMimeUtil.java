// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import iaik.utils.LineInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimePart;

/**
 * Every method throws UnsupportedOperationException instead of doing the MIME work of IAIK
 * S/MIME's helpers.
 */
public class SMimeUtil {

	static void applyHeaders(MimePart part, InternetHeaders headers, boolean replace) throws MessagingException {
		throw new UnsupportedOperationException("SMimeUtil stand-in");
	}

	static InputStream a(InputStream in) throws IOException {
		throw new UnsupportedOperationException("SMimeUtil stand-in");
	}

	static void skipToBoundary(LineInputStream in, String boundary) throws IOException {
		throw new UnsupportedOperationException("SMimeUtil stand-in");
	}

	static MimePart readMimePart(InputStream in) throws IOException {
		throw new UnsupportedOperationException("SMimeUtil stand-in");
	}
}
