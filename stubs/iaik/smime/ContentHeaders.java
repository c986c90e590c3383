// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

class ContentHeaders {

	InternetHeaders a() {
		throw new UnsupportedOperationException("ContentHeaders stand-in");
	}

	boolean a(String contentTransferEncoding) {
		throw new UnsupportedOperationException("ContentHeaders stand-in");
	}

	boolean a(Header[] headers) {
		throw new UnsupportedOperationException("ContentHeaders stand-in");
	}
}
