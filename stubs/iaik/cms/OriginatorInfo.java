// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.x509.X509Certificate;
import java.io.IOException;

/**
 * Every member throws UnsupportedOperationException in this stub, and that includes the only
 * constructor, which parses its input in IAIK-CMS, so no instance can be built.
 */
public class OriginatorInfo {

	public OriginatorInfo(DerInputStream in) throws CMSParsingException, IOException {
		throw new UnsupportedOperationException("OriginatorInfo stand-in");
	}

	public boolean isEmpty() {
		throw new UnsupportedOperationException("OriginatorInfo stand-in");
	}

	public ASN1Object toASN1Object() throws CMSException {
		throw new UnsupportedOperationException("OriginatorInfo stand-in");
	}

	public X509Certificate getCertificate(CertificateIdentifier certificate) {
		throw new UnsupportedOperationException("OriginatorInfo stand-in");
	}

	public CertificateSet getCertificateSet() {
		throw new UnsupportedOperationException("OriginatorInfo stand-in");
	}

	public RevocationInfoChoices getRevocationInfoChoices() {
		throw new UnsupportedOperationException("OriginatorInfo stand-in");
	}
}
