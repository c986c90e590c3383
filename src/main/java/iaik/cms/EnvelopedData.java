package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This class is used to create or parse CMS EnvelopedData content type.
 */

public class EnvelopedData extends EnvelopedDataStream
  implements Content {

  /**
   * Converts this EnvelopedData object into an ASN.1 data structure.
   *
   * @param blockSize the block size to be used for constructing the encrypted content
   * info data.
   * @return the ASN.1 representation of this EnvelopedData object.
   * @exception CMSException if an error occurs.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A block size of zero or below falls back to blockSize_, which is -1 by default, so the
    // output stays definite-length.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }

    if (recipientInfos_ == null) {
      throw new CMSException("No recipients specified.");
    }

    // Recipient keys are encrypted lazily, and only once for each key change; recipients added
    // after this point will not get an encrypted key until keyChanged_ is set again.
    if ((symmetricKey_ != null) && (keyChanged_)) {
      // encrypt symmetric session key
      Enumeration recInfos = recipientInfos_.elements();
      while (recInfos.hasMoreElements()) {
        ((RecipientInfo)recInfos.nextElement()).encryptKey(symmetricKey_);
      }
      keyChanged_ = false;
    }

    encryptedContentInfo_.setBlockSize(blockSize);

    // Indefinite-length encoding only when a positive block size is in effect; otherwise a
    // definite-length SEQUENCE is built.
    SEQUENCE toplevel = new SEQUENCE(blockSize > 0);
    try {
      toplevel.addComponent(new INTEGER(version_));

      // Originator info is written as [0] only when present and not empty.
      if ((originatorInfo_ != null) && (!originatorInfo_.isEmpty())) {
        // add optional OriginatorInfo field
        toplevel.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

      toplevel.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));
      toplevel.addComponent(encryptedContentInfo_.toASN1Object());

      // An empty attribute array is treated like null and not encoded.
      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        ASN1Object unprotectedAttrs = ASN.createSetOf(unprotectedAttrs_);
        toplevel.addComponent(new CON_SPEC(1, unprotectedAttrs, true));
      }
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return toplevel;
  }

  /**
   * Sets the input stream for content to be enveloped.
   */
  public void setInputStream(InputStream inputStream) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(inputStream);
  }

  /**
   * Returns the encoding of this EnvelopedData object.
   *
   * @return the encoding of this enveloped data object.
   * @exception CMSException if an error occurs encoding this EnvelopedData object.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), baos);
      return baos.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Get the content of the EnvelopedData object in the the Content interface.
   *
   * @return the content of this EnvelopedData object.
   */
  public byte[] getContent() {
    // Assumes the content info is an EncryptedContentInfo, which every constructor and decode of
    // this class creates.
    return ((EncryptedContentInfo)encryptedContentInfo_).getContent();
  }

  /**
   * Decodes the EnvelopedData object from the given input stream.
   *
   * @param in the input stream containing the EnvelopedData object to decode.
   * @exception CMSParsingException if the object contains invalid EnvelopedData
   * encoding.
   * @exception IOException if an I/O error occurs.
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {
    // first read sequence of envelopedData
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    DerInputStream toplevel = ((DerInputStream)in).readSequence();
    // an OBJECT IDENTIFIER (tag 6) indicates a surrounding ContentInfo
    if (toplevel.nextTag() == ASN.OBJECT_ID) {
      ObjectID contentType = toplevel.readObjectID();
      if (!contentType.equals(ObjectID.cms_envelopedData)) {
        throw new CMSParsingException("Content type not EnvelopedData!");
      }
      toplevel = toplevel.readContextSpecific().readSequence();
    }

    version_ = toplevel.readInteger().intValue();

    if (toplevel.nextIsContextSpecific()) {
      // The argument 16 requests a constructed SEQUENCE tag; only [0] is accepted here for
      // OriginatorInfo.
      int tag = toplevel.readContextSpecific(16);
      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag);
      }
      // parse optional originatorInfo field
      originatorInfo_ = new OriginatorInfo(toplevel);
    }

    RecipientInfo[] recipInfos
      = RecipientInfo.parseRecipientInfos(toplevel, securityProvider_);
    recipientInfos_ = Util.getVector(recipInfos);

    // set the originator keys of key agree recipient infos from the OriginatorInfo certificates
    if ((originatorInfo_ != null) && (!originatorInfo_.isEmpty())) {
      // Key agreement recipients that name their originator by certificate get the originator
      // public key from the OriginatorInfo certificates.
      for (int i=0; i<recipInfos.length; i++) {
        int recipInfoType = recipInfos[i].getRecipientInfoType();
        if (recipInfoType == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
          KeyAgreeRecipientInfo recInfo = (KeyAgreeRecipientInfo)recipInfos[i];
          KeyIdentifier originatorIdentifier = recInfo.getOriginator();
          if ((originatorIdentifier != null)) {
            // Key identifiers of type 4 are not looked up here and are left to the caller.
            if (originatorIdentifier.getKeyIdType() != 4) {
              try {
                X509Certificate originatorCert = originatorInfo_
                  .getCertificate((CertificateIdentifier)originatorIdentifier);

                if (originatorCert != null) {
                  recInfo.initOriginatorKey(originatorCert.getPublicKey(), null);
                }
              } catch (Exception ex) {
                // we are not able to determine the originator key
                // caller of RecipientInfo has to do it
              }
            }
          }
        }
      }
    }

    encryptedContentInfo_ = new EncryptedContentInfo();
    // The provider is set before decode so the content info decodes with it.
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    encryptedContentInfo_.decode(toplevel);

    if (toplevel.nextIsContextSpecific()) {
      try {
        // The argument 17 requests a constructed SET tag; only [1] is accepted for unprotected
        // attributes.
        int tag = toplevel.readContextSpecific(ASN.SET);
        if (tag != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: " + tag);
        }
        unprotectedAttrs_ = p.parseAttributes(DerCoder.decode(toplevel));
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }

    // The end-of-contents marker is consumed only for provider versions from 3.16 on.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      toplevel.readEOC(); // read EOC for the EnvelopedData sequence
    }
  }

  /**
   * Initializes the value from a parsed ASN1 object.
   *
   * @param asn the ASN1 representation of the EnvelopedData object to be decoded.
   * @exception CMSParsingException if the object contains invalid EnvelopedData
   * encoding.
   */
  public void decode(ASN1Object asn)
    throws CMSParsingException {

    try {
      // The parsed object is encoded again and parsed as a stream, so this object works on its own
      // copy.
      decode(new ByteArrayInputStream(DerCoder.encode(asn)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Creates an EnvelopedData object with the given RecipientInfo objects and the given
   * EncrypedContentInfo object. Using this constructor the caller has to ensure that all
   * recipientInfo objects have been initialized correctly.
   *
   * @param recipientInfos The RecipientInfo objects which holds the shared secrect.
   * @param encryptedContentInfo The EncryptedContentInfo object of an encoded form of an
   * EnvelopedData object.
   */
  public EnvelopedData(RecipientInfo[] recipientInfos,
                       EncryptedContentInfo encryptedContentInfo) {

    this();
    setRecipientInfos(recipientInfos);
    encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * Creates an EnvelopedData object with the predefined ContentType Data and the given
   * content.
   *
   * @param content the content.
   * @param cea The encryption algorithm for the encrypted data content
   * @param blocksize the block size.
   * @exception NoSuchAlgorithmException If the specified algorithm is not supported.
   */
  public EnvelopedData(byte[] content, AlgorithmID cea, int blocksize)
    throws NoSuchAlgorithmException {

    this(ObjectID.cms_data, content, cea, blocksize);
  }

  /**
   * Creates an EnvelopedData object with the predefined ContentType Data and the given
   * content.
   *
   * @param content the content.
   * @param cea The encryption algorithm for the encrypted data content
   * @exception NoSuchAlgorithmException If the specified algorithm is not supported.
   */
  public EnvelopedData(byte[] content, AlgorithmID cea)
    throws NoSuchAlgorithmException {

    this(ObjectID.cms_data, content, cea, -1);
  }

  /**
   * Creates a EnvelopedData object by reading from the given input stream.
   *
   * @param in the inputsteam containing the EnvelopedData object to decode.
   * @param sp the security provider to be used (may be null).
   * @exception CMSParsingException if the given input does not contain valid
   * EnvelopedData object.
   * @exception IOException if an I/O error occurs.
   */
  public EnvelopedData(InputStream in, SecurityProvider sp) throws IOException, CMSParsingException {
    this();
    securityProvider_ = sp;
    decode(in);
  }

  /**
   * Creates a EnvelopedData object by reading from the given input stream.
   *
   * @param in the inputsteam containing the EnvelopedData object to decode.
   * @exception CMSParsingException if the given input does not contain valid
   * EnvelopedData object.
   * @exception IOException if an I/O error occurs.
   */
  public EnvelopedData(InputStream in) throws IOException, CMSParsingException {
    this(in, null);
  }

  /**
   * Creates a EnvelopedData object with the given predefined ContentType and the given
   * content.
   *
   * @param type the object identifier for the type of the data being encrypted.
   * @param content the content.
   * @param cea The encryption algorithm for the encrypted data content
   * @param blocksize internal block size for CMS streaming mode. -1 (or 0), means that
   * streaming is off!
   * @param sp the security provider to be used (may be null).
   * @exception NoSuchAlgorithmException If the specified algorithm is not supported.
   */
  public EnvelopedData(ObjectID type, byte[] content, AlgorithmID cea, int blocksize, SecurityProvider sp)
    throws NoSuchAlgorithmException {
    this();
    securityProvider_ = sp;

    encryptedContentInfo_ = new EncryptedContentInfo(type, content);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    // create the random symmetric session key
    symmetricKey_ = encryptedContentInfo_.setupCipher(cea, blocksize);
    keyChanged_ = true;
  }

  /**
   * Creates a EnvelopedData object with the given predefined ContentType and the given
   * content.
   *
   * @param type the object identifier for the type of the data being encrypted.
   * @param content the content.
   * @param cea The encryption algorithm for the encrypted data content
   * @param blocksize internal block size for CMS streaming mode. -1 (or 0), means that
   * streaming is off!
   * @exception NoSuchAlgorithmException If the specified algorithm is not supported.
   */
  public EnvelopedData(ObjectID type, byte[] content, AlgorithmID cea, int blocksize)
    throws NoSuchAlgorithmException {
    this(type, content, cea, blocksize, null);
  }

  /**
   * Creates a EnvelopedData object with the given predefined ContentType and the given
   * content.
   *
   * @param type the object identifier for the type of the data being encrypted.
   * @param content the content.
   * @param cea The encryption algorithm for the encrypted data content
   * @exception NoSuchAlgorithmException If the specified algorithm is not supported.
   */
  public EnvelopedData(ObjectID type, byte[] content, AlgorithmID cea)
    throws NoSuchAlgorithmException {
    this(type, content, cea, -1);
  }

  /**
   * Constructor taking a parsed DER encoded EnvelopedData object. This constructors makes
   * a binary copy of the given ASN1 object to work on.
   *
   * @param asn The DER encoded ASN1 object.
   * @param sp the security provider to be used (may be null).
   * @exception CMSParsingException if the given input does not contain valid
   * EnvelopedData object.
   */
  public EnvelopedData(ASN1Object asn, SecurityProvider sp) throws CMSParsingException {
    this();
    securityProvider_ = sp;
    decode(asn);
  }

  /**
   * Constructor taking a parsed DER encoded EnvelopedData object. This constructors makes
   * a binary copy of the given ASN1 object to work on.
   *
   * @param asn The DER encoded ASN1 object.
   * @exception CMSParsingException if the given input does not contain valid
   * EnvelopedData object.
   */
  public EnvelopedData(ASN1Object asn) throws CMSParsingException {
    this(asn, null);
  }

  /**
   * Constructs an empty EnvelopedData object.
   */
  protected EnvelopedData() {
    // -1 means no streaming, so output is definite-length unless a positive block size is passed.
    blockSize_ = -1;
  }
}
