// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import java.io.IOException;
import java.io.InputStream;

/**
 * Only the storing constructors and the plain accessors work in this stub; parsing, hasContent,
 * encoding and toString throw UnsupportedOperationException, where IAIK-CMS performs them.
 */
public class EncapsulatedContentInfoStream {

	protected ObjectID contentType_;
	protected InputStream contentData_;
	protected int blockSize_;

	protected EncapsulatedContentInfoStream() {
	}

	public EncapsulatedContentInfoStream(ObjectID contentType) {
		contentType_ = contentType;
	}

	public EncapsulatedContentInfoStream(InputStream content, ObjectID contentType) {
		contentData_ = content;
		contentType_ = contentType;
	}

	public EncapsulatedContentInfoStream(InputStream in) throws CMSParsingException, IOException {
		throw new UnsupportedOperationException("EncapsulatedContentInfoStream stand-in");
	}

	public void setBlockSize(int blockSize) {
		blockSize_ = blockSize;
	}

	public ObjectID getContentType() {
		return contentType_;
	}

	public InputStream getContentInputStream() {
		return contentData_;
	}

	public boolean hasContent() {
		throw new UnsupportedOperationException("EncapsulatedContentInfoStream stand-in");
	}

	void a(byte[] content) {
		throw new UnsupportedOperationException("EncapsulatedContentInfoStream stand-in");
	}

	public ASN1Object toASN1Object() throws CMSException {
		throw new UnsupportedOperationException("EncapsulatedContentInfoStream stand-in");
	}

	public String toString(boolean detailed) {
		throw new UnsupportedOperationException("EncapsulatedContentInfoStream stand-in");
	}
}
