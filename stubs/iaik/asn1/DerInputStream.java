// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * This stub only wraps the stream: each read method throws, whereas IAIK-JCE's DerInputStream
 * parses the next DER element.
 */
public class DerInputStream extends FilterInputStream {

	public DerInputStream(InputStream in) {
		super(in);
	}

	public int nextTag() throws IOException {
		throw new UnsupportedOperationException("DerInputStream stand-in");
	}

	public boolean nextIsContextSpecific() throws IOException {
		throw new UnsupportedOperationException("DerInputStream stand-in");
	}

	public DerInputStream readSequence() throws IOException {
		throw new UnsupportedOperationException("DerInputStream stand-in");
	}

	public DerInputStream readContextSpecific() throws IOException {
		throw new UnsupportedOperationException("DerInputStream stand-in");
	}

	public int readContextSpecific(int tag) throws IOException {
		throw new UnsupportedOperationException("DerInputStream stand-in");
	}

	public ObjectID readObjectID() throws IOException {
		throw new UnsupportedOperationException("DerInputStream stand-in");
	}

	public BigInteger readInteger() throws IOException {
		throw new UnsupportedOperationException("DerInputStream stand-in");
	}

	public byte[] readOctetStringByteArray() throws IOException {
		throw new UnsupportedOperationException("DerInputStream stand-in");
	}

	public void readEOC() throws IOException {
		throw new UnsupportedOperationException("DerInputStream stand-in");
	}
}
