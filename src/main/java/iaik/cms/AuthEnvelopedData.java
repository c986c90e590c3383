package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class to generate and parse AuthEnvelopedData content types, containing encrypted data from
 * EncryptedContentInfo in a memory stored byte array.
 * <p> The AuthEnvelopedData object has the following technical specification:
 * 
 * <pre>
 *    AuthEnvelopedData ::= SEQUENCE {
 *      version INTEGER,
 *      originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *      recipientInfos RecipientInfos,
 *      encryptedContentInfo EncryptedContentInfo,
 *      authAttrs [1] IMPLICIT Attributes OPTIONAL,
 *      mac MessageAuthenticationCode,
 *      unauthAttrs [2] IMPLICIT Attributes OPTIONAL }
 * 
 * </pre>
 * <p>
 */
public class AuthEnvelopedData extends AuthEnvelopedDataStream implements Content {

  /**
   * Small Utility Method to check wether an int is positive or not.
   * 
   * @return true if the value is positive, false otherwise.
   */
  boolean isPositive(int aValue) {
    // Zero counts as not positive.
    if (aValue <= 0) {
      return false;
    }
    return true;
  }

  /**
   * Set an input stream from which the payload is read.
   * 
   * @param inputStream
   *          from which the payload is read.
   */
  public void setInputStream(InputStream inputStream) {
    // Fails when contentInfo is still null, as it is after the protected constructor and before
    // decoding.
    if (encryptedContentInfo == null) {
      throw new NullPointerException("Cannot set content input stream. "
          + "Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo.setInputStream(inputStream);
  }

  /**
   * Decodes this object from the given DER encoded input stream
   * 
   * @param in
   *          the input stream of DER encoded data
   * @exception IOException
   *              if the input stream does not contain valid DER encoded data
   * @exception CMSParsingException
   *              if this object does not contain valid secure message data of any of the values
   *              internal to the object.
   */
  void decodeFrom(DerInputStream in) throws CMSParsingException, java.io.IOException {
    // initialize EncryptedContentInfo
    this.encryptedContentInfo = new EncryptedContentInfo();
    // The provider must be set before decode so that decoding and decryption use it; a null
    // provider is passed through unchanged.
    this.encryptedContentInfo.setSecurityProvider(securityProvider);
    this.encryptedContentInfo.setAuthenticated(true);

    // The decoded content encryption algorithm is copied only after decoding succeeds; on failure
    // this object keeps the old value.
    this.encryptedContentInfo.decode(in);
    // close the input stream if it can be closed
    notifyEOF();
    // Set algorithm!
    this.contentAlgorithm = this.encryptedContentInfo.getContentEncryptionAlgorithm();
  }

  /**
   * Returns the DER encoded form of this secure message data.
   * 
   * @return the DER encoded form of this structure
   * @exception CMSException
   *              if no valid DER encoded data can be returned
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Builds a full ASN.1 tree first and encodes it in memory, so the whole structure must fit
      // in memory.
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();
    } catch (java.io.IOException ex) {
      // Only the message is carried over; the IOException cause and stack trace are lost.
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Get the decrypted content data. This may be useful when an AuthEnvelopedData object is
   * constructed with the public ASN1Object constructor, because decryption may fail due to missing
   * cryptographic provider packages. In this case no meaningful exceptions can be thrown when
   * constructing the object.
   * 
   * @return the decrypted content data
   */
  public byte[] getContent() {
    // Returns whatever the content info holds; this cast throws ClassCastException if contentInfo
    // is some other subtype.
    return ((EncryptedContentInfo) encryptedContentInfo).getContent();
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.asn1.ToBeDecoded#decode(ASN1Object)
   */
  public void decode(ASN1Object input) throws CMSParsingException {
    try {
      // The ASN.1 object is DER encoded again and parsed through the stream decoder, so both entry
      // points share one parsing path.
      decode(new ByteArrayInputStream(DerCoder.encode(input)));
    } catch (java.io.IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Creates an AuthEnvelopedData object out of an EncryptedContentInfo object.
   * 
   * @param recipientInfos
   *          the RecipientInfo objects to store in this authEnvelopedData object.
   * @param contentInfo
   *          EncryptedContentInfo object.
   */
  public AuthEnvelopedData(RecipientInfo[] recipientInfos, EncryptedContentInfo contentInfo) {
    this();
    setRecipientInfos(recipientInfos);
    // The content info passed in is stored, not copied, so later changes by the caller affect this
    // object.
    this.encryptedContentInfo = contentInfo;
    // Throws NullPointerException on a null contentInfo, after the recipient infos have already
    // been set.
    this.encryptedContentInfo.setAuthenticated(true);
    // Setting algorithm!
    this.contentAlgorithm = contentInfo.getContentEncryptionAlgorithm();
  }

  /**
   * Creates a AuthEnvelopedData object out of the given data and encrypts it with the specified
   * algorithm using the standard content type (i.e. "data" as OID).
   * 
   * @param data
   *          the data to be encapsulated.
   * @param contentEncryptionAlgorithm
   *          the algorithm to be used for payload encryption.
   * @param macLength
   *          The MacLength to use. This is used ONLY in the case where ciphers of variable mac
   *          length are supported by your provider AND you use one such cipher. In all other cases
   *          please use the method that does not specify a macLength.
   */
  public AuthEnvelopedData(byte[] data, AlgorithmID contentEncryptionAlgorithm, int macLength) {
    this(ObjectID.cms_data, data, contentEncryptionAlgorithm, macLength);
  }

  /**
   * Creates a AuthEnvelopedData object out of the given data and encrypts it with the specified
   * algorithm using the standard content type (i.e. "data" as OID).
   * 
   * @param data
   *          the data to be encapsulated.
   * @param contentEncryptionAlgorithm
   *          the algorithm to be used for payload encryption.
   */
  public AuthEnvelopedData(byte[] data, AlgorithmID contentEncryptionAlgorithm) {
    // -1 means no MAC length was given, for ciphers whose tag length is fixed.
    this(ObjectID.cms_data, data, contentEncryptionAlgorithm, -1);
  }

  /**
   * Creates a AuthEnvelopedData object from encoded data.
   * 
   * @param in
   *          the input stream from which the encoded data can be read
   * @param provider
   *          the specified security provider.
   * @exception IOException
   *              if reading from the input stream fails
   * @exception CMSParsingException
   *              if parsing the input data fails.
   */
  public AuthEnvelopedData(InputStream in, SecurityProvider provider) throws IOException,
      CMSParsingException {
    this();
    this.securityProvider = provider;
    decode(in);
  }

  /**
   * Creates a AuthEnvelopedData object from encoded data.
   * 
   * @param in
   *          the input stream from which the encoded data can be read
   * @exception IOException
   *              if reading from the input stream fails
   * @exception CMSParsingException
   *              if parsing the input data fails.
   */
  public AuthEnvelopedData(InputStream in) throws IOException, CMSParsingException {
    this(in, null);
  }

  /**
   * Creates a AuthEnvelopedData object out of the given data and encrypts it with the specified
   * algorithm using the specified content type. This constructor is intended to be used for your
   * own content types that are not supported by this library. For standard EnvelopedData objects,
   * use one of the other constructors.
   * 
   * @param contentType
   *          the enveloped content type.
   * @param data
   *          the payload data to be put into the content.
   * @param contentEncryptionAlgorithm
   *          the algorithm to be used for payload encryption.
   * @param macLength
   *          The MacLength to use. This is used ONLY in the case where ciphers of variable mac
   *          length are supported by your provider AND you use one such cipher. In all other cases
   *          please use the method that does not specify a macLength.
   * @param provider
   *          the specified security provider.
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] data,
      AlgorithmID contentEncryptionAlgorithm, int macLength, SecurityProvider provider) {
    this();
    this.securityProvider = provider;
    this.keyLength = macLength;
    this.contentAlgorithm = contentEncryptionAlgorithm;
    // plain content
    this.encryptedContentInfo = new EncryptedContentInfo(contentType, data);
    this.encryptedContentInfo.setSecurityProvider(this.securityProvider);
    this.encryptedContentInfo.setAuthenticated(true);
    // Throws NullPointerException on null data; the content info has already been created by this
    // point.
    inputLength = data.length;
  }

  /**
   * Creates a AuthEnvelopedData object out of the given data and encrypts it with the specified
   * algorithm using the specified content type. This constructor is intended to be used for your
   * own content types that are not supported by this library. For standard EnvelopedData objects,
   * use one of the other constructors.
   * 
   * @param contentType
   *          the enveloped content type.
   * @param data
   *          the payload data to be put into the content.
   * @param contentEncryptionAlgorithm
   *          the algorithm to be used for payload encryption.
   * @param macLength
   *          The MacLength to use. This is used ONLY in the case where ciphers of variable mac
   *          length are supported by your provider AND you use one such cipher. In all other cases
   *          please use the method that does not specify a macLength.
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] data,
      AlgorithmID contentEncryptionAlgorithm, int macLength) {
    this(contentType, data, contentEncryptionAlgorithm, macLength, null);
  }

  /**
   * Creates a AuthEnvelopedData object out of the given data and encrypts it with the specified
   * algorithm using the specified content type. This constructor is intended to be used for your
   * own content types that are not supported by this library. For standard EnvelopedData objects,
   * use one of the other constructors.
   * 
   * @param contentType
   *          the enveloped content type.
   * @param data
   *          the payload data to be put into the content.
   * @param contentEncryptionAlgorithm
   *          the algorithm to be used for payload encryption.
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] data,
      AlgorithmID contentEncryptionAlgorithm) {
    this(contentType, data, contentEncryptionAlgorithm, -1);
  }

  /**
   * Creates an AuthEnvelopedData object out of the given ASN.1 object.
   * 
   * @param input
   *          the ASN.1 object to decode.
   * @param provider
   *          The Security provider to use if none is set in recipient info classes.
   * @exception CMSParsingException
   *              If the input does not contain parseable data.
   */
  public AuthEnvelopedData(ASN1Object input, SecurityProvider provider) throws CMSParsingException {
    this();
    this.securityProvider = provider;
    decode(input);
  }

  /**
   * Creates an AuthEnvelopedData object out of the given ASN.1 object.
   * 
   * @param input
   *          the ASN.1 object to decode.
   * @exception CMSParsingException
   *              If the input does not contain parseable data.
   */
  public AuthEnvelopedData(ASN1Object input) throws CMSParsingException {
    this(input, null);
  }

  /**
   * Must never be called from the outside without special care that all values are initialized
   * properly. This is an empty Constructor, calls must follow with usual call to decode to read
   * data from an input stream
   */
  protected AuthEnvelopedData() {
    // -1 marks the length as not yet known until decoding or encoding sets it.
    this.inputLength = -1;
  }

}
