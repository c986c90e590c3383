// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

public class SEQUENCE extends ConstructedType {

	public SEQUENCE() {
	}

	public SEQUENCE(boolean indefiniteLength) {
		setIndefiniteLength(indefiniteLength);
	}
}
