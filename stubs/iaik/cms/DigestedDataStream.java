// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

public class DigestedDataStream {

	protected int version_;
	protected int mode_;
	protected int blockSize_;
	protected ObjectID contentType_;
	protected AlgorithmID digestAlgorithm_;
	protected EncapsulatedContentInfoStream encapContentInfo_;
	protected SecurityProvider securityProvider_;
	protected byte[] c;
	protected byte[] d;

	public ASN1Object toASN1Object() throws CMSException {
		throw new UnsupportedOperationException("DigestedDataStream stand-in");
	}
}
