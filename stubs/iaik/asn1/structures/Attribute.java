// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class Attribute {

	public ObjectID getType() {
		throw new UnsupportedOperationException("Attribute stand-in");
	}
}
