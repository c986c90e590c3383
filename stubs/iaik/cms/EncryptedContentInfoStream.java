// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;

/**
 * Only the storing constructors, getters and setters work in this stub; decoding, encoding, every
 * setupCipher overload, MAC retrieval and the authenticated-mode setters throw
 * UnsupportedOperationException, where IAIK-CMS does that work.
 */
public class EncryptedContentInfoStream {

	protected ObjectID contentType_;
	protected AlgorithmID contentEncryptionAlgorithm_;
	protected CipherEngine cipher_;
	protected int blockSize_;
	InputStream inputStream;
	InputStream a;
	private SecurityProvider securityProvider;

	protected EncryptedContentInfoStream() {
	}

	public EncryptedContentInfoStream(ObjectID contentType, InputStream in) {
		contentType_ = contentType;
		inputStream = in;
	}

	public EncryptedContentInfoStream(ObjectID contentType, AlgorithmID contentEncryptionAlgorithm) {
		contentType_ = contentType;
		contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
	}

	/**
	 * decode always throws in this stub, so this constructor never yields an instance, unlike
	 * IAIK-CMS, which parses the stream here.
	 */
	public EncryptedContentInfoStream(InputStream in) throws CMSParsingException, IOException {
		decode(in);
	}

	public void decode(InputStream in) throws CMSParsingException, IOException {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	public ASN1Object toASN1Object() throws CMSException {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	public void setupCipher(Key key) throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	public void setupCipher(Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	public void setupCipher(Key key, AlgorithmParameters params)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	public void setupCipher(AlgorithmID algorithm, Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	public void setupCipher(AlgorithmID algorithm, Key key, AlgorithmParameters params)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	/**
	 * Throws here, where IAIK-CMS generates the content-encryption key, sets up the cipher with it
	 * and returns that key.
	 */
	public SecretKey setupCipher(AlgorithmID algorithm, int keyLength) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	public SecretKey setupCipher(AlgorithmID algorithm, int keyLength, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	void setAuthenticated(boolean authenticated) {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	void setAdditionalAuthData(byte[] additionalAuthData) {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	void a(DerInputStream in) throws CMSParsingException, IOException {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	byte[] getMac() {
		throw new UnsupportedOperationException("EncryptedContentInfoStream stand-in");
	}

	public AlgorithmID getContentEncryptionAlgorithm() {
		return contentEncryptionAlgorithm_;
	}

	public void setBlockSize(int blockSize) {
		blockSize_ = blockSize;
	}

	public void setInputStream(InputStream in) {
		inputStream = in;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setSecurityProvider(SecurityProvider securityProvider) {
		this.securityProvider = securityProvider;
	}

	public SecurityProvider getSecurityProvider() {
		return securityProvider;
	}
}
