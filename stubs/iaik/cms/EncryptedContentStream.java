// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ObjectID;
import java.io.OutputStream;

class EncryptedContentStream extends EncryptedContentOutputStream {

	EncryptedContentStream(ObjectID contentType, OutputStream out) {
		super(contentType, out);
	}

	void a(boolean authenticated) {
		setAuthenticated(authenticated);
	}

	void a(byte[] additionalAuthData) {
		setAdditionalAuthData(additionalAuthData);
	}

	byte[] b() {
		return getMac();
	}
}
