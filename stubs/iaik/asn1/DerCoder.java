// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DerCoder {

	public static void encodeTo(ASN1Object object, OutputStream out) throws IOException {
		throw new UnsupportedOperationException("DerCoder stand-in");
	}

	public static byte[] encode(ASN1Object object) {
		throw new UnsupportedOperationException("DerCoder stand-in");
	}

	public static ASN1Object decode(InputStream in) throws CodingException {
		throw new UnsupportedOperationException("DerCoder stand-in");
	}
}
