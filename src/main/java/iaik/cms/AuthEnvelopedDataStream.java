package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The AuthEnvelopedData content type shall be used to wrap a content of an
 * arbitrary type for transmission protected by a content authenticated
 * encryption algorithm.
 * <p>
 * This implementation reads the content from a stream.
 * 
 * @see java.io.InputStream
 * @see iaik.cms.AuthEnvelopedData
 */
public class AuthEnvelopedDataStream implements EOFListener, EncodeListener, ContentStream {

  /**
   * Version of this AuthEnvelopedData structure.
   */
  int version;

  /**
   * The originator info.
   */
  OriginatorInfo originatorInfo;

  /**
   * Vector containing the RecipientInfos.
   */
  Vector recipientInfos;

  /**
   * The encrypted content.
   */
  EncryptedContentInfoStream encryptedContentInfo;

  /**
   * Contains the MAC calculated over the encrypted content and optional
   * authenticated attributes.
   */
  byte[] mac;

  /**
   * Authenticated attributes.
   */
  p authenticatedAttributes;
  
  /**
   * Non authenticated attributes.
   */
  p unauthenticatedAttributes;

  /** The block size used to encrypt the data. */
  int blockSize;

  /**
   * The security provider to be used for crypto operations.
   */
  SecurityProvider securityProvider;

  /**
   * The algorithm which shall be used to encrypt the content.
   */
  AlgorithmID contentAlgorithm;

  /**
   * The key length of the content encryption algorithm if specified.
   */
  int keyLength;

  /** Data input Length. */
  long inputLength;

  /**
   * This flag is used to turn on the debug mode.
   */
  private static boolean debugMode = DebugCMS.getDebugMode()
                                      && AuthEnvelopedDataStream.debugMode;

  private DerInputStream input;
  
