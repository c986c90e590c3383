// Stand-in for IAIK-JCE's iaik.asn1.structures.AlgorithmID (not served): an algorithm identifier held as Bouncy Castle's.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID implements Cloneable {

	public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID(
			new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE), "SHA256withRSA");
	public static final AlgorithmID sha = new AlgorithmID("1.3.14.3.2.18", "SHA");
	public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1");
	public static final AlgorithmID sha224 = new AlgorithmID("2.16.840.1.101.3.4.2.4", "SHA-224");
	public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256");
	public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA-384");
	public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA-512");
	public static final AlgorithmID md2 = new AlgorithmID("1.2.840.113549.2.2", "MD2");
	public static final AlgorithmID md4 = new AlgorithmID("1.2.840.113549.2.4", "MD4");
	public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5");
	public static final AlgorithmID ripeMd128 = new AlgorithmID("1.3.36.3.2.2", "RIPEMD128");
	public static final AlgorithmID ripeMd160 = new AlgorithmID("1.3.36.3.2.1", "RIPEMD160");
	public static final AlgorithmID whirlpool = new AlgorithmID("1.0.10118.3.0.55", "WHIRLPOOL");
	public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "RSA");
	public static final AlgorithmID rsassaPss = new AlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS");
	public static final AlgorithmID dsaWithSHA = new AlgorithmID("1.2.840.10040.4.3", "SHA1withDSA");
	public static final AlgorithmID dsaWithSHA224 = new AlgorithmID("2.16.840.1.101.3.4.3.1", "SHA224withDSA");
	public static final AlgorithmID dsaWithSHA256 = new AlgorithmID("2.16.840.1.101.3.4.3.2", "SHA256withDSA");
	public static final AlgorithmID ecdsa = new AlgorithmID("1.2.840.10045.2.1", "EC");
	public static final AlgorithmID ecdsa_With_SHA1 = new AlgorithmID("1.2.840.10045.4.1", "SHA1withECDSA");
	public static final AlgorithmID aes128_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.6", "AES/GCM");
	public static final AlgorithmID aes192_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.26", "AES/GCM");
	public static final AlgorithmID aes256_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.46", "AES/GCM");
	public static final AlgorithmID aes128_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.7", "AES/CCM");
	public static final AlgorithmID aes192_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.27", "AES/CCM");
	public static final AlgorithmID aes256_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.47", "AES/CCM");

	private final AlgorithmIdentifier identifier;
	private final String jcaName;

	public AlgorithmID(AlgorithmIdentifier identifier, String jcaName) {
		this.identifier = identifier;
		this.jcaName = jcaName;
	}

	protected AlgorithmID(String oid, String jcaName) {
		this(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid)), jcaName);
	}

	/**
	 * This stub throws here, whereas IAIK-JCE reads an AlgorithmIdentifier from the DER stream.
	 */
	public AlgorithmID(DerInputStream in) throws IOException {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	/**
	 * This stub throws here, whereas IAIK-JCE builds the identifier from a decoded ASN1Object.
	 */
	public AlgorithmID(ASN1Object object) throws CodingException {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	public AlgorithmIdentifier toAlgorithmIdentifier() {
		return identifier;
	}

	public String getJcaName() {
		return jcaName;
	}

	public String getName() {
		return jcaName;
	}

	public String getImplementationName() throws NoSuchAlgorithmException {
		return jcaName;
	}

	public String getRawImplementationName() {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	/**
	 * This stub throws here, whereas IAIK-JCE returns the algorithm's ObjectID.
	 */
	public ObjectID getAlgorithm() {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	/**
	 * This stub throws here, whereas IAIK-JCE returns a KeyAgreement for the algorithm.
	 */
	public KeyAgreement getKeyAgreementInstance(String provider) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	/**
	 * This stub throws here, whereas IAIK-JCE encodes the identifier as an ASN1Object; this stub
	 * offers it only as Bouncy Castle's AlgorithmIdentifier through toAlgorithmIdentifier.
	 */
	public ASN1Object toASN1Object() {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	public ASN1Object toASN1Object(boolean encodeAbsentParametersAsNull) {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	public ASN1Object getParameter() {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	public void encodeAbsentParametersAsNull(boolean asNull) {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	/**
	 * This stub throws here, whereas IAIK-JCE keeps the parameter for encoding.
	 */
	public void setParameter(ASN1Object parameter) {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	@Override
	public Object clone() {
		return new AlgorithmID(identifier, jcaName);
	}
}
