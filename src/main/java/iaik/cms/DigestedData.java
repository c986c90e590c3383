package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * This class represents the CMS DigestedData content type.
 */
public class DigestedData extends DigestedDataStream implements Content
{

  /**
   * Returns a string object, representing this object.
   *
   * @return a string object, representing this object.
   */
  public String toString(boolean dumpContentsflag)
  {
    StringBuffer result = new StringBuffer();
    result.append("Version: " + version_ + "\n");
    result.append("DigestAlgorithm: ");

    if (digestAlgorithm_ != null) {
      result.append(digestAlgorithm_.getName());
    }

    result.append("\n");

    result.append("EncapsulatedContentInfo: {\n");
    if (this.encapContentInfo_ != null) {
      Utils.printIndented(encapContentInfo_.toString(dumpContentsflag),
                          true,
                          result);
    }
    result.append("\n}\n");
    result.append("Digest: ");
    
    if (c != null) {
      result.append(Util.toString(this.c));
    }

    return result.toString();
  }

  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (digestAlgorithm_ == null) {
      throw new CMSException("No digest algorithm set!");
    }

    if (encapContentInfo_ == null) {
      throw new CMSException("No content info set!");
    }

    // A non-positive argument falls back to the object's own block size, and the chosen size also
    // controls whether the outer SEQUENCE is written with indefinite length.
    if (blockSize <= 0)
     blockSize = blockSize_;
    encapContentInfo_.setBlockSize(blockSize);
    SEQUENCE seq = new SEQUENCE(blockSize > 0);
    seq.addComponent(new INTEGER(version_));
    seq.addComponent(digestAlgorithm_.toASN1Object());
    seq.addComponent(encapContentInfo_.toASN1Object());
    // c holds the digest carried in the encoding, computed when the object was built for sending
    // or read from the input.
    seq.addComponent(new OCTET_STRING(this.c));

