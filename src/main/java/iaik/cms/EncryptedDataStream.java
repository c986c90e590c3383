package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Representation of the EncryptedData content type. Version 0 is used without
 * unprotected attributes, version 2 if unprotected attributes are set.
 */

public class EncryptedDataStream implements EOFListener, ContentStream {

  /**
   * Cached Class object for PBEParameterSpec, filled on first use by setupCipher(char[]).
   */
  static Class pbeParameterSpecClass;
    /**
     * Loads the named class; a missing class becomes a NoClassDefFoundError, so callers need not
     * catch a checked exception.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
      }
    }

  /**
   * Stream positioned inside the EncryptedData SEQUENCE after decode; notifyEOF reads the trailing
   * unprotected attributes and EOC from it, so it must stay at that position until the content
   * stream hits EOF.
   */
  private DerInputStream derInput;

  /**
   * The security provider to be used. If no security provider is set the default
   * security provider is used.
   */
  protected SecurityProvider securityProvider_;

  /**
   * The version fo this EncryptedData object.
   */
  protected int version_;

  /**
   * Unprotected attributes. May be <code>null</code>.
   */
  protected Attribute[] unprotectedAttrs_;

  /**
   * The EncryptedContentInfo object for this data stream.
   */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /**
   * The block size parameter.
   */
  protected int blockSize_;

  /**
   * Reads its own field during static initialization, where it is still false, so this is always
   * false whatever DebugCMS returns.
   */
  private static boolean debug
    = DebugCMS.getDebugMode() && EncryptedDataStream.debug;

