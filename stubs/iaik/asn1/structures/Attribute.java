// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class Attribute {

	private final AttributeValue value;

	public Attribute(AttributeValue value) throws CodingException {
		this.value = value;
	}

	public static void register(ObjectID type, Class valueClass) {
		throw new UnsupportedOperationException("Attribute stand-in");
	}

	public AttributeValue getAttributeValue() {
		return value;
	}

	/**
	 * This stub throws here, whereas IAIK-JCE returns the attribute's type as an ObjectID.
	 */
	public ObjectID getType() {
		throw new UnsupportedOperationException("Attribute stand-in");
	}

	public ASN1Object[] getValue() {
		throw new UnsupportedOperationException("Attribute stand-in");
	}
}
