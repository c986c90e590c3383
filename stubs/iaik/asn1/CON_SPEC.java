// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

public class CON_SPEC extends ConstructedType {

	private final ASN1Object value;

	/**
	 * This stub drops the tag, which IAIK-JCE's CON_SPEC keeps for encoding.
	 */
	public CON_SPEC(int tag, ASN1Object value) {
		this.value = value;
	}

	public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
		this(tag, value);
	}

	@Override
	public Object getValue() {
		return value;
	}

	public void forceImplicitlyTagged(ASN type) throws CodingException {
		throw new UnsupportedOperationException("CON_SPEC stand-in");
	}

	public void forceImplicitlyTagged(int tag) throws CodingException {
		throw new UnsupportedOperationException("CON_SPEC stand-in");
	}
}
