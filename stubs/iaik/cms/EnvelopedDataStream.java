// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Attribute;
import java.util.Vector;
import javax.crypto.SecretKey;

/**
 * Only the fields are usable here; setRecipientInfos and toASN1Object throw, where IAIK-CMS
 * performs them.
 */
public class EnvelopedDataStream {

	protected int version_;
	protected int blockSize_;
	protected Vector recipientInfos_;
	protected OriginatorInfo originatorInfo_;
	protected EncryptedContentInfoStream encryptedContentInfo_;
	protected Attribute[] unprotectedAttrs_;
	protected SecretKey symmetricKey_;
	protected boolean keyChanged_;
	protected SecurityProvider securityProvider_;

	public void setRecipientInfos(RecipientInfo[] recipientInfos) {
		throw new UnsupportedOperationException("EnvelopedDataStream stand-in");
	}

	public ASN1Object toASN1Object() throws CMSException {
		throw new UnsupportedOperationException("EnvelopedDataStream stand-in");
	}
}
