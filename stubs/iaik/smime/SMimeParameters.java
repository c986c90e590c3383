// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import javax.activation.DataHandler;

public class SMimeParameters {

	static final String a = "application/pkcs7-signature";
	static final String b = "pkcs7-mime";

	public static void setDataHandlerCommandMap(DataHandler dataHandler) {
		throw new UnsupportedOperationException("SMimeParameters stand-in");
	}

	public static boolean getCheckForSMimeParts() {
		throw new UnsupportedOperationException("SMimeParameters stand-in");
	}

	public static Canonicalizer getCanonicalizer() {
		throw new UnsupportedOperationException("SMimeParameters stand-in");
	}

	static CryptoContent a(DataHandler dataHandler) {
		throw new UnsupportedOperationException("SMimeParameters stand-in");
	}

	static boolean b() {
		throw new UnsupportedOperationException("SMimeParameters stand-in");
	}
}
