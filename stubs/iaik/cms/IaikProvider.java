// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import javax.crypto.SecretKey;

/**
 * Every override throws UnsupportedOperationException here, and so does every inherited method,
 * where IAIK-CMS performs the key agreement, key encoding and digest work.
 */
public class IaikProvider extends SecurityProvider {

	public PublicKey getOriginatorPublicKey(ASN1Object publicKey) throws CMSException {
		throw new UnsupportedOperationException("IaikProvider stand-in");
	}

	public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey) throws CMSException {
		throw new UnsupportedOperationException("IaikProvider stand-in");
	}

	public int getKeyLength(PublicKey publicKey) {
		throw new UnsupportedOperationException("IaikProvider stand-in");
	}

	public KeyPair generateKeyAgreementKeyPair(AlgorithmID algorithm, PublicKey originatorPublicKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("IaikProvider stand-in");
	}

	public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreementAlgorithm, PrivateKey keyAgreeKey,
			PublicKey originatorPublicKey, AlgorithmID keyEncryptionAlgorithm, int kekLength, byte[] entityInfo,
			String keyEncryptionName) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
		throw new UnsupportedOperationException("IaikProvider stand-in");
	}

	public void checkDomainParameters(PrivateKey keyAgreeKey, PublicKey originatorPublicKey) {
		throw new UnsupportedOperationException("IaikProvider stand-in");
	}

	public MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("IaikProvider stand-in");
	}
}
