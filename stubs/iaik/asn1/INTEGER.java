// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

import java.math.BigInteger;

public class INTEGER extends ASN1Object {

	private final BigInteger value;

	public INTEGER(BigInteger value) {
		this.value = value;
	}

	public INTEGER(int value) {
		this(BigInteger.valueOf(value));
	}

	@Override
	public Object getValue() {
		return value;
	}
}
