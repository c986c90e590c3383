// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.asn1;

import iaik.asn1.structures.Attribute;

public class ASN {

	public static final int OBJECT_ID = 6;
	public static final int SET = 17;
	public static final ASN OCTET_STRING = new ASN();
	public static final ASN SEQUENCE = new ASN();
	public static final ASN ObjectID = new ASN();
	public static final ASN CON_SPEC = new ASN();
	public static final ASN INTEGER = new ASN();
	public static final ASN NULL = new ASN();

	/**
	 * This stub throws here, whereas IAIK-JCE builds a SET OF the given attributes.
	 */
	public static ASN1Object createSetOf(Attribute[] attributes) throws CodingException {
		throw new UnsupportedOperationException("ASN stand-in");
	}

	public static ASN1Object createSetOf(Attribute[] attributes, boolean sort) throws CodingException {
		throw new UnsupportedOperationException("ASN stand-in");
	}
}