  /**
   * Writes this AuthEnvelopedDataStream DER encoded to the given output stream.
   * 
   * @param out
   *          the output stream to write to.
   * @param blockSize
   *          the block size to be used. If &lt;= 0 then the block size set for
   *          this object is used.
   * @throws IOException
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    ASN1Object authenticatedData;
    try {
      authenticatedData = toASN1Object(blockSize);
      DerCoder.encodeTo(authenticatedData, out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  
  /**
   * Writes this AuthEnvelopedDataStream DER encoded to the given output stream.
   * 
   * @param out
   *          the output stream to write to.
   * @throws IOException
   */
  public void writeTo(OutputStream out) throws IOException {
    ASN1Object authenticatedData;
    try {
      authenticatedData = toASN1Object();
      DerCoder.encodeTo(authenticatedData, out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Whether the outer SEQUENCE shall be encoded with indefinite length.
   */
  boolean useIndefiniteLength(int blockSize) {
    return true;
  }

  
  /**
   * Return a String representation of this AuthEnvelopedDataStream object.
   * 
   * @param detailed
   *          shows every RecipientInfo if set to true, otherwise only their
   *          number
   */
  public String toString(boolean detailed) {
    StringBuffer buffer = new StringBuffer();

    buffer.append("Version: " + version + "\n");
    if ((originatorInfo != null) && !originatorInfo.isEmpty()) {
      buffer.append("originatorInfo: " + originatorInfo + "\n");
    }
    
    if (!detailed) {
      buffer.append("RecipientInfos: " + recipientInfos.size() + "\n");
    } else {
      int count = 0;
      Enumeration recips = recipientInfos.elements();
      while (recips.hasMoreElements()) {
        buffer.append("RecipientInfo " + (++count) + ": {\n");
        Utils.printIndented(((RecipientInfo) recips.nextElement()).toString(), true,
            buffer);
        buffer.append("\n}\n");
      }
    }
    buffer.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContentInfo.toString(), true, buffer);
    buffer.append("\n}");
    
    if ((authenticatedAttributes != null) && (authenticatedAttributes.size() > 0)) {
      buffer.append("\nAuthenticated attributes: {\n");
      Utils.printIndented(authenticatedAttributes.toString(), false, buffer);    
      buffer.append("\n}");
    }
    
    buffer.append("Mac: ");
    if (mac != null) {
      buffer.append(mac.length + " bytes [" + Util.toString(mac, 0, 5) + "...]\n");
    }
    
    if ((unauthenticatedAttributes != null) && (unauthenticatedAttributes.size() > 0)) {
      buffer.append("\nUnauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes.toString(), false, buffer);    
      buffer.append("\n}");
    }

    return buffer.toString();
  }

  /**
   * Return a String representation of this AuthEnvelopedDataStream object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns an ASN.1 structure representing this object.
   * 
   * @param blockSize
   *          the block size to be used. If &lt;=0 then the block size set for
   *          this object is used.
   * @return an ASN.1 object representing this object
   * @throws CMSException
   *           if encoding fails
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException{
    
  	// Zero or a negative value selects the block size set for this object, which defaults to 2048.
  	if (blockSize <= 0) {
  	  blockSize = this.blockSize;
  	}

  	// Encoding without any recipient is rejected because nobody could recover the content key.
  	if ((recipientInfos == null) || (recipientInfos.size() == 0)) {
      throw new CMSException("No recipients specified.");
    }

    encryptedContentInfo.setBlockSize(blockSize);

    // The cipher is set up only once; a second call to toASN1Object reuses the existing cipher and
    // does not create a new content key or re-encrypt it for the recipients.
    if (encryptedContentInfo.cipher_ == null) {
      // set up the cipher and encrypt the content encryption key for every recipient
      try {
        AlgorithmParameterSpec ccmSpec = null;
        byte[] encodedAttributes = null;
        
        boolean hasAuthenticatedAttributes = (authenticatedAttributes != null) && (authenticatedAttributes.size() > 0);
        // A parameter spec is needed only when there is AAD or a known input length; otherwise the
        // spec stays null and setupCipher chooses its own parameters.
        if (hasAuthenticatedAttributes || (inputLength >= 0)) {

          if (hasAuthenticatedAttributes) {
            // encode attributes as SET OF
            encodedAttributes = DerCoder.encode(authenticatedAttributes.toAsn1SET(true));
          }
          
          // inputLength is -1 unless setInputLength was called, so CCM gets a data length only
          // when one was given.
          ccmSpec = createAlgorithmParameterSpec( contentAlgorithm, encodedAttributes, inputLength);
        }
        
        // The AAD, or null when there are no authenticated attributes, is handed to the content
        // info before its cipher is set up.
        encryptedContentInfo.setAdditionalAuthData(encodedAttributes);

        SecretKey contentEncryptionKey = encryptedContentInfo.setupCipher(
            contentAlgorithm, keyLength, ccmSpec);

        // Every recipient gets the same content encryption key encrypted for it; a failure for any
        // one recipient aborts the whole setup with a CMSException.
        Enumeration recipients = recipientInfos.elements();
        while (recipients.hasMoreElements()) {
          ((RecipientInfo) recipients.nextElement()).encryptKey(contentEncryptionKey);
        }
      } catch (Exception ex) {
        throw new CMSException("Cannot setup cipher for encryption: " + ex.toString());
      }
    }

    // The outer SEQUENCE is always written with indefinite length here, so the content can be
    // streamed without knowing its size first.
    ConstructedType authenticatedData = new SEQUENCE(useIndefiniteLength(blockSize));

    try {
      authenticatedData.addComponent(new INTEGER(version));
      if (originatorInfo != null && !originatorInfo.isEmpty()) {
        authenticatedData.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
      }
      authenticatedData.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));
      authenticatedData.addComponent(encryptedContentInfo.toASN1Object());
      // AuthEnvelopedData already has its MAC, so the trailing fields are appended at once. The
      // streaming class cannot know the MAC until the content has been encrypted while encoding,
      // so it registers a listener that adds the fields once the preceding component has been
      // written.
      if (this instanceof AuthEnvelopedData) {
        // For AuthEnvelopedData, we already have the mac at this point
        encodeCalled(authenticatedData, 1);
      } else {
        // register for encode notification
        authenticatedData.addEncodeListener(this, 1, authenticatedData.countComponents() - 1);
      }
    } catch (CMSException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSException(ex.toString());
    }

    return authenticatedData;
  }

  /**
   * Returns an ASN.1 structure representing this object.
   * 
   * @return an ASN.1 object representing this object
   * @throws CMSException
   *           if encoding fails.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Get the the encryption key for the given certificate by iterating over all
   * RecipientInfos included and check if the certificate was a intended
   * recipient. If so, then take the corresponding RecipientInfo and retrieve
   * the key using the given key.
   * 
   * @param key
   *          the key undoing the key agreement (e.g. the receivers private key).
   * @param cert
   *          the certificate of the recipient (could be from another source
   *          also)
   * @exception InvalidKeyException
   *              wrong (not matching) key.
   * @exception NoSuchAlgorithmException
   *              if the decryption algorithm is not supported.
   */
  public SecretKey setupCipher(Key key, X509Certificate cert)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    // The first RecipientInfo that matches the certificate is used; later matches are ignored.
    RecipientInfo recipientInfo = null;
    CertificateIdentifier cid = null;

    Enumeration recipients = recipientInfos.elements();
    while (recipients.hasMoreElements()) {
      recipientInfo = (RecipientInfo) recipients.nextElement();
      cid = recipientInfo.isRecipientInfoFor(cert);
      if (cid != null) {
        break;
      }
    }
    if (cid == null) {
      throw new CMSException(
          "No recipient for the given recipient identifier included!");
    }

    // The content key is unwrapped for the algorithm named by the content encryption algorithm,
    // then the content cipher is initialised with it.
    SecretKey contentEncryptionKey = recipientInfo.decryptKey(key, cid,
        encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());

    setupCipher(contentEncryptionKey);
    return contentEncryptionKey;
  }

  /**
   * Get the the encryption key for the given recipient identifier by iterating
   * over all RecipientInfos included and use first recipient info that matches
   * the given recipient. If so, then take the corresponding RecipientInfo and
   * retrieve the key using the given key.
   * 
   * @param key
   *          the key undoing the key agreement (e.g. the receivers private key).
   * @param recipientId
   *          the identifier of the recipient.
   * @exception InvalidKeyException
   *              wrong (not matching) key.
   * @exception NoSuchAlgorithmException
   *              if the decryption algorithm is not supported.
   */
  public SecretKey setupCipher(Key key, KeyIdentifier recipientId)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    RecipientInfo recipientInfo = getRecipientInfo(recipientId);
    if (recipientInfo == null) {
      throw new CMSException(
          "No recipient for the given recipient identifier included!");
    }

    SecretKey contentEncryptionKey = recipientInfo.decryptKey(key, recipientId,
        encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());

    setupCipher(contentEncryptionKey);
    return contentEncryptionKey;
  }

  /**
   * Get the the encryption key for the given recipient index by retrieving the
   * corresponding RecipientInfo with the given index and retrieve the key using
   * the given key.
   * 
   * @param key
   *          the key undoing the key agreement (e.g. the receivers private key).
   * @param recipientIndex
   *          the index of the RecipientInfo in the internal list (a zero-based
   *          value less than getRecipientInfos().length).
   * @exception InvalidKeyException
   *              wrong (not matching) key.
   * @exception NoSuchAlgorithmException
   *              if the decryption algorithm is not supported.
   */
  public SecretKey setupCipher(Key key, int recipientIndex)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    // Indices run from 0 to the number of RecipientInfos minus one; no identifier is passed, so
    // the RecipientInfo at that index must be able to decrypt without one.
    if ((recipientIndex < 0) || (recipientIndex >= recipientInfos.size())) {
      throw new ArrayIndexOutOfBoundsException(
          "RecipientInfo index out of bounds!");
    }
    SecretKey contentEncryptionKey = ((RecipientInfo) recipientInfos
        .elementAt(recipientIndex)).decryptKey(key, null,
            encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(contentEncryptionKey);
    return contentEncryptionKey;
  }


  /**
   * Initializes the underlying Cipher object from the given content encryption
   * key. An eventual given AAD is extracted from the authenticated attributes
   * (over which the MAC is calculated).
   * 
   * @param contentEncryptionKey
   *          the content encryption key.
   * @exception InvalidKeyException
   *              wrong (not matching) key.
   * @exception NoSuchAlgorithmException
   *              if the decryption algorithm is not supported.
   */
  public void setupCipher(Key contentEncryptionKey)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {

    AlgorithmParameterSpec ccmSpec = null;

    ASN1Object ccmAlgorithmParameter = contentAlgorithm.getParameter();
    boolean isCCM = false;
    boolean isGCM = false;
    // Parameters are parsed only for AES CCM and GCM; for any other algorithm, or when no
    // parameter is present, the cipher is set up from the key alone.
    if (ccmAlgorithmParameter != null) {
      // CCMParameter/GCMParameter is content parameter of AEADs
      isCCM = (contentAlgorithm.equals(AlgorithmID.aes128_CCM) ||
          contentAlgorithm.equals(AlgorithmID.aes192_CCM) ||
          contentAlgorithm.equals(AlgorithmID.aes256_CCM));

      isGCM = (contentAlgorithm.equals(AlgorithmID.aes128_GCM) ||
        contentAlgorithm.equals(AlgorithmID.aes192_GCM) ||
        contentAlgorithm.equals(AlgorithmID.aes256_GCM));

      if (isCCM || isGCM) {
        int count;
        String algoName = contentAlgorithm.getName();
        try {
          // The parameter must be a SEQUENCE of exactly two components: an OCTET STRING nonce and
          // an INTEGER ICV length.
          if (!ccmAlgorithmParameter.isA( ASN.SEQUENCE )) {
            throw new CMSException("Invalid " + algoName + " parameter encoding! Expected SEQUENCE!");
          }
          count = ccmAlgorithmParameter.countComponents();
          if (count != 2) {
            throw new CMSException("Invalid number of " + algoName + " parameter compontents! Expected 2!");
          }
          ASN1Object nonce = ccmAlgorithmParameter.getComponentAt(0);
          if (!nonce.isA(ASN.OCTET_STRING)) {
            throw new CMSException("Invalid nonce component of " + algoName + " parameter! Expected OCTET STRING!");
          }
          byte[] nonceBytes = (byte[])nonce.getValue();

          ASN1Object icvLenInt = ccmAlgorithmParameter.getComponentAt(1);
          if (!icvLenInt.isA( ASN.INTEGER )) {
            throw new CMSException("Invalid ICVlen component of " + algoName + " parameter! Expected INTEGER!");
          }
          // Only the low 32 bits of the INTEGER are kept; the value is not checked for range here.
          int icvLen = ((BigInteger)icvLenInt.getValue()).intValue();

          byte[] aad = null;
          // On decryption the AAD is rebuilt from the parsed attributes as a DER SET, matching the
          // encoding used when the MAC was created.
          if ((authenticatedAttributes != null) && (authenticatedAttributes.size() > 0)) {
            // the encoded authenticated attributes are used as AAD
            aad = DerCoder.encode(authenticatedAttributes.toAsn1SET(true));
            this.encryptedContentInfo.setAdditionalAuthData(aad);
          }

          if (isCCM) {
            // CCM needs the total data length in advance. Without a set input length, the length
            // of in-memory encrypted content is used; if neither is known, the length stays -1 or
            // 0.
            long dataLength = inputLength;
            if (dataLength <= 0) {
              if (encryptedContentInfo instanceof EncryptedContentInfo) {
                byte[] encryptedContent = ((EncryptedContentInfo)encryptedContentInfo).getContent();
                if (encryptedContent != null) {
                  // The mask turns the int array length into a non-negative long.
                  dataLength = ((long)encryptedContent.length) & 0xFFFFFFFFL;
                }
              }
            }

            try {
              // Without a received MAC only the ICV length is passed; with one, the MAC itself is
              // given so the cipher can verify it.
              if (mac == null) {
                ccmSpec = new CCMCMSParameterSpec(dataLength, aad, nonceBytes, icvLen);
              } else {
                // pass the received mac as ICV
                ccmSpec = new CCMCMSParameterSpec(dataLength, aad, nonceBytes, mac);
              }
            } catch(Exception ex) {
              throw new CMSException("Cannot create CCM parameters: " + ex.toString());
            }
          } else {
            // Decrypting GCM
            try {
              if (mac == null) {
                ccmSpec = new GCMParameterSpec(aad, nonceBytes, icvLen);
              } else {
                // pass the received mac as ICV
                ccmSpec = new GCMParameterSpec(aad, nonceBytes, mac);
              }
            } catch(Exception ex) {
              throw new CMSException("Cannot create GCM parameters: " + ex.toString());
            }
          }
        } catch(CodingException ex) {
          throw new CMSException("Cannot parse " + algoName + " parameters: " + ex.toString());
        }
      }
    }
    // now initialize the cipher using the derived ccmSpec
    if (ccmSpec != null) {
      try {
        encryptedContentInfo.setupCipher(contentEncryptionKey, ccmSpec);
      } catch(InvalidAlgorithmParameterException ex) {
        throw new CMSException("Error setting up cipher for decryption: " + ex.toString());
      }
    } else {
      encryptedContentInfo.setupCipher(contentEncryptionKey);
    }
  }


  /**
   * Sets the unauthenticated attributes to this AuthEnvelopedDataStream. This
   * will replace existing unauthenticated attributes. Set to null to remove
   * already included unauthenticated attributes.
   * 
   * @param unauthAttributes
   *          the unauthenticated attributes to be set.
   */
  public void setUnauthenticatedAttributes(Attribute[] unauthAttributes) {
    unauthenticatedAttributes = (unauthAttributes == null) ? null : new p(unauthAttributes);
  }

  /**
   * Sets the security provider to be used to decrypt the data.
   * 
   * @param provider
   *          the security provider to use for decryption.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    this.securityProvider = provider;
    // The provider is set only on RecipientInfos and content info that have none yet, so a
    // provider set on them explicitly is kept.
    if (recipientInfos != null) {
      Object[] infos = Util.toArray(recipientInfos);
      for (int i = 0; i < infos.length; i++) {
        RecipientInfo info = (RecipientInfo) infos[i];
        if (info.getSecurityProvider() == null) {
          info.setSecurityProvider(securityProvider);
        }
      }
    }
    if ((encryptedContentInfo != null)
        && (encryptedContentInfo.getSecurityProvider() == null)) {
      encryptedContentInfo.setSecurityProvider(securityProvider);
    }
  }

  /**
   * Sets the RecipientInfos to this AuthEnvelopedDataStream. This will replace
   * existing RecipientInfos.
   * 
   * @param infos
   *          the RecipientInfos to be set.
   */
  public void setRecipientInfos(RecipientInfo[] infos) {
    // setRecipientInfos throws NullPointerException on a null array, after the existing entries
    // have already been removed.
    recipientInfos.removeAllElements();
    for (int i = 0; i < infos.length; i++) {
      addRecipientInfo(infos[i]);
    }
  }

  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.originatorInfo = originatorInfo;
  }
  