    return seq;
  }

  // computes the digest of the content with the security provider;
  // setupD stores it in d, otherwise in c
  protected void setupMessageDigest(AlgorithmID aDigester, boolean setupD)
      throws NoSuchAlgorithmException
  {
    SecurityProvider secProv = securityProvider_;
    if (secProv == null) {
      secProv = SecurityProvider.getSecurityProvider();
    }

    // No content is reported as NoSuchAlgorithmException so constructors can keep a single checked
    // exception type.
    if (content == null) {
      throw new NoSuchAlgorithmException("No content to digest!");
    }
    
    if (setupD) {
      d = secProv.getHash(aDigester,content);
    } else {
      this.c = secProv.getHash(aDigester, content);
    }
  }

  public void setContent(byte[] data) throws CMSException {
    this.content = data;
    if (data != null) {
      try {
        // A non-null c means the object came from an encoding or a given digest, so the new
        // content's digest goes into d for comparison and c is kept; otherwise c is recomputed
        // and, in implicit mode, the content is also embedded.
        boolean calculateCMSDigest = this.c != null;
        setupMessageDigest(digestAlgorithm_,calculateCMSDigest);
        if (!calculateCMSDigest) {
          if (mode_ == CMSConstants.IMPLICIT) { // implicit
            if (encapContentInfo_ == null) {
              encapContentInfo_ = new EncapsulatedContentInfo(contentType_);
            }
            ((EncapsulatedContentInfo)encapContentInfo_).a(data);
          }
        }            
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException(ex.toString());
      }
    }
  }
  public InputStream getInputStream()
  {
    if (content == null) {
      return null;
    }
    return new ByteArrayInputStream(content);
  }

  public byte[] getEncoded() throws CMSException
  {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bout);
      return bout.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Returns the content of the digested data.
   * 
   * @return the content of the digested data.
   */
  public byte[] getContent()
  {
    return content;
  }

  /**
   * Decode an DigestedData structure from <code>in</code>.
   * 
   * @param in
   *          the inputstream to decode the object from
   * @exception CMSParsingException
   *              if <code>in</code> does not contain a valid
   *              <code>DigestedData</code> struct in ASN.1 notation.
   */
  public void decode(InputStream in) throws CMSParsingException, IOException
  {
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    DerInputStream der = (DerInputStream) in;

    DerInputStream values = null;
    // read ContentInfo
    der = der.readSequence();
    // Tag 6 is OBJECT IDENTIFIER, showing the DigestedData is wrapped in a ContentInfo; otherwise
    // the sequence just opened is the DigestedData itself.
    if (der.nextTag() == ASN.OBJECT_ID) { // OBJECT IDENTIFIER: wrapped in a ContentInfo
      if (!der.readObjectID().equals(ObjectID.cms_digestedData)) {
        throw new CMSParsingException("Content type not DigestedData!");
      }

      values = der.readContextSpecific().readSequence();
    } else {
      // plain DigestedData SEQUENCE
      values = der;
    }
    // determine version
    this.version_ = values.readInteger().intValue();

    // digest algorithm info follow
    digestAlgorithm_ = new AlgorithmID(values);

    // encapsulated content info follows
    encapContentInfo_ = new EncapsulatedContentInfo(values);
    contentType_ = encapContentInfo_.getContentType();
    // Content absent from the encoding means explicit mode; the caller must supply it later
    // through setContent to get a digest to compare.
    if (!encapContentInfo_.hasContent()) {
      mode_ = CMSConstants.EXPLICIT; // explicit
    } else {
      content = ((EncapsulatedContentInfo)encapContentInfo_).getContent();
      try {
        // The digest of the embedded content goes into d, kept apart from the received value read
        // into c below.
        setupMessageDigest(digestAlgorithm_,true);
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSParsingException(ex.getMessage());
      }
    }
    // ASN.1 digest value follows
    this.c = values.readOctetStringByteArray();
    // End-of-contents octets are consumed only for provider version 3.16 and later.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      values.readEOC();
    }
  }

  public void decode(ASN1Object aobject)
      throws CMSParsingException
  {
    try {
      // The ASN.1 object is re-encoded to DER and parsed through the stream decoder, so both paths
      // share one set of checks.
      decode(new ByteArrayInputStream(DerCoder.encode(aobject)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Constructs new DigestedData object for given content.
   * 
   * @param content
   *          the cleartext message data that should be digested
   * @param digestAlgorithm_
   *          the digest algorithm identifier
   * @param provider
   *          the specific security provide used for all crypto operations
   * 
   * @exception NoSuchAlgorithmException
   *              if the Provider does not support the given digest algorithm,
   *              the digest algorithm is not supported by this class or
   *              there is no content to digest.
   */
  public DigestedData(byte[] content, AlgorithmID digestAlgorithm_,SecurityProvider provider)
      throws NoSuchAlgorithmException
  {
    this();
    this.securityProvider_ = provider;
    this.content = content;
    // This constructor always uses explicit mode and puts its digest in d, not c, so c stays null
    // until set elsewhere.
    mode_ = CMSConstants.EXPLICIT; // explicit by default
    this.digestAlgorithm_ = digestAlgorithm_;
    setupMessageDigest(digestAlgorithm_,true);
  }

  public DigestedData(byte[] content, AlgorithmID digestAlgorithm_,
                      int mode)
      throws CMSException
  {
    this(ObjectID.cms_data, content, digestAlgorithm_, mode);
  }

  /**
   * Constructs new DigestedData object for given content.
   * 
   * @param content
   *          the cleartext message data that should be digested
   * @param digestAlgorithm_
   *          the digest algorithm identifier
   * 
   * @exception NoSuchAlgorithmException
   *              if the Provider does not support the given digest algorithm,
   *              the digest algorithm is not supported by this class or
   *              there is no content to digest.
   */
  public DigestedData(byte[] content, AlgorithmID digestAlgorithm_)
      throws NoSuchAlgorithmException
  {
    this(content, digestAlgorithm_,(SecurityProvider)null);
  }

  /**
   * Reads a DigestedData object from the input stream <code>in</code>.
   * 
   * @param in
   *          the inputstream to read from
   * @param provider
   *          the provider used to calculate digests
   * 
   * @exception CMSParsingException
   *              if data on input stream <code>in</code> is not a DER-encoded
   *              DigestedData object
   */
  public DigestedData(InputStream in, SecurityProvider provider)
      throws CMSParsingException,
             IOException
  {
    this();
    this.securityProvider_ = provider;
    decode(in);
  }

  /**
   * Reads a DigestedData object from the input stream <code>in</code>.
   * 
   * @param in
   *          the inputstream to read from
   * 
   * @exception CMSParsingException
   *              if data on input stream <code>in</code> is not a DER-encoded
   *              DigestedData object
   */
  public DigestedData(InputStream in) throws CMSParsingException, IOException
  {
    this(in, (SecurityProvider)null);
  }

  public DigestedData(ObjectID aContentType,
                      byte[] content,
                      AlgorithmID digestAlgorithm,
                      int mode,
                      SecurityProvider provider)
      throws CMSException
  {
    this();
    if (digestAlgorithm == null) {
      throw new NullPointerException("No digestAlgorithm specified!");
    }

    // 1 = implicit, 2 = explicit
    if ( (mode != CMSConstants.IMPLICIT) &&
        (mode != CMSConstants.EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " +
                                         mode + "! Expected " +
                                         CMSConstants.IMPLICIT +
                                         " (implicit) or " +
                                         CMSConstants.EXPLICIT +
                                         " (explicit)");
    }
    this.securityProvider_ = provider;
    this.contentType_ = aContentType;
    this.mode_ = mode;
    this.content = content;

    // version 2 for content types other than data
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 2;
    }
    if (mode == CMSConstants.IMPLICIT) {
      encapContentInfo_ = new EncapsulatedContentInfo(content, aContentType);
    } else {
      encapContentInfo_ = new EncapsulatedContentInfo(aContentType);
    }

    // The algorithm ID is cloned so later changes to the caller's object do not change the
    // encoding.
    this.digestAlgorithm_ = (AlgorithmID) digestAlgorithm.clone();
    try {
      setupMessageDigest(digestAlgorithm_,false);
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  public DigestedData(ObjectID aContentType,
                      byte[] content,
                      AlgorithmID digestAlgorithm,
                      int mode)
      throws CMSException
  {
    this(aContentType,content,digestAlgorithm,mode,(SecurityProvider)null);
  }


  /**
   * Creates a DigestedData object in explicit mode from the given content
   * type, digest algorithm and an already calculated digest. The digest
   * must have been calculated with the given digest algorithm.
   */
  public DigestedData(ObjectID aContentType, AlgorithmID digestAlgorithm,byte[] digest) {
    this();
    mode_ = CMSConstants.EXPLICIT; // explicit
    this.contentType_ = aContentType;
    encapContentInfo_ = new EncapsulatedContentInfo(aContentType);

    this.digestAlgorithm_ = digestAlgorithm;
    // The given digest is stored unchecked; no content is held, so nothing is hashed here.
    c = digest;
    
    if (!contentType_.equals(ObjectID.cms_data)) {
      this.version_ = 2;
    }
    
    
  }


  /**
   * Creates a <code>DigestedData</code> object from the given ASN.1
   * object.
   * 
   * @param aobject
   *          the ASN.1 object to decode
   * @param provider
   *          the security provider to use for digest calculation
   * @throws CMSParsingException
   *           if <code>aobject</code> is no valid <code>DigestedData</code>
   *           structure
   */
  public DigestedData(ASN1Object aobject, SecurityProvider provider)
      throws CMSParsingException
  {
    this();
    this.securityProvider_ = provider;
    decode(aobject);
  }

  /**
   * Creates a <code>DigestedData</code> object from the given ASN.1 object.
   * 
   * @param aobject
   *          the ASN.1 object to decode
   * @throws CMSParsingException
   *           if <code>aobject</code> is no valid <code>DigestedData</code>
   *           structure
   */
  public DigestedData(ASN1Object aobject)
      throws CMSParsingException
  {
    this(aobject,(SecurityProvider)null);
  }
  
  private byte[] content;
  


  /**
   * Constructs an empty DigestedData object.
   */
  protected DigestedData() {
    blockSize_ = -1;
  }

} // end DigestedData
