// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Each method throws UnsupportedOperationException in this stub, where IAIK-CMS carries out the
 * hashing, cipher, MAC, key and signature operations through the JCA, so every call routed through
 * a provider fails here.
 */
public class SecurityProvider {

	/**
	 * Throws here, where IAIK-CMS returns the installed provider, so code that asks for the
	 * default provider fails at that first call.
	 */
	public static SecurityProvider getSecurityProvider() {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public byte[] getHash(AlgorithmID algorithm, byte[] data) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public AlgorithmID[] getMicAlgs(String micAlgs) {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public SecureRandom getSecureRandom() {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithm, String name) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public Key getPBEKey(char[] password, AlgorithmID algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public SecretKey generateKey(AlgorithmID algorithm, int keyLength) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public Cipher getCipher(AlgorithmID algorithm, int mode, Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public Cipher getCipher(AlgorithmID algorithm, int mode, Key key, AlgorithmParameters params)
			throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public AuthCipherEngine getAuthCipherEngine(AlgorithmID algorithm, int mode, Key key, AlgorithmParameterSpec params,
			byte[] additionalAuthData) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public AuthCipherEngine getAuthCipherEngine(AlgorithmID algorithm, int mode, Key key, AlgorithmParameters params,
			byte[] additionalAuthData) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public AlgorithmParameterSpec getAlgorithmParameterSpec(AlgorithmID algorithm) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public Signature getSignature(String algorithm, int mode, Key key) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public int getKeyLength(PrivateKey key) {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public byte[] calculateMac(AlgorithmID algorithm, SecretKey key, AlgorithmParameterSpec params, byte[] data)
			throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public InputStreamHashEngine getInputStreamHashEngine(AlgorithmID algorithm, InputStream in) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public InputStreamMacEngine getInputStreamMacEngine(AlgorithmID algorithm, SecretKey key, AlgorithmParameterSpec params,
			InputStream in) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
			PrivateKey key, byte[] digest) throws NoSuchAlgorithmException, InvalidKeyException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
			PrivateKey key, byte[] signedAttributes) throws NoSuchAlgorithmException, InvalidKeyException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
			PublicKey key, byte[] digest, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}

	public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
			PublicKey key, byte[] signedAttributes, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException {
		throw new UnsupportedOperationException("SecurityProvider stand-in");
	}
}
