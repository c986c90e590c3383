// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import javax.mail.Part;

public interface CryptoContent {

	String getContentType();

	void setHeaders(Part part);
}
