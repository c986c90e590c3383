// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

/**
 * Only the indefinite-length flag works here; the type, value and component calls, which IAIK-JCE
 * answers, throw.
 */
public class ASN1Object {

	private boolean indefiniteLength;

	public boolean isA(ASN type) {
		throw new UnsupportedOperationException("ASN1Object stand-in");
	}

	public ASN getAsnType() {
		throw new UnsupportedOperationException("ASN1Object stand-in");
	}

	public Object getValue() {
		throw new UnsupportedOperationException("ASN1Object stand-in");
	}

	public int countComponents() {
		throw new UnsupportedOperationException("ASN1Object stand-in");
	}

	public ASN1Object getComponentAt(int index) throws CodingException {
		throw new UnsupportedOperationException("ASN1Object stand-in");
	}

	public void addComponent(ASN1Object component) {
		throw new UnsupportedOperationException("ASN1Object stand-in");
	}

	public void setIndefiniteLength(boolean indefiniteLength) {
		this.indefiniteLength = indefiniteLength;
	}

	public boolean indefiniteLength() {
		return indefiniteLength;
	}
}
