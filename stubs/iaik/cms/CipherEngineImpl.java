// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import javax.crypto.Cipher;

class CipherEngineImpl {

	protected Cipher cipher_;
}
