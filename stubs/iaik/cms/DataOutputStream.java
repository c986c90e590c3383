// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import java.io.FilterOutputStream;
import java.io.OutputStream;

class DataOutputStream extends FilterOutputStream {

	DataOutputStream(OutputStream out, boolean a, int b, boolean c) {
		super(out);
		throw new UnsupportedOperationException("DataOutputStream stand-in");
	}
}
