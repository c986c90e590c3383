// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.utils;

import java.io.IOException;

public interface EOFListener {

	void notifyEOF() throws IOException;
}