  /**
   * Sets the MAC to this AuthEnvelopedDataStream.
   * 
   * @param mac
   *          the MAC to be set.
   */
  public void setMac(byte[] mac) {
    this.mac = mac;
  }

  /**
   * Sets the input stream from where to read the content.
   * 
   * @param inputData
   *          the input stream from where to read the content.
   */
  public void setInputStream(InputStream inputData) {
    if (encryptedContentInfo !=  null) {
    	encryptedContentInfo.setInputStream(inputData);
    } else {
      throw new NullPointerException(
          "Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
  }

  /**
   * Set the data input Length. This must match exactly the number of bytes ever read from the 
   * data input stream.
   * @param inputLength the input Length
   * @throws IllegalArgumentException if inputLength is &lt; 0
   */
  public void setInputLength(long inputLength) throws IllegalArgumentException {
    // Negative lengths are rejected; -1, which means unknown, can be set only by the constructor.
    if (inputLength < 0) {
      throw new IllegalArgumentException("Data input Length must not be negative");
    }
    this.inputLength = inputLength;
  }
  
  /**
   * Sets the block size to be used.
   * 
   * @param blockSize
   *          the block size to be used.
   */
  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  /**
   * Sets the authenticated attributes to this AuthEnvelopedDataStream. This
   * will replace existing authenticated
   * attributes. Set to null to remove already included authenticated attributes.
   * 
   * @param authAttributes
   *          the authenticated attributes to be set.
   */
  public void setAuthenticatedAttributes(Attribute[] authAttributes) {
    authenticatedAttributes = (authAttributes == null) ? null : new p(authAttributes);
  }

  /**
   * Parse the EncryptedContentInfo of this AuthEnvelopedDataStream from the given
   * DerInputStream object.
   * 
   * @param in
   *          a DerInputStream object containing an AuthEnvelopedDataStream.
   * @exception CMSParsingException
   *              wrong format.
   * @exception IOException
   *              failed to read from given stream.
   */
  void parseEncryptedContentInfo(DerInputStream in) throws CMSParsingException, IOException {

    // The EncryptedContentInfo is a SEQUENCE of content type, content encryption algorithm and the
    // optional encrypted content.
    DerInputStream eci = in.readSequence();

    ObjectID eContentType = eci.readObjectID();

    contentAlgorithm = new AlgorithmID(eci);
    if (contentAlgorithm.equals(AlgorithmID.aes128_CCM) ||
        contentAlgorithm.equals(AlgorithmID.aes192_CCM) ||
        contentAlgorithm.equals(AlgorithmID.aes256_CCM) ||
        contentAlgorithm.equals(AlgorithmID.aes128_GCM) ||
        contentAlgorithm.equals(AlgorithmID.aes192_GCM) ||
        contentAlgorithm.equals(AlgorithmID.aes256_GCM)) {
      
      encryptedContentInfo = new EncryptedContentInfo( eContentType, contentAlgorithm );
      encryptedContentInfo.setSecurityProvider(securityProvider);
      encryptedContentInfo.setAuthenticated(true);
      // CCM and GCM content is handled by the non-streaming EncryptedContentInfo, so the trailing
      // fields can be read at once; the MAC must be known before decryption starts because it is
      // passed to the cipher as ICV.
      encryptedContentInfo.a(eci);
      // read the remaining fields right away instead of waiting for EOF notification
      notifyEOF();
    } else {

      encryptedContentInfo = new EncryptedContentInfoStream( eContentType, contentAlgorithm );
      encryptedContentInfo.setSecurityProvider(securityProvider);
      encryptedContentInfo.setAuthenticated(true);
      encryptedContentInfo.a(eci);
      // Only streamed content gets an EOF wrapper; when the content stream ends, notifyEOF reads
      // the trailing MAC and attributes. If no content stream is present, nothing is registered
      // and the trailing fields are not read here.
      if (encryptedContentInfo.a != null) {
        encryptedContentInfo.a = new NotifyEOFInputStream(encryptedContentInfo.a);
        ((NotifyEOFInputStream) encryptedContentInfo.a).addEOFListener(this);
      }
    }
  }

  /**
   * Reads the fields after the encrypted content: optional [1] authenticated attributes, the MAC,
   * and optional [2] unauthenticated attributes. For streamed content it runs when the content
   * stream reaches EOF; for CCM and GCM it runs right after parsing. It relies on input having
   * been set by decode.
   */
  public void notifyEOF() throws IOException {

    if (input.nextIsContextSpecific()) {
      try {
        // The 17 passed here is the same value used for the unauthenticated attributes below; only
        // tag [1] is accepted at this position, so any other tag is rejected instead of being read
        // as attributes.
        int tag = input.readContextSpecific(17);
        if (tag != 1) {
          throw new IOException("Error parsing authenticated attributes. Invalid tag: " + tag);
        }
        // The parsed attributes are re-encoded as a DER SET just below and handed to the content
        // info, so the bytes checked as AAD are the DER form, not the received bytes.
        this.authenticatedAttributes = new p(input);
        if ((this.authenticatedAttributes != null) && (this.authenticatedAttributes.size() > 0)) {
          SET attrSet = this.authenticatedAttributes.toAsn1SET(true);
          encryptedContentInfo.setAdditionalAuthData(DerCoder.encode(attrSet));
        }
      } catch(CodingException ex) {
        throw new IOException("Error parsing authenticated attributes: " + ex.getMessage());
      }
    }
    // now read the mac
    this.mac = input.readOctetStringByteArray();

    if (input.nextIsContextSpecific()) {
      try {
        int tag = input.readContextSpecific(17);
        if (tag != 2) {
          throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + tag);
        } else {
          this.unauthenticatedAttributes = new p(input);
        }
      } catch(CodingException ex) {
        throw new IOException("Error parsing unauthenticated attributes: " + ex.getMessage());
      }
    }
    // The closing end-of-contents octets are consumed only when the provider version reported by
    // Utils meets this threshold; below it they are left in the stream.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      input.readEOC();
    }
  }
  
