// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;

class AttributeHelper {

	static Attribute[] decodeAttributes(ASN1Object attributes) throws CodingException {
		throw new UnsupportedOperationException("AttributeHelper stand-in");
	}

	static AttributeValue decodeUnknown(UnknownAttributeValue value) throws CodingException {
		throw new UnsupportedOperationException("AttributeHelper stand-in");
	}
}