  /**
   * Encodes this EncryptedData object and writes the result to the given output stream.
   *
   * @param out the outputstream, where the encoded EncryptedData should be written to.
   * @param blockSize the block size to be used for encrypting this EncryptedData object.
   * A value<=0 indicates that the default block size should be used.
   * @exception IOException if writing to the output stream fails.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      // CMSException from building the ASN.1 structure is rethrown as IOException so the signature
      // matches the stream-writing contract.
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Encodes this EncryptedData object and writes the result to the given output stream.
   * The block size set for this object will be used.
   *
   * @param out the outputstream, where the encoded EncryptedData should be written to.
   * @exception IOException if writing to the output stream fails.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Gets the string representation of this EncryptedData object.
   *
   * @param lineStart not used.
   */
  public String toString(boolean lineStart) {
    StringBuffer s = new StringBuffer();
    s.append("Version: " + version_ + "\n");
    s.append("EncryptedContentInfo: {\n");
    if (encryptedContentInfo_ != null) {
      Utils.printIndented(encryptedContentInfo_.toString(), true, s);
    }
    s.append("\n}\n");
    if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
      s.append("Unprotected Attributes: {\n");
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        Utils.printIndented(unprotectedAttrs_[i].toString(), false, s);
      }
      s.append("\n}\n");
    }

    return s.toString();
  }

  /**
   * Gets the string representation of this EncryptedData object.
   *
   * @return the string representing this EncryptedData object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Converts this EncryptedData object into an ASN.1 data structure.
   *
   * @param blockSize the block size to be used for the encrypted content; a value <= 0
   * selects the block size set for this object.
   * @return the ASN1 representation of this EncryptedData object.
   * @exception CMSException if an error occurs converting the this object to an ASN.1
   * data structure.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A block size of zero or below falls back to the object's own block size, 2048 by default.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }

    // set block size for the initEncryptedContent
    encryptedContentInfo_.setBlockSize(blockSize);

    // Constructed SEQUENCE in indefinite-length form so the encrypted content can be streamed.
    SEQUENCE toplevel = new SEQUENCE(true);
    toplevel.addComponent(new INTEGER(version_));

    toplevel.addComponent(encryptedContentInfo_.toASN1Object());

    try {
      // The [1] IMPLICIT SET OF attributes is written only when at least one attribute exists; an
      // empty array is treated like null.
      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        ASN1Object unprotectedAttrs = ASN.createSetOf(unprotectedAttrs_);
        toplevel.addComponent(new CON_SPEC(1, unprotectedAttrs, true));
      }
    } catch (CodingException ex) {
      throw new CMSException("Error encoding unprotetced attributes: "
                             + ex.getMessage());
    }

    return toplevel;
  }

  /**
   * Converts this EncryptedData object into an ASN.1 data structure. The block size set
   * for this object will be used.
   *
   * @return the ASN1 representation of this EncryptedData object.
   * @exception CMSException if an error occurs converting the this object to an ASN.1
   * data structure.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Sets up the cipher for password based encryption. The given password is used to
   * derive the content encryption key. The PBE algorithm and its parameters are taken
   * from the EncryptedContentInfo object.
   *
   * @param pwd the password for the derivation of the content encryption key.
   * @exception InvalidKeyException if an invalid key is used.
   * @exception InvalidParameterSpecException if no PBE algorithm parameter type can be
   * found to which the given AlgorithmParameters object can be cast.
   * @exception InvalidAlgorithmParameterException wrong algorithm parameter set for this
   * password based encryption algorithm.
   */
  public void setupCipher(char[] pwd)
    throws InvalidKeyException, InvalidParameterSpecException,
           InvalidAlgorithmParameterException, NoSuchAlgorithmException {

    // Falls back to the default provider when none was set on this object.
    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    AlgorithmID pbeAlgId = encryptedContentInfo_.getContentEncryptionAlgorithm();

    // The PBE parameters (salt and iteration count) come from the parameters already stored in the
    // content encryption algorithm ID, so this variant is for decryption of parsed data.
    java.security.AlgorithmParameters pbeAlgParams
      = sp.getAlgorithmParameters(pbeAlgId, "PBE");
    AlgorithmParameterSpec pbeAlgParamSpec
      = pbeAlgParams.getParameterSpec((pbeParameterSpecClass != null) ? pbeParameterSpecClass : (pbeParameterSpecClass = classForName("javax.crypto.spec.PBEParameterSpec")));
    // Any failure while deriving the key or initializing the cipher is reported as
    // InvalidKeyException, with the original message kept.
    try {
      Key pbeKey = sp.getPBEKey(pwd, pbeAlgId);
      encryptedContentInfo_.setupCipher(pbeKey, pbeAlgParamSpec);
    } catch (Exception ex) {
      throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
    }
  }

  /**
   * Sets up the cipher of the underlying EncryptedContentInfo stream with the given
   * secret key. After applying this method any further call of this.toASN1Object() will
   * use the initialized EncryptedContentInfo value.
   *
   * @param key the secret key for the symmetric content encrytption
   * @exception InvalidKeyException if an invalid key is used.
   */
  public void setupCipher(Key key) throws InvalidKeyException, NoSuchAlgorithmException {

    // The provider looked up here is not used further in this method.
    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    try {
      encryptedContentInfo_.setupCipher(key);
    } catch (InvalidKeyException ex) {
      // InvalidKeyException and NoSuchAlgorithmException pass through unchanged; only CMSException
      // is wrapped.
      throw ex;
    } catch (NoSuchAlgorithmException ex) {
      throw ex;
    } catch (CMSException ex) {
      throw new InvalidKeyException(ex.toString());
    }
  }

  /**
   * Encrypts the given value using password based encryption. The specified algorithm is
   * used for the content-encryption. The given password is used to derive the content
   * encryption key. After applying this method any further call of this.toASN1Object()
   * will use the initialized EncryptedContentInfo value. The PBE algorithm parameters are
   * generated automatically, an 8 byte salt and the specified iteration count value.
   *
   * @param algorithm the (password based) content encryption algorithm to be used.
   * @param pwd the password for the derivation of the content encryption key.
   * @param iterationCount the iteration count to use.
   * @exception InvalidKeyException if an invalid key is used.
   */
  public void setupCipher(AlgorithmID algorithm, char[] pwd, int iterationCount)
    throws InvalidKeyException, NoSuchAlgorithmException {

    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    try {
      // Must come before the cipher setup: it stores the fresh salt and iteration count in the
      // algorithm ID, which is then encoded with the content.
      AlgorithmParameterSpec pbeAlgParamSpec
        = createParameterSpec(algorithm, iterationCount);

      Key pbeKey = sp.getPBEKey(pwd, algorithm);
      encryptedContentInfo_.setupCipher(algorithm, pbeKey, pbeAlgParamSpec);
    } catch (Exception ex) {
      throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
    }
  }

  /**
   * Encrypts the given value using password based encryption. The specified algorithm is
   * used for the content-encryption. The PBE algorithm parameters are generated
   * automatically, an 8 byte salt and an iteration count value of 2000. The given
   * password is used to derive the content encryption key. After applying this method
   * any further call of this.toASN1Object() will use the initialized
   * EncryptedContentInfo value.
   *
   * @param algorithm the content encryption algorithm to be used.
   * @param pwd the password for the derivation of the content encryption key.
   * @exception InvalidKeyException if an invalid key is used.
   */
  public void setupCipher(AlgorithmID algorithm, char[] pwd)
    throws InvalidKeyException, NoSuchAlgorithmException {

    // Default iteration count of 2000.
    setupCipher(algorithm, pwd, 2000);
  }

  /**
   * Encrypts the given value using the specified algorithm. The initialization paramaters
   * are specified by the given AlgorithmParameterSpec. The given key is used for content
   * encryption. After applying this method any further call of this.toASN1Object() will
   * use the initialized EncryptedContentInfo value.
   *
   * @param algorithm the (password based) content encryption algorithm to be used.
   * @param key the secret key used for content encryption.
   * @param algParams the algorithm parameters to be used.
   * @exception InvalidKeyException if an invalid key is used.
   */
  public void setupCipher(AlgorithmID algorithm, Key key,
                          AlgorithmParameterSpec algParams)
    throws InvalidKeyException, NoSuchAlgorithmException {

    try {
      encryptedContentInfo_.setupCipher(algorithm, key, algParams);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.toString());
    }
  }

  /**
   * Creates PBE parameters with a random 8 byte salt and the given iteration count and
   * sets them as parameters of the given algorithm ID.
   */
  AlgorithmParameterSpec createParameterSpec(AlgorithmID encryptionAlgorithm,
                                             int iterationCount)
    throws InvalidParameterSpecException, InvalidAlgorithmParameterException,
           NoSuchAlgorithmException {

    // The provider supplies the SecureRandom used for the salt.
    SecurityProvider sp = securityProvider_;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    SecureRandom random = sp.getSecureRandom();
    // Eight random salt bytes, drawn fresh on every call, so two encryptions with the same
    // password get different keys.
    byte[] salt = new byte[8];
    random.nextBytes(salt);

    AlgorithmParameterSpec algParams
      = new PBEParameterSpec(salt, iterationCount);

    // Writes the same salt and count into the algorithm ID as an ASN.1 SEQUENCE { OCTET STRING,
    // INTEGER }, so a reader can rebuild the PBEParameterSpec.
    SEQUENCE pbeParameter = new SEQUENCE();
    pbeParameter.addComponent(new OCTET_STRING(salt));
    pbeParameter.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
    encryptionAlgorithm.setParameter(pbeParameter);

    return algParams;
  }

  /**
   * Sets unprotected attributes of this EncryptedData. Setting unprotected attributes
   * (i.e. setting this value to a non-null value), will switch to version 2.
   *
   * @param unprotectedAttrs the content of some unprotected attributes.
   */
  public void setUnprotectedAttributes(Attribute[] unprotectedAttrs) {
    unprotectedAttrs_ = unprotectedAttrs;
    // Any non-null array, even an empty one, selects version 2; null resets to version 0.
    if (unprotectedAttrs_ != null) {
      version_ = 2;
    } else {
      version_ = 0;
    }
  }

  /**
   * Sets the security provider to be used.
   *
   * @param sp the security provider to be used.
   */
  public void setSecurityProvider(SecurityProvider sp) {
    securityProvider_ = sp;

    // The provider is passed on only if the content info has none of its own, so an explicit
    // provider there is kept.
    if (encryptedContentInfo_ != null) {
      if (encryptedContentInfo_.getSecurityProvider() == null) {
        encryptedContentInfo_.setSecurityProvider(sp);
      }
    }
  }

  /**
   * Sets the input stream for this object. This method should NOT be used after calling
   * any cipher initialization method (e.g. setupCipher()).
   *
   * @param inputStream the stream containing the content.
   */
  public void setInputStream(InputStream inputStream) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(inputStream);
  }

  /**
   * Sets the blocksize for this object.
   *
   * @param blockSize the bolck size.
   */
  public void setBlockSize(int blockSize) {
    this.blockSize_ = blockSize;
  }

  /**
   * Called when the encrypted content stream has reached EOF. Parses the optional
   * unprotected attributes that follow the encrypted content.
   *
   * @exception IOException if the unprotected attributes cannot be parsed.
   */
  public void notifyEOF() throws IOException {
    // Runs once the encrypted content has been read completely; only then is derInput positioned
    // at the optional [1] unprotected attributes.
    if (derInput.nextIsContextSpecific()) {
      try {
        // The argument 17 requests a constructed SET tag; any context tag other than [1] is
        // rejected.
        int tag = derInput.readContextSpecific(ASN.SET);
        if (tag != 1) {
          throw new IOException("Error parsing unprotected attributes. Invalid tag: "
                                + tag);
        }
        unprotectedAttrs_ = p.parseAttributes(DerCoder.decode(derInput));
      } catch (CodingException ex) {
        throw new IOException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }

    // The closing end-of-contents octets of the ContentInfo are consumed only for provider
    // versions from 3.16 on.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      derInput.readEOC(); // read EOC for content info
    }
  }

  /**
   * Gets the version number of this EncryptedData object. Should be 0 or 2.
   *
   * @return the version number of this EncryptedData object.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Returns the unprotected attributes. Returns an empty array if no unprotected
   * attributes are set.
   *
   * @return the unprotected attributes of this EncryptedData object.
   */
  public Attribute[] getUnprotectedAttributes() {
    // Replaces a null field with an empty array, so later calls return the same instance.
    if (unprotectedAttrs_ == null) {
      unprotectedAttrs_ = new Attribute[0];
    }
    return unprotectedAttrs_;
  }

  /**
   * Return the unprotected attribute with the specified OID. If there is no unprotected
   * attribute with the specified OID, null is returned.
   *
   * @param oid the object ID of the unprotected attribute to be returned.
   * @return the Attribute with the specified OID or null.
   */
  public Attribute getUnprotectedAttribute(ObjectID oid) {
    Attribute result = null;
    if (unprotectedAttrs_ != null) {
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        // Returns the first match only; duplicate attribute types after it are ignored.
        if (unprotectedAttrs_[i].getType().equals(oid)) {
          result = unprotectedAttrs_[i];
          break;
        }
      }
    }
    return result;
  }

  /**
   * Gets the security provider currently used by this EncryptedData object. May return
   * <code>null</code> if no security provider is set.
   *
   * @return the security provider currently set (may be <code>null</code>).
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Returns the InputStream containing the (encrypted) content.
   *
   * @return the stream containing the payload of this object.
   */
  public InputStream getInputStream() {
    return encryptedContentInfo_.getInputStream();
  }

  /**
   * Returns the EncryptedContentInfoStream object contained in this EncryptedData object.
   *
   * @return the EncryptedContentInfoStream object contained in this EncryptedData object.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo_;
  }

  // implementation of ContentStream interface

  /**
   * Returns the predefined content type for EncryptedData objects.
   *
   * @return the predefined content type for EncryptedData objects.
   */
  public ObjectID getContentType() {
    return ObjectID.cms_encryptedData;
  }

  /**
   * Returns the blocksize this ContentStream object prefers to read.
   *
   * @return the bloksize this object prefers to read.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Decodes the EncryptedData object from the given input stream.
   *
   * @param in the input stream containing the EncryptedData object to be decoded.
   * @exception CMSParsingException if the input stream does not contain valid DER
   * encoding.
   * @exception IOException if an I/O error occurs.
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {

    // Any other stream is wrapped so the DER reading methods are available.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    DerInputStream toplevel = ((DerInputStream)in).readSequence();
    // an OBJECT IDENTIFIER (tag 6) indicates a surrounding ContentInfo
    if (toplevel.nextTag() == ASN.OBJECT_ID) {
      ObjectID contentType = toplevel.readObjectID();
      if (!contentType.equals(ObjectID.cms_encryptedData)) {
        throw new CMSParsingException("Content type not EncryptedData!");
      }
      // Enters the [0] explicit content field and the EncryptedData SEQUENCE inside it.
      derInput = toplevel.readContextSpecific().readSequence();
    }  else {
      derInput = toplevel;
    }

    // The version is read as given and not checked against 0 or 2.
    version_ = derInput.readInteger().intValue();
    encryptedContentInfo_ = new EncryptedContentInfoStream(derInput);
    // Wraps the content stream so notifyEOF is called at its end; the trailing attributes cannot
    // be read before the content is consumed.
    encryptedContentInfo_.inputStream
      = new NotifyEOFInputStream(encryptedContentInfo_.inputStream);
    ((NotifyEOFInputStream)encryptedContentInfo_.inputStream).addEOFListener(this);
  }

  /**
   * Constructs an empty EncryptedData object.
   */
  protected EncryptedDataStream() {
    // Default block size of 2048, used when toASN1Object is given a value of zero or below.
    blockSize_ = 2048;
  }

  /**
   * Creates a EncryptedData object with the given content type and the content produced
   * by the given stream.
   *
   * @param contentType the content type of the data stream.
   * @param dataIn the data stream to be wrapped.
   * @param blockSize the blocksize.
   */
  public EncryptedDataStream(ObjectID contentType, InputStream dataIn, int blockSize) {
    this();
    encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, dataIn);
    // The block size is stored both here and in the content info, so either one can be used later.
    encryptedContentInfo_.setBlockSize(blockSize);
    blockSize_ = blockSize;
  }

  /**
   * Creates a EncryptedData object with content type Data and the content produced by
   * the given stream.
   *
   * @param dataIn the data stream to be wrapped.
   * @param blockSize the blocksize.
   */
  public EncryptedDataStream(InputStream dataIn, int blockSize) {
    this(ObjectID.cms_data, dataIn, blockSize);
  }

  /**
   * Creates a EncryptedData object by decoding the given DER encoded input stream,
   * containing a EncryptedData object.
   *
   * @param in the DER encoded input stream.
   * @exception CMSParsingException if the input stream does not contain valid DER
   * encoding.
   * @exception IOException if an I/O error occurs.
   */
  public EncryptedDataStream(InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  /**
   * Creates a EncryptedData object with the given parsed EncryptedContentInfo object.
   *
   * @param encryptedContentInfo the EncryptedContentInfo this EncryptedData object shall
   * contain.
   */
  public EncryptedDataStream(EncryptedContentInfoStream encryptedContentInfo) {
    this();
    encryptedContentInfo_ = encryptedContentInfo;
  }
}
