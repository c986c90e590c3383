// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import java.io.InputStream;

public interface InputStreamMacEngine {

	InputStream getInputStream();

	byte[] getMac();
}
