// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ObjectID;

public class SignedDataStream {

	public ObjectID getEncapsulatedContentType() {
		throw new UnsupportedOperationException("SignedDataStream stand-in");
	}
}