  /**
   * Gets the version of this AuthEnvelopedDataStream.
   * 
   * @return the version of this AuthEnvelopedDataStream.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Gets all unauthenticated attributes of this AuthEnvelopedDataStream. if
   * there are no unauthenticated attributes an array of length 0 is returned.
   * 
   * @return all unauthenticated attributes of this AuthEnvelopedDataStream.
   */
  public Attribute[] getUnauthenticatedAttributes() {
    Attribute[] unauthAttributes = (unauthenticatedAttributes == null)
        ? new Attribute[0]
        : unauthenticatedAttributes.toArray();

    return unauthAttributes;
  }

  /**
   * Gets an unauthenticated attribute of this AuthEnvelopedDataStream,
   * identified by the given ObjectID.
   * 
   * @param attributeType
   *          the attribute type to be searched for.
   * @return the attribute of the given type or null, if there is no such
   *         attribute included.
   */
  public Attribute getUnauthenticatedAttribute(ObjectID attributeType) {
    Attribute unauthAttribute = null;
    if (unauthenticatedAttributes != null) {
      unauthAttribute = unauthenticatedAttributes.getAttribute(attributeType);
    }
    return unauthAttribute;
  }

  /**
   * Get the security provider set for this AuthEnvelopedDataStream.
   * 
   * @return the security provider set for this AuthEnvelopedDataStream.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Gets all RecipientInfos of the given type of this AuthEnvelopedDataStream.
   * if there are no such RecipientInfos an array of length 0 is returned.
   * 
   * @param recipientType
   *          the type of the RecipientInfos to be returned.
   * @return all RecipientInfos of the given type of this AuthEnvelopedDataStream.
   */
  public RecipientInfo[] getRecipientInfos(int recipientType) {
    Enumeration entries = recipientInfos.elements();
    Vector recipients = new Vector();
    while(entries.hasMoreElements()) {
      RecipientInfo info = (RecipientInfo) entries.nextElement();
      if (info.getRecipientInfoType() == recipientType) {
        recipients.addElement(info);
      }
    }
    RecipientInfo[] recips = new RecipientInfo[recipients.size()];
    recipients.copyInto(recips);
    return recips;
  }

