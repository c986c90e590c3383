// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import java.io.InputStream;

public interface Canonicalizer {

	InputStream canonicalizeInputStream(InputStream in, String boundary);
}
