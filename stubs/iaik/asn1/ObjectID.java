// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

/**
 * Without equals here, two ObjectIDs with one dotted id differ unless they are the same object,
 * whereas IAIK-JCE compares the identifiers.
 */
public class ObjectID extends ASN1Object {

	public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "CMS data");
	public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "CMS signedData");
	public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "CMS envelopedData");
	public static final ObjectID cms_digestedData = new ObjectID("1.2.840.113549.1.7.5", "CMS digestedData");
	public static final ObjectID cms_encryptedData = new ObjectID("1.2.840.113549.1.7.6", "CMS encryptedData");
	public static final ObjectID cms_authData = new ObjectID("1.2.840.113549.1.9.16.1.2", "CMS authenticatedData");
	public static final ObjectID cms_authEnvelopedData = new ObjectID("1.2.840.113549.1.9.16.1.23", "CMS authEnvelopedData");
	public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
	public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "countersignature");
	public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "signingCertificate");
	public static final ObjectID receipt = new ObjectID("1.2.840.113549.1.9.16.1.1", "ESS receipt");

	private final String id;
	private final String name;

	public ObjectID(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
