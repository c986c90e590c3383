// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

public class ConstructedType extends ASN1Object {

	public void addEncodeListener(EncodeListener listener, int start, int end) {
		throw new UnsupportedOperationException("ConstructedType stand-in");
	}
}
