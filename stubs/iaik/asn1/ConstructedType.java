// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

public class ConstructedType extends ASN1Object {

	public void addComponent(ASN1Object component) {
		throw new UnsupportedOperationException("ConstructedType stand-in");
	}
}
