// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import java.io.IOException;
import java.io.InputStream;

public class DataStream {

	protected int blockSize_;
	protected InputStream inputStream_;

	public ASN1Object toASN1Object() throws CMSException {
		throw new UnsupportedOperationException("DataStream stand-in");
	}

	public void decode(InputStream in) throws CMSParsingException, IOException {
		throw new UnsupportedOperationException("DataStream stand-in");
	}

	public String toString(boolean detailed) {
		throw new UnsupportedOperationException("DataStream stand-in");
	}
}
