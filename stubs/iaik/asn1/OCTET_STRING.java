// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

public class OCTET_STRING extends ASN1Object {

	private final byte[] value;

	public OCTET_STRING(byte[] value) {
		this.value = value;
	}

	/**
	 * Ignores blockSize, unlike IAIK-JCE.
	 */
	public OCTET_STRING(byte[] value, int blockSize) {
		this(value);
	}

	public OCTET_STRING(InputStream in, int blockSize) {
		throw new UnsupportedOperationException("OCTET_STRING stand-in");
	}

	public byte[] getWholeValue() throws IOException {
		return value;
	}

	@Override
	public Object getValue() {
		return value;
	}
}
