// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

public abstract class AttributeValue {

	public abstract ASN1Object toASN1Object() throws CodingException;
}
