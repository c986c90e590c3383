package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements the EncryptedData CMS type.
 */
public class EncryptedData extends EncryptedDataStream implements Content {

  /**
   * Create an ASN.1 object representation of this EncryptedData.
   * 
   * @param blockSize
   *          the parameter for which padded output block size to create, &lt;= 0 means choose the
   *          default
   * 
   * @return the ASN1Object representation of the EncryptedData object
   * @exception CMSException
   *              if encoding fails
   */

  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A non-positive argument falls back to blockSize_. The protected constructor sets that to -1,
    // so the SEQUENCE flag below is true only when some positive block size was chosen.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }

    // This must come before encryptedContentInfo_.toASN1Object() is called below, so that the
    // block size applies to that encoding.
    encryptedContentInfo_.setBlockSize(blockSize);

    ConstructedType enveloped = new SEQUENCE(blockSize > 0);
    enveloped.addComponent(new INTEGER(version_));
    enveloped.addComponent(encryptedContentInfo_.toASN1Object());

    try {
      // The attributes become an implicitly tagged [1] SET OF only when the array is non-empty. A
      // null or empty array adds no field.
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object unprotectedAttrs = ASN.createSetOf(unprotectedAttrs_);
        enveloped.addComponent(new CON_SPEC(1, unprotectedAttrs, true));
      }
    } catch (Exception ex) {
      throw new CMSException("Error encoding unprotected attributes: " + ex.getMessage());
    }
    return enveloped;
  }

  /**
   * This method is not supported by this Content implementation. The input data must be passed as a
   * byte array of constructor. To set the input stream use the method {@link EncryptedDataStream}.
   * 
   * @see Content
   * @param in
   *          this parameter is ignored.
   * @exception RuntimeException
   *              always
   */
  public void setInputStream(InputStream in) {
    throw new RuntimeException("Method not supported!");
  }

  /**
   * Return the EncryptedData object as a byte array.
   * 
   * @return the binary encoding as a byte array
   * @exception CMSException
   *              if encoding fails
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), byteOut);
      return byteOut.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Get the content of the encrypted content info.
   * 
   * @return the content
   */
  public byte[] getContent() {
    return ((EncryptedContentInfo) encryptedContentInfo_).getContent();
  }

  /**
   * Parse the corresponding CMS data type instance.
   * 
   * @param in
   *          the inputstream to parse
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {
    // Any plain stream is wrapped to get the DER reading methods. A stream that is already a
    // DerInputStream is used as is, so its read position carries on.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }

    DerInputStream data = ((DerInputStream) in).readSequence();

    DerInputStream enveloped = null;

    // get content info
    if (data.nextTag() == ASN.OBJECT_ID) {
      ObjectID contentType = data.readObjectID();
      if (!contentType.equals(ObjectID.cms_encryptedData)) {
        throw new CMSParsingException("Content type not EncryptedData!");
      }
      enveloped = data.readContextSpecific().readSequence();
    } else {
      enveloped = data;
    }

    version_ = enveloped.readInteger().intValue();
    encryptedContentInfo_ = new EncryptedContentInfo();
    encryptedContentInfo_.decode(enveloped);

    // parse optional fields
    if (enveloped.nextIsContextSpecific()) {
      try {
        int tag = enveloped.readContextSpecific(ASN.SET);
        // Only context tag [1] is allowed for the unprotected attributes.
        if (tag != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: " + tag);
        }
        unprotectedAttrs_ = p.parseAttributes(DerCoder.decode(enveloped));
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }
    if (Utils.getIaikProviderVersion() >= 3.16) {
      enveloped.readEOC();
    }

  }

  /**
   * Parse the corresponding CMS data type instance.
   * 
   * @param asn
   *          the ASN1Object holding the contents.
   */
  public void decode(ASN1Object asn) throws CMSParsingException {
    try {
      // The object is re-encoded as DER and parsed by the stream decoder, so both decode paths
      // share one parser. Any failure keeps only its message.
      decode(new ByteArrayInputStream(DerCoder.encode(asn)));
    } catch (Exception ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Create a new EncryptedData object. The <b>cms_data</b> identifier is used as content type.
   * 
   * @param encoded
   *          the content to be encrypted
   */
  public EncryptedData(byte[] encoded) {
    this(ObjectID.cms_data, encoded);
  }

  /**
   * Create a new EncryptedData object.
   * 
   * @param in
   *          the inputStream to read the EncryptedData object from
   * @exception CMSParsingException
   *              if the stream does not represent a valid CMS EncryptedData structure.
   * @exception IOException
   *              if reading from the stream fails
   */
  public EncryptedData(InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  /**
   * Create a new EncryptedData object.
   * 
   * @param encContentInfo
   *          the EncryptedContentInfo to set for this EncryptedData
   */
  public EncryptedData(EncryptedContentInfo encContentInfo) {
    this();
    this.encryptedContentInfo_ = encContentInfo;
  }

  /**
   * Create a new EncryptedData object.
   * 
   * @param contentType
   *          the content type of the to be encrypted data
   * @param encoded
   *          the content to be encrypted
   */
  public EncryptedData(ObjectID contentType, byte[] encoded) {
    this();
    encryptedContentInfo_ = new EncryptedContentInfo(contentType, encoded);
  }

  /**
   * Create a new EncryptedData object.
   * 
   * @param asn
   *          the ASN1Object representation of the EncryptedData object
   * @exception CMSParsingException
   *              if parsing of the supplied ASN.1 object fails
   */
  public EncryptedData(ASN1Object asn) throws CMSParsingException {
    this();
    decode(asn);
  }

  protected EncryptedData() {
    // -1 means no block size has been chosen.
    blockSize_ = -1;
  }

}
