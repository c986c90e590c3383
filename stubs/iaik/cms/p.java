// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.Attribute;
import java.io.IOException;

class p extends AttributeSet {

	p(Attribute[] attributes) {
		super(attributes);
	}

	p(DerInputStream in) throws CodingException, IOException {
		super(in);
	}

	static Attribute[] parseAttributes(ASN1Object attributes) {
		throw new UnsupportedOperationException("p stand-in");
	}
}