  /**
   * Gets all RecipientInfos of this AuthEnvelopedDataStream. if there are no
   * RecipientInfos an array of length 0 is returned.
   * 
   * @return all RecipientInfos of this AuthEnvelopedDataStream.
   */
  public RecipientInfo[] getRecipientInfos() {

    return (RecipientInfo[]) Util.toArray(recipientInfos, RecipientInfo.class);
  }

  /**
   * Gets an RecipientInfo of this AuthEnvelopedDataStream for the given certificate.
   * 
   * @param cert
   *          the certificate to be searched for.
   * @return the corresponding RecipientInfo for the given certificate or null,
   *         if there is no matching RecipientInfo.
   */
  public RecipientInfo getRecipientInfo(X509Certificate cert) {
    Enumeration recipients = recipientInfos.elements();
    RecipientInfo recipientInfo = null;
    CertificateIdentifier cid = null;
    while (recipients.hasMoreElements()) {
      recipientInfo = (RecipientInfo) recipients.nextElement();
      cid = recipientInfo.isRecipientInfoFor(cert);
      if (cid != null) {
        return (recipientInfo);
      }
    }
    return null;
  }

  /**
   * Gets an RecipientInfo of this AuthEnvelopedDataStream for the given KeyIdentifier.
   * 
   * @param recipientId
   *          the recipient id to be searched for.
   * @return the corresponding RecipientInfo for the given key id or null, if
   *         there is no matching RecipientInfo.
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier recipientId) {
    Enumeration recipients = recipientInfos.elements();
    RecipientInfo recipientInfo = null;
    while (recipients.hasMoreElements()) {
      recipientInfo = (RecipientInfo) recipients.nextElement();
      if (recipientInfo.isRecipientInfoFor(recipientId)) {
        return recipientInfo;
      }
    }
    return null;
  }

  /**
   * Get the originator info ( may contain an embedded certificate chain ).
   * 
   * @return the originator info.
   */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo;
  }

  /**
   * Get the MAC.
   * 
   * @return the MAC.
   */
  public byte[] getMac() {
    return mac;
  }

  /**
   * Gets the input stream from where to read the content.
   * 
   * @return the input stream from where to read the content.
   */
  public InputStream getInputStream() {
    return encryptedContentInfo.getInputStream();
  }

  /**
   * Get the EncryptedContentInfo.
   * 
   * @return the EncryptedContentInfo.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo;
  }

  /**
   * Get the content type of this object.
   * 
   * @return the content type of this object.
   */
  public ObjectID getContentType() {
    return ObjectID.cms_authEnvelopedData;
  }

  /**
   * Gets the block size used when encrypting.
   * 
   * @return the block size used when encrypting.
   */
  public int getBlockSize() {
    return blockSize;
  }

  /**
   * Gets all authenticated attributes of this AuthEnvelopedDataStream. if there
   * are no authenticated attributes an array of length 0 is returned.
   * 
   * @return all authenticated attributes of this AuthEnvelopedDataStream.
   */
  public Attribute[] getAuthenticatedAttributes() {
    Attribute[] authAttributes = (authenticatedAttributes == null)
        ? new Attribute[0]
        : authenticatedAttributes.toArray();

    return authAttributes;
  }

  /**
   * Gets an authenticated attribute of this AuthEnvelopedDataStream, identified
   * by the given ObjectID.
   * 
   * @param attributeType
   *          the attribute type to be searched for.
   * @return the attribute of the given type or null, if there is no such
   *         attribute included.
   */
  public Attribute getAuthenticatedAttribute(ObjectID attributeType) {
    Attribute authAttribute = null;
    if (authenticatedAttributes != null) {
      authAttribute = authenticatedAttributes.getAttribute(attributeType);
    }
    return authAttribute;
  }

  /**
   * Builds a spec only when the algorithm ID carries no parameters. With AAD, CCM gets the data
   * length and AAD, GCM gets the AAD. Without AAD, only CCM with a positive length gets a spec;
   * every other case returns null.
   */
  static AlgorithmParameterSpec createAlgorithmParameterSpec(AlgorithmID algoId, byte[] aad, long dataLen) throws Exception {
    if (algoId == null)
      throw new NullPointerException("Content authenticated encryption algorithm must not be null!");
    
    boolean isCCM = false;
    boolean isGCM = false;
    AlgorithmParameterSpec paramSpec = null;
    // only create a non-null AlgorithmParameterSpec if the algorithm identifier's parameters
    // are null
    if (algoId.getParameter() == null) {
      isCCM = algoId.equals(AlgorithmID.aes128_CCM) ||
              algoId.equals(AlgorithmID.aes192_CCM) ||
              algoId.equals(AlgorithmID.aes256_CCM);

      isGCM = algoId.equals(AlgorithmID.aes128_GCM) ||
              algoId.equals(AlgorithmID.aes192_GCM) ||
              algoId.equals(AlgorithmID.aes256_GCM);
      if (aad != null) {
        long ccmDataLen = dataLen;
        if (isCCM) {
          paramSpec = new CCMCMSParameterSpec(ccmDataLen, aad, null, (byte[])null);
        } else if (isGCM) {
          paramSpec = new GCMParameterSpec(aad, null);
        }
      } else if (isCCM && (dataLen > 0)) {
        paramSpec = new CCMCMSParameterSpec(dataLen, null, null, (byte[])null);
      }
    }
    
    return paramSpec;
  }

  /**
   * Appends the optional [1] authenticated attributes, the MAC and the optional [2]
   * unauthenticated attributes, in this order, to the given SEQUENCE. The componentIndex argument
   * is not used.
   */
  public void encodeCalled(ASN1Object codedObject, int componentIndex)
      throws CodingException {

    if ((authenticatedAttributes != null) && (authenticatedAttributes.size() > 0)) {
      // The attributes are encoded as a DER SET, the same form used as AAD in toASN1Object and
      // setupCipher, so the authenticated bytes match on both sides.
      SET attrSet = authenticatedAttributes.toAsn1SET(true);
      codedObject.addComponent(new CON_SPEC(1, attrSet, true));
    }

    // When no MAC was set or parsed, it is taken from the content info after encryption; if that
    // also yields null, an empty OCTET STRING is written so the mandatory MAC field is still
    // present.
    if (mac == null) {
      mac = this.encryptedContentInfo.getMac();
    }
    codedObject.addComponent((mac == null) ? new OCTET_STRING(new byte[0]) : new OCTET_STRING(mac));
    
    if ((unauthenticatedAttributes != null) && (unauthenticatedAttributes.size() > 0)) {
      SET attrSet = unauthenticatedAttributes.toAsn1SET(true);
      codedObject.addComponent(new CON_SPEC(2, attrSet, true));
    }
  }

  /**
   * Decode a AuthEnvelopedDataStream from an input stream.
   * 
   * @param inStream
   *          the input stream to read from.
   * @exception IOException
   *              If an i/o error occurred.
   * @exception CMSParsingException
   *              If parsing the content failed.
   */
  public void decode(InputStream inStream) throws CMSParsingException,
      IOException {

    if (!(inStream instanceof DerInputStream)) {
      inStream = new DerInputStream(inStream);
    }

    DerInputStream in = ((DerInputStream) inStream).readSequence();
    // tag 6: OBJECT IDENTIFIER, i.e. a ContentInfo wrapping the content
    if (in.nextTag() == ASN.OBJECT_ID) {
      if (!in.readObjectID().equals(ObjectID.cms_authEnvelopedData)) {
        throw new CMSParsingException("Content type not AuthEnvelopedData!");
      }
      input = in.readContextSpecific().readSequence();
    } else {
      input = in;
    }

    version = input.readInteger().intValue();

    if (input.nextIsContextSpecific()) {
      // The originatorInfo field is optional and must use tag [0] if present.
      int tag = input.readContextSpecific( 16 );
      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag);
      }
      originatorInfo = new OriginatorInfo( input );
    }
    
    RecipientInfo[] recipientInfos = RecipientInfo.parseRecipientInfos( input, securityProvider );
    this.recipientInfos = Util.getVector(recipientInfos);

    // try to set the originator public key from a certificate in the originator info
    if ((this.originatorInfo != null) && !this.originatorInfo.isEmpty()) {
      for (int ri = 0; ri < recipientInfos.length; ri++) {
        if (recipientInfos[ri].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) { 
          KeyAgreeRecipientInfo keyAgreeRecipientInfo = (KeyAgreeRecipientInfo)recipientInfos[ri];
          KeyIdentifier originatorKeyId = keyAgreeRecipientInfo.getOriginator();
          // Key identifiers of type 4 are skipped; for the others, the originator certificate is
          // looked up in the originator info and its public key is given to the key agreement
          // RecipientInfo.
          if ((originatorKeyId != null) && (originatorKeyId.getKeyIdType() != 4)) {
            try {
              X509Certificate originatorCert = originatorInfo.getCertificate((CertificateIdentifier)originatorKeyId);
              if (originatorCert != null) {
                ((KeyAgreeRecipientInfo)recipientInfos[ri]).a(originatorCert.getPublicKey(), null);
              }
            } catch(Exception  ex) {
              // no notification, this is optional
            }
          }
        }
      } // for ri
    }

    // Parsing ends with the content info; the MAC and trailing attributes are read by notifyEOF.
    parseEncryptedContentInfo(input);

    // for streamed content the MAC is read when the content stream reaches EOF
  }

  /**
   * Add a RecipientInfo to this AuthEnvelopedDataStream.
   * 
   * @param recipientInfo
   *          the RecipientInfo to be added.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(securityProvider);
    }
    recipientInfos.addElement(recipientInfo);
  }

  
  /**
   * Create a AuthEnvelopedData with the given information.
   * 
   * @param recipientInfos
   *          the RecipientInfos.
   * @param encryptedContentInfo
   *          the EncryptedContentInfo to be used.
   */
  public AuthEnvelopedDataStream( RecipientInfo[] recipientInfos, EncryptedContentInfoStream encryptedContentInfo) {
    this();

    // version has already been set in the constructor

    setRecipientInfos(recipientInfos);

    this.encryptedContentInfo = encryptedContentInfo;
    // The same flag is set on the content info in every constructor and when parsing.
    this.encryptedContentInfo.setAuthenticated(true);

    this.contentAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
  }

  /**
   * Create a AuthEnvelopedDataStream by parsing the given InputStream.
   * 
   * @param inStream
   *          the InputStream to read from.
   * @param provider
   *          the default security provider.
   * @exception IOException
   *              if parsing the content has failed
   * @exception CMSParsingException
   *              if parsing the content has failed
   */
  public AuthEnvelopedDataStream(InputStream inStream, SecurityProvider provider)
      throws IOException, CMSParsingException {
    this();

    this.securityProvider = provider;
    // The provider must be set before decoding, because it is passed to the RecipientInfos and the
    // content info while they are parsed.
    decode(inStream);
  }

  /**
   * Create an AuthEnvelopedDataStream for the content read from the given stream.
   * 
   * @param dataStream
   *          an InputStream to read the content to encrypt from.
   */
  public AuthEnvelopedDataStream( InputStream dataStream, AlgorithmID contentAlgorithm, int keyLength) {
    this(ObjectID.cms_data, dataStream, contentAlgorithm, keyLength, null);
  }

  /**
   * Create an AuthEnvelopedDataStream for the content read from the given stream.
   * 
   * @param dataStream
   *          an InputStream to read the content to encrypt from.
   */
  public AuthEnvelopedDataStream( InputStream dataStream, AlgorithmID contentAlgorithm) {
    this(ObjectID.cms_data, dataStream, contentAlgorithm, -1, null);
  }

  
  /**
   * Create a AuthEnvelopedDataStream by parsing the given InputStream.
   * 
   * @param inStream
   *          the InputStream to read from.
   * @exception IOException
   *              if parsing the content has failed.
   * @exception CMSParsingException
   *              if parsing the content has failed.
   */
  public AuthEnvelopedDataStream(InputStream inStream) throws IOException,
      CMSParsingException {
    this(inStream, (SecurityProvider) null);
  }

  /**
   * Create a AuthEnvelopedDataStream from the give data.
   *
   * @param contentType
   *          the type of the content to encrypt.
   * @param dataStream
   *          the InputStream to read the content to encrypt from.
   * @param contentAlgorithm
   *          the algorithm which shall be used to encrypt the content.
   * @param keyLength
   *          the length of the encryption key.
   * @param provider
   *          the SecurityProvider to be used for crypto operations.
   */
  public AuthEnvelopedDataStream(ObjectID contentType, InputStream dataStream,
      AlgorithmID contentAlgorithm, int keyLength, SecurityProvider provider) {
    this();

    this.securityProvider = provider;
    this.keyLength = keyLength;
    this.contentAlgorithm = contentAlgorithm;
    this.encryptedContentInfo = new EncryptedContentInfoStream(contentType, dataStream);
    this.encryptedContentInfo.setSecurityProvider(securityProvider);
    this.encryptedContentInfo.setAuthenticated(true);
  }

  /**
   * Create a AuthEnvelopedDataStream from the give data.
   *
   * @param contentType
   *          the type of the content to encrypt.
   * @param dataStream
   *          the InputStream to read the content to encrypt from.
   * @param contentAlgorithm
   *          the algorithm which shall be used to encrypt the content.
   * @param keyLength
   *          the length of the encryption key.
   */
  public AuthEnvelopedDataStream( ObjectID contentType, InputStream dataStream, AlgorithmID contentAlgorithm, int keyLength) {
    this(contentType, dataStream, contentAlgorithm, keyLength, null);
  }

  /**
   * Create a AuthEnvelopedDataStream from the give data.
   *
   * @param contentType
   *          the type of the content to encrypt.
   * @param dataStream
   *          the InputStream to read the content to encrypt from.
   * @param contentAlgorithm
   *          the algorithm which shall be used to encrypt the content.
   */
  public AuthEnvelopedDataStream( ObjectID contentType, InputStream dataStream, AlgorithmID contentAlgorithm) {
    this(contentType, dataStream, contentAlgorithm, -1);
  }

  
  /**
   * Create a new empty AuthEnvelopedDataStream object.
   */
  protected AuthEnvelopedDataStream() {
    version = 0;
    recipientInfos = new Vector();
    // Default settings: version 0, a 2048 byte block size, and an input length of -1 meaning
    // unknown.
    blockSize = 2048;
    inputLength = -1;
  }

}
