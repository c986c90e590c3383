// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

class ContentHeaders {

	InternetHeaders getHeaders() {
		throw new UnsupportedOperationException("ContentHeaders stand-in");
	}

	boolean setContentTransferEncoding(String contentTransferEncoding) {
		throw new UnsupportedOperationException("ContentHeaders stand-in");
	}

	boolean setHeaders(Header[] headers) {
		throw new UnsupportedOperationException("ContentHeaders stand-in");
	}
}
