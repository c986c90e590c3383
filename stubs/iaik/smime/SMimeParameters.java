// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import javax.activation.DataHandler;

/**
 * Every method throws UnsupportedOperationException, whereas IAIK S/MIME's methods return or apply
 * its settings.
 */
public class SMimeParameters {

	static final String PKCS7_SIGNATURE_TYPE = "application/pkcs7-signature";
	static final String PKCS7_MIME_SUBTYPE = "pkcs7-mime";

	public static void setDataHandlerCommandMap(DataHandler dataHandler) {
		throw new UnsupportedOperationException("SMimeParameters stand-in");
	}

	public static boolean getCheckForSMimeParts() {
		throw new UnsupportedOperationException("SMimeParameters stand-in");
	}

	public static Canonicalizer getCanonicalizer() {
		throw new UnsupportedOperationException("SMimeParameters stand-in");
	}

	static CryptoContent getCryptoContent(DataHandler dataHandler) {
		throw new UnsupportedOperationException("SMimeParameters stand-in");
	}

	static boolean b() {
		throw new UnsupportedOperationException("SMimeParameters stand-in");
	}
}
