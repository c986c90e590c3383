// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

public class UnknownAttributeValue extends AttributeValue {

	@Override
	public ASN1Object toASN1Object() {
		throw new UnsupportedOperationException("UnknownAttributeValue stand-in");
	}
}
