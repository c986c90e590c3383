// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Attribute;

class p {

	static Attribute[] c(ASN1Object attributes) {
		throw new UnsupportedOperationException("p stand-in");
	}
}
