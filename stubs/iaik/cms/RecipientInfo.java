// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.x509.X509Certificate;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;
import javax.crypto.SecretKey;

/**
 * Every method throws UnsupportedOperationException here, where IAIK-CMS encodes, parses and
 * encrypts or decrypts the content key; only the KEY_AGREE_RECIPIENT_INFO constant is usable.
 */
public class RecipientInfo {

	public static final int KEY_AGREE_RECIPIENT_INFO = 1;

	public static ASN1Object createRecipientInfos(Vector recipientInfos) throws CMSException {
		throw new UnsupportedOperationException("RecipientInfo stand-in");
	}

	public static RecipientInfo[] parseRecipientInfos(DerInputStream in, SecurityProvider securityProvider)
			throws CMSParsingException, IOException {
		throw new UnsupportedOperationException("RecipientInfo stand-in");
	}

	public int getRecipientInfoType() {
		throw new UnsupportedOperationException("RecipientInfo stand-in");
	}

	public void encryptKey(SecretKey key) throws CMSException {
		throw new UnsupportedOperationException("RecipientInfo stand-in");
	}

	public SecretKey decryptKey(Key key, KeyIdentifier recipient, String algorithm)
			throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
		throw new UnsupportedOperationException("RecipientInfo stand-in");
	}

	public byte[] getEncryptedKey(KeyIdentifier recipient) {
		throw new UnsupportedOperationException("RecipientInfo stand-in");
	}

	public CertificateIdentifier isRecipientInfoFor(X509Certificate certificate) {
		throw new UnsupportedOperationException("RecipientInfo stand-in");
	}

	public boolean isRecipientInfoFor(KeyIdentifier recipient) {
		throw new UnsupportedOperationException("RecipientInfo stand-in");
	}

	public SecurityProvider getSecurityProvider() {
		throw new UnsupportedOperationException("RecipientInfo stand-in");
	}

	public void setSecurityProvider(SecurityProvider securityProvider) {
		throw new UnsupportedOperationException("RecipientInfo stand-in");
	}
}
