// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ObjectID;
import java.io.OutputStream;

class s extends EncryptedContentOutputStream {

	s(ObjectID contentType, OutputStream out) {
		super(contentType, out);
	}
}
