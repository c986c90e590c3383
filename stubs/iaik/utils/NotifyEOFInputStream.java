// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

public class NotifyEOFInputStream extends FilterInputStream {

	public NotifyEOFInputStream(InputStream in) {
		super(in);
	}

	public void addEOFListener(EOFListener listener) {
		throw new UnsupportedOperationException("NotifyEOFInputStream stand-in");
	}
}
