// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

public class CMSContentType extends AttributeValue {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.3", "contentType");

	/**
	 * Throws here, where IAIK-CMS decodes the content-type value from the object.
	 */
	public CMSContentType(ASN1Object object) throws CodingException {
		throw new UnsupportedOperationException("CMSContentType stand-in");
	}

	public ObjectID get() {
		throw new UnsupportedOperationException("CMSContentType stand-in");
	}

	@Override
	public ASN1Object toASN1Object() {
		throw new UnsupportedOperationException("CMSContentType stand-in");
	}
}
