// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class SigningCertificateV2 extends SigningCertificate {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2");

	public SigningCertificateV2(ASN1Object object) throws CodingException {
		super(object);
	}
}
