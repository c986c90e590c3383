// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;

/**
 * Holds only eight algorithm constants, each mapped to a single JCA name, while IAIK-CMS defines
 * many more.
 */
public class CMSAlgorithmID extends AlgorithmID {

	public static final AlgorithmID ecdsa_With_SHA224 = new CMSAlgorithmID("1.2.840.10045.4.3.1", "SHA224withECDSA");
	public static final AlgorithmID ecdsa_With_SHA256 = new CMSAlgorithmID("1.2.840.10045.4.3.2", "SHA256withECDSA");
	public static final AlgorithmID ecdsa_With_SHA384 = new CMSAlgorithmID("1.2.840.10045.4.3.3", "SHA384withECDSA");
	public static final AlgorithmID ecdsa_With_SHA512 = new CMSAlgorithmID("1.2.840.10045.4.3.4", "SHA512withECDSA");
	public static final AlgorithmID dhSinglePass_stdDH_sha1kdf_scheme = new CMSAlgorithmID("1.3.133.16.840.63.0.2", "ECDH");
	public static final AlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme = new CMSAlgorithmID("1.3.133.16.840.63.0.3", "ECDH");
	public static final AlgorithmID dhSinglePass_stdDH_sha256kdf_scheme = new CMSAlgorithmID("1.3.132.1.11.1", "ECDH");
	public static final AlgorithmID dhSinglePass_stdDH_sha384kdf_scheme = new CMSAlgorithmID("1.3.132.1.11.2", "ECDH");

	private CMSAlgorithmID(String oid, String jcaName) {
		super(oid, jcaName);
	}

	public CMSAlgorithmID(ASN1Object object) throws CodingException {
		super(object);
	}
}
