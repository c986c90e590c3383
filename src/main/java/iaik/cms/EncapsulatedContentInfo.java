package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte-array form of the encapsulated content: the whole content is held in memory, and a null
 * content means the optional [0] field is omitted when encoding.
 */
public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {
	
	
	
	/**
	 * Null means no content was given or decoded; an empty array still counts as content and is
	 * encoded as an empty OCTET STRING.
	 */
	private byte[] content;
	
	
	/**
	 * Write the BER/DER-encoded EncapsulatedContentInfo to the given OutputStream.
	 * 
	 *
	 * @param out the <code>OutputStream</code> to write to.
	 * @exception CMSException if this object is not a valid CMS object.
	 * @exception IOException if an error occurs on the underlying stream.
	 */
	public void writeTo(OutputStream out) throws CMSException, IOException {
		DerCoder.encodeTo(toASN1Object(), out);
	}
	
	/**
	 * Get a string representation of this object.
	 * 
	 * @param showContent if true, the first 15 bytes of the content 
	 * are written out in hex.
	 * 
	 */
	public String toString(boolean showContent) {
		StringBuffer result = new StringBuffer();
		result.append("ContentType: " + contentType_.getName() + " \n");
		if (content != null) {
			result.append("" + content.length + " bytes");
			if (showContent) {
				// Only the first 15 bytes are shown, so large contents do not flood the output;
				// the "..." marks that more bytes follow.
				result.append(": " + Util.toString(content, 0, 15));
				if (content.length > 15) {
					result.append("...");
				}
			}
		} else {
			result.append("No content!");
		}
		return result.toString();
	}
	
	/**
	 * Get a string representation of this object -- without content bytes.
	 */
	public String toString() {
		return toString(false);	
	}
	
	/**
	 * Encode this EncapsulatedContentInfo into a byte array.
	 *
	 * @return the byte array containing this EncapsulatedContentInfo's encoding.
	 * @exception CMSException if this object cannot be encoded.
	 */
	public byte[] toByteArray() throws CMSException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DerCoder.encodeTo(toASN1Object(), buffer);
			return buffer.toByteArray();
		} catch (IOException ex) {
			throw new CMSException(ex.getMessage());
		}
	}
	
	
	public ASN1Object toASN1Object() throws CMSException {
		// The content type is the one mandatory field, so encoding refuses to run without it
		// rather than emit an invalid SEQUENCE.
		if (contentType_ == null) {
			throw new CMSException("Cannot create ASN.1 object of CMS EncapsulatedContentInfo. At least "
				+ "the content type must be set!");
		}
		
		// A positive block size selects constructed, indefinite-length encoding; the -1 set by the
		// default constructor gives definite-length encoding.
		SEQUENCE result = new SEQUENCE(blockSize_ > 0);
		result.addComponent(contentType_);
		if (content != null) {
			OCTET_STRING oct;
			if (blockSize_ > 0) {
				// With a block size the OCTET STRING is split into chunks of at most blockSize_
				// bytes, e.g. 2500 bytes with block size 1024 give chunks of 1024, 1024 and 452.
				oct = new OCTET_STRING(content, blockSize_);
			} else {
				oct = new OCTET_STRING(content);
			}
			
			CON_SPEC conSpec =  new CON_SPEC(0, oct);
			// The [0] wrapper must use the same length form as the enclosing SEQUENCE, or the BER
			// stream would mix both forms.
			conSpec.setIndefiniteLength(blockSize_ > 0);
			result.addComponent(conSpec);
		}
		
		return result;
	}
	
	
	void setContent(byte[] content) {
		this.content = content;
	}
	
	/**
	 * Does this object contain some data?
	 * 
	 * <em>Note</em>: As the number of content bytes may be large, 
	 * prefer this method over getContent().length > 0! 
	 * hasContent() just checks whether some data are available, 
	 * so it is not necessary to count the number of bytes.
	 * If there was no content given to this object (e.g. only the content type 
	 * was given to the constructor), then this method returns <code>false</code>.
	 * 
	 * @return  true if there are some content bytes available, otherwise false. 
	 * 
	 */
	public boolean hasContent() {
		boolean result;
		if (content == null) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	
	/** 
	 * Returns the content type identifier.
	 *
	 * @return The <code>ObjectID</code> of the content type.
	 */
	public ObjectID getContentType() {
		return contentType_;
	}
	
	/**
	 * Get the content of this EncapsulatedContentInfo as InputStream. 
	 * This method is particularly useful if it is likely that the number of content bytes 
	 * is large, or if only the <code>InputStream</code> response from this method should be 
	 * passed to another <code>OutputStream</code>.
	 * 
	 * @return if no content is available then null is returned, 
	 * otherwise an InputStream for reading the content bytes. 
	 */
	public InputStream getContentInputStream() {
		InputStream result;
		if (content == null) {
			result = null;
		} else {
			result = new ByteArrayInputStream(content);
		}
		return result;
	}
	
	/**
	 * Return the content of this EncapsulatedContentInfo. 
	 * 
	 * Note that the complete content bytes are loaded into memory!
	 * 
	 * @return a byte array containing the content bytes.
	 * @see #getContentInputStream()
	 */
	public byte[] getContent() {
		return content;
	}
	
	
		
	/**
	 * Accepts only an OCTET STRING and takes its whole value, so a constructed, chunked string is
	 * joined into one array.
	 */
	private void decodeContent(ASN1Object contentSpec) throws CMSParsingException {
		
		if (contentSpec == null) {
			throw new CMSParsingException("Cannot decode a null object!");
		}
		
		if (!contentSpec.isA(ASN.OCTET_STRING)) {
			throw new CMSParsingException("Encapsulated content must be an OCTET STRING!");
			
		}
		
		try {
			content = ((OCTET_STRING)contentSpec).getWholeValue();
		} catch (Exception ex) {
			throw new CMSParsingException("Error decoding octet string: " + ex.toString());
		}
		
		
	}
	
	
	protected void decode(DerInputStream in) throws CMSParsingException, IOException {
		DerInputStream seq = in.readSequence();
		
		contentType_ = seq.readObjectID();
		// A tag of -1 means the SEQUENCE ended after the content type, which is the
		// detached-content case.
		if (seq.nextTag() == -1) {
			// encapsulated content not present
			contentData_ = null;
			return;
		}
		
		DerInputStream conSpec = seq.readContextSpecific();
		// 4 is the universal tag of an OCTET STRING
		if (conSpec.nextTag() == 4) {
			try {
				decodeContent(DerCoder.decode(conSpec));
			} catch (CodingException ex) {
				throw new CMSParsingException("Content parsing error: " + ex.toString());
			}
			// Reads the end-of-contents marker that closes an indefinite-length [0] wrapper after
			// the OCTET STRING.
			conSpec.readEOC();
			
		} else {
			throw new CMSParsingException("Next tag no OCTET STRING!");
		}
	}
	
	
	
	
	/**
	 * Creates an <code>EncapsulatedContentInfo</code> from a given byte array.
	 *
	 * @param content     the content.
	 * @param contentType the type of the content.
	 */
	public EncapsulatedContentInfo(byte[] content,
		ObjectID contentType) {
			this();
			this.content = content;
			this.contentType_ = contentType;
		}
	
	/**
	 * Creates an <code>EncapsulatedContentInfo</code> by decoding a given input stream.
	 *
	 * @param in the InputStream from which to decode the EncapsulatedContentInfo.
	 * @exception CMSParsingException if the BER content cannot be parsed.
	 * @exception IOException if an error occurs reading the given input stream.
	 */
	public EncapsulatedContentInfo(InputStream in)
		throws CMSParsingException, IOException {
			this();
			// An existing DerInputStream is reused so its read position carries on, instead of
			// being wrapped again.
			if (in instanceof DerInputStream) {
				decode((DerInputStream)in);
			} else {
				decode(new DerInputStream(in));
			}
		}
	
	/**
	 * Creates an <code>EncapsulatedContentInfo</code> from a given content type.
	 * <em>No</em> content is expected.
	 *
	 
	 * @param contentType The type of the content.
	 */
	public EncapsulatedContentInfo(ObjectID contentType) {
		this();
		this.contentType_ = contentType;
		this.content = null;
	}
	
	
	/**
	 * Creates an <code>EncapsulatedContentInfo</code> from a given 
	 * <code>ASN1Object</code>.
	 *
	 * @param asnObj the ASN.1 object from which to decode the data.
	 * @exception CMSParsingException if the BER content cannot be parsed.
	 */
	public EncapsulatedContentInfo(ASN1Object asnObj) throws CMSParsingException {
		this();
		
		if (asnObj == null) {
			throw new CMSParsingException("Cannot parse a null object!");
		}
		
		if (!asnObj.isA(ASN.SEQUENCE)) {
			throw new CMSParsingException("EncapsulatedContentInfo must be a SEQUENCE!");
		}
		
		try {
			int componentCount = asnObj.countComponents();
			// The SEQUENCE has one or two components: the content type and the optional [0]
			// content.
			if (componentCount == 0) {
				throw new CMSParsingException("Missing content type in EncapsulatedContentInfo!");
			} else if (componentCount > 2) {
				throw new CMSParsingException("EncapsulatedContentInfo must not contain more than two components!");
			}
			
			
			// the first component is the content type identifier
			ASN1Object contentTypeObject = asnObj.getComponentAt(0);
			if (contentTypeObject.isA(ASN.ObjectID)) {
				contentType_ = (ObjectID)contentTypeObject;
			} else {
				throw new CMSParsingException("First component of EncapsulatedContentInfo must be content type!");
			}
			
			if (componentCount == 2) {
				// now check if content is present...
				ASN1Object contentSpec = asnObj.getComponentAt(1);
				if (contentSpec.isA(ASN.CON_SPEC)) {
					// The [0] wrapper is explicit here, so its value is the inner OCTET STRING
					// itself.
					decodeContent((ASN1Object)contentSpec.getValue());
				} else {
					throw new CMSParsingException("Second EncapsulatedContentInfo component must be context specfic");
				}
			}
			
		} catch (CodingException ex) {
			throw new CMSParsingException("Error parsing EncapsulatedContentInfo: " + ex.toString());
		}
	}
	
	/**
	 * Creates an empty <code>EncapsulatedContentInfo</code>. 
	 * The contentType property must be set before <code>toByteArray()</code> 
	 * or <code>toASN1Object</code> is called.
	 */
	protected EncapsulatedContentInfo() {
		super();
		// -1 selects definite-length encoding until a positive block size is set.
		this.blockSize_ = -1;
	}
}
