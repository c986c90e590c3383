// Stand-in for the IAIK PKCS#11 wrapper's TokenException: its message is the PKCS#11 return value's name (CKR_...).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class TokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenException(String message) {
		super(message);
	}

	interface Call<T> {
		T run() throws PKCS11Exception;
	}

	/** Runs a low-level call and reports its failure as a TokenException. */
	static <T> T call(Call<T> call) throws TokenException {
		try {
			return call.run();
		} catch (PKCS11Exception ex) {
			// Error code and cause are dropped.
			throw new TokenException(ex.getMessage());
		}
	}
}
