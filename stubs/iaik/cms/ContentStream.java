// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import java.io.IOException;
import java.io.InputStream;

public interface ContentStream {

	ObjectID getContentType();

	void decode(InputStream in) throws CMSParsingException, IOException;

	ASN1Object toASN1Object() throws CMSException;

	String toString(boolean detailed);
}
