// Stand-in for IAIK-JCE's iaik.pkcs.pkcs10.CertificateRequest (not served): a PKCS#10 request whose ASN.1 is Bouncy Castle's.
// The signature is made elsewhere (on the card) over getCertificateRequestInfo() and set with setSignature.
package iaik.pkcs.pkcs10;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

public class CertificateRequest {

	private final PublicKey publicKey;
	private final CertificationRequestInfo info;
	private AlgorithmID signatureAlgorithm;
	private byte[] signature;

	public CertificateRequest(PublicKey publicKey, Name subject) {
		this.publicKey = publicKey;
		// The attribute set is always empty: unlike IAIK's CertificateRequest, this stub has no
		// way to add attributes such as an extension request.
		this.info = new CertificationRequestInfo(subject.toX500Name(),
				SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()), new DERSet());
	}

	public byte[] getCertificateRequestInfo() throws IOException {
		return info.getEncoded("DER");
	}

	public void setSignature(AlgorithmID signatureAlgorithm, byte[] signature) {
		this.signatureAlgorithm = signatureAlgorithm;
		this.signature = signature.clone();
	}

	public boolean verify() throws GeneralSecurityException, IOException {
		Signature verifier = Signature.getInstance(signatureAlgorithm.getJcaName());
		verifier.initVerify(publicKey);
		verifier.update(getCertificateRequestInfo());
		return verifier.verify(signature);
	}

	public byte[] toByteArray() throws IOException {
		return new CertificationRequest(info, signatureAlgorithm.toAlgorithmIdentifier(), new DERBitString(signature))
				.getEncoded("DER");
	}
}
