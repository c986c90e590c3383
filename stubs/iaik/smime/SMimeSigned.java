// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Every constructor throws UnsupportedOperationException, so no instance can be made and
 * subclasses such as JMailSMimeSigned fail on construction too; every method also throws. IAIK
 * S/MIME's class instead reads and writes signed content and adds and verifies signers.
 */
public class SMimeSigned {

	public SMimeSigned(InputStream in, int mode) {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public SMimeSigned(InputStream in, AlgorithmID[] digestAlgorithms) {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public SMimeSigned(InputStream in) throws IOException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void decode(InputStream in) throws CMSException, IOException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void writeTo(OutputStream out) throws IOException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void setInputStream(InputStream in) {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public InputStream getInputStream() {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void clearSignatures(boolean signerInfos, boolean digestAlgorithms) {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public AlgorithmID[] getDigestAlgorithms() {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public Certificate[] getCertificates() {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void setCertificates(Certificate[] certificates) {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public X509Certificate getCertificate(CertificateIdentifier identifier) throws CMSException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public X509CRL[] getCRLs() {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void setCRLs(X509CRL[] crls) {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public SignerInfo[] getSignerInfos() {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void setSignerInfos(SignerInfo[] signerInfos) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void addSigner(PrivateKey key, IssuerAndSerialNumber signer) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, IssuerAndSerialNumber counterSigner,
			boolean detachedSignature) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm, Attribute[] attributes) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm, IssuerAndSerialNumber counterSigner, boolean detachedSignature)
			throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm, CertificateIdentifier counterSigner, boolean detachedSignature)
			throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public void verify(PublicKey key, int signerInfoIndex) throws CMSSignatureException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public SignerInfo verify(X509Certificate signerCertificate) throws CMSSignatureException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}

	public X509Certificate verify(int signerInfoIndex) throws CMSSignatureException {
		throw new UnsupportedOperationException("SMimeSigned stand-in");
	}
}
