// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;
import java.security.NoSuchAlgorithmException;

/**
 * Constructor and methods throw UnsupportedOperationException; IAIK S/MIME's class parses the
 * attribute and matches certificates.
 */
public class SigningCertificate extends AttributeValue {

	public SigningCertificate(ASN1Object object) throws CodingException {
		throw new UnsupportedOperationException("SigningCertificate stand-in");
	}

	public boolean isSignerCertificate(X509Certificate certificate) throws NoSuchAlgorithmException {
		throw new UnsupportedOperationException("SigningCertificate stand-in");
	}

	public void setSecurityProvider(SecurityProvider securityProvider) {
		throw new UnsupportedOperationException("SigningCertificate stand-in");
	}

	@Override
	public ASN1Object toASN1Object() {
		throw new UnsupportedOperationException("SigningCertificate stand-in");
	}
}
