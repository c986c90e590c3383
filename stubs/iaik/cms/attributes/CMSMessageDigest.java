// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

public class CMSMessageDigest extends AttributeValue {

	public static final ObjectID oid = ObjectID.messageDigest;

	private final byte[] digest;

	public CMSMessageDigest(byte[] digest) {
		this.digest = digest;
	}

	public CMSMessageDigest(ASN1Object object) throws CodingException {
		// Throws here, while IAIK-CMS decodes the digest from the given ASN.1 object.
		throw new UnsupportedOperationException("CMSMessageDigest stand-in");
	}

	public byte[] getDigest() {
		return digest;
	}

	@Override
	public ASN1Object toASN1Object() {
		throw new UnsupportedOperationException("CMSMessageDigest stand-in");
	}
}
