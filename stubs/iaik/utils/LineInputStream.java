// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LineInputStream extends FilterInputStream {

	public LineInputStream(InputStream in) {
		super(in);
	}

	public String readLine() throws IOException {
		throw new UnsupportedOperationException("LineInputStream stand-in");
	}
}
