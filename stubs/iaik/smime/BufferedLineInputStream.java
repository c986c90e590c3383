// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import iaik.utils.LineInputStream;
import java.io.InputStream;

class BufferedLineInputStream extends LineInputStream {

	BufferedLineInputStream(InputStream in, int bufferSize) {
		super(in);
		throw new UnsupportedOperationException("BufferedLineInputStream stand-in");
	}
}
