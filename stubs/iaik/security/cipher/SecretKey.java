// Stand-in for IAIK-JCE's iaik.security.cipher.SecretKey (not served): raw key bytes for a named algorithm.
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

public class SecretKey extends SecretKeySpec {

	private static final long serialVersionUID = 1L;

	public SecretKey(byte[] key, String algorithm) {
		super(key, algorithm);
	}
}
