// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

class SignerIdentifierCoder {

	private final CertificateIdentifier identifier;

	SignerIdentifierCoder(CertificateIdentifier identifier) {
		this.identifier = identifier;
	}

	/**
	 * Throws here, where IAIK-CMS decodes the signer identifier.
	 */
	SignerIdentifierCoder(ASN1Object object) throws CodingException {
		throw new UnsupportedOperationException("SignerIdentifierCoder stand-in");
	}

	CertificateIdentifier getCertificateIdentifier() {
		return identifier;
	}

	ASN1Object toASN1Object() throws CodingException {
		throw new UnsupportedOperationException("SignerIdentifierCoder stand-in");
	}
}
