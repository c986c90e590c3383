package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Class to encrypt data using the AuthEnvelopedData content type, defined by recipient infos and
 * an encrypted content data. Data written to this stream is encrypted and written to the
 * underlying output stream. This Class is usable to encrypt larger amounts of data.
 */
public class AuthEnvelopedDataOutputStream extends OutputStream {

  /*
   * Indicates whether the data stream should be closed after closing the CMS data stream.
   */
  private boolean passThroughClose;

  /*
   * Indicates whether the header and the RecipientInfos have already been written.
   */
  private boolean headerWritten;

  /*
   * The data output stream.
   */
  private OutputStream out;

  /*
   * The version
   */
  private int version = 0;

  /*
   * The RecipientInfos
   */
  private Vector recipientInfos;

  /*
   * The Security provider for all relevant cryptographic operations.
   */
  private SecurityProvider securityProvider;

  /*
   * The Originator Info
   */
  private OriginatorInfo originatorInfo;

  /*
   * The Encrypted Content data.
   */
  private EncryptedContentStream encryptedContent;

  /**
   * The unauthenticatedAttributes.
   */
  private AttributeSet unauthenticatedAttributes;

  /**
   * The authenticatedAttributes.
   */
  private AttributeSet authenticatedAttributes;

  // the length of the content to be encrypted in bytes, -1 if unknown
  long inputLength;

  // the MacLength for AEAD ciphers
  int macLength;

  // The AlgorithmIdentifier for the AEAD /Cipher
  AlgorithmID algorithm;

  // the MAC; taken from the encrypted content stream on close if not set
  byte[] mac;

  // debug output flag; always false
  private static boolean debugOutput = DebugCMS.getDebugMode() && false;

  /**
   * Writes length bytes from buffer, starting at the specified offset, to this data stream and
   * encrypts them.
   * 
   * @param buffer
   *          the data bytes
   * @param offset
   *          the offset of where to start reading data from buffer.
   * @param length
   *          the number of bytes to encrypt
   * @exception IOException
   *              if content cannot be written or cipher cannot be initialized (e.g. key length not
   *              supported)
   */
  public void write(byte[] buffer, int offset, int length) throws IOException {
    // write the header if not done before
    writeHeader();
    // write ---> encrypt + mac.
    encryptedContent.write(buffer, offset, length);
  }

  /**
   * Writes buffer.length bytes of data to this data stream and encrypts them. This is equivalent to
   * write (buf, 0, buf.length).
   * 
   * @param buffer
   *          the data bytes
   * @exception IOException
   *              if content cannot be written or cipher cannot be initialized (e.g. key length not
   *              supported)
   * @see AuthEnvelopedDataOutputStream#write(byte[],int,int)
   */
  public void write(byte[] buffer) throws IOException {
    write(buffer, 0, buffer.length);
  }

  /**
   * Writes the specified byte to this data stream and encrypts it.
   * 
   * @param b
   *          data byte
   * @exception IOException
   *              if content cannot be written or cipher cannot be initialized (e.g. key length not
   *              supported)
   */
  public void write(int b) throws IOException {
    // Only the low 8 bits of b are kept, as OutputStream.write(int) defines; for example 0x1FF
    // becomes 0xFF.
    byte[] buf = new byte[] { (byte) (b & 0xFF) };
    write(buf, 0, 1);
  }

  /**
   * Returns the string representation of this instance.
   * 
   * @param detailed
   *          If true every RecipientInfo is printed, otherwise only their number.
   * @return the content as a String object
   */
  public String toString(boolean detailed) {
    StringBuffer output = new StringBuffer();

    // version
    output.append("Version: ").append(version).append("\n");
    if ((this.originatorInfo != null) && (!this.originatorInfo.isEmpty())) {
      output.append("originatorInfo: ").append(this.originatorInfo).append("\n");
    }

    // recipient infos
    if (detailed) {
      // Numbering starts at 1 in the output, so index 0 is printed as RecipientInfo 1.
      for (int i = 0; i < recipientInfos.size(); i++) {
        output.append("RecipientInfo ").append(i + 1).append(": {\n");
        Utils.printIndented(((RecipientInfo) recipientInfos.elementAt(i)).toString(), true, output);
        output.append("\n}\n");
      }
    } else {
      output.append("RecipientInfos: ").append(recipientInfos.size()).append("\n");
    }

    // encrypted content info
    output.append("EncryptedContentInfo: {\n");
    Utils.printIndented(this.encryptedContent.toString(), true, output);
    output.append("\n}");

    // close EnvelopedData
    output.append("\n}");

    // authenticated attributes
    if (this.authenticatedAttributes != null && this.authenticatedAttributes.size() > 0) {
      output.append("\nAuthenticated attributes: {\n");
      Utils.printIndented(this.authenticatedAttributes.toString(), false, output);
      output.append("\n}");
    }
    // the MAC
    output.append("Mac: ");
    if (this.mac != null) {
      // Only the first bytes of the MAC are printed along with its full length, which keeps the
      // string short for long tags.
      output.append(mac.length + " bytes" + " [" + Util.toString(mac, 0, 5) + "...]\n");
    }

    // the unauthenticatedAttributes attributes
    if (this.unauthenticatedAttributes != null && this.unauthenticatedAttributes.size() > 0) {
      output.append("\nUnauthenticated attributes: {\n");
      Utils.printIndented(this.unauthenticatedAttributes.toString(), false, output);
      output.append("\n}");
    }

    return output.toString();
  }

  // javadoc inherited
  public String toString() {
    return toString(false);
  }

  /**
   * Sets the unauthenticated attributes.
   * 
   * @param unauthAttributes
   *          The unauthenticated attributes.
   */
  public void setUnauthenticatedAttributes(Attribute[] unauthAttributes) {
    this.unauthenticatedAttributes = (unauthAttributes == null) ? null : new AttributeSet(unauthAttributes);
  }

  /**
   * Set the Security Provider to use for all relevant cryptographic operations. Please note, that
   * the Security provider is also used for all RecipientInfos and the encrypted content that do
   * not have their own provider set.
   * 
   * @param securityProvider
   *          The SecurityProvider
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    if (this.recipientInfos != null) {
      // set the provider for each recipientinfo!
      Object[] rInfos = Util.toArray(this.recipientInfos);
      for (int i = 0; i < rInfos.length; i++) {
        RecipientInfo actual = (RecipientInfo) rInfos[i];
        // A provider already set on a RecipientInfo or on the encrypted content is kept; only
        // missing ones take this provider.
        if (actual.getSecurityProvider() == null) {
          actual.setSecurityProvider(this.securityProvider);
        }
      }
    }
    if (this.encryptedContent != null) {
      if (this.encryptedContent.getSecurityProvider() == null) {
        // only if we do not have own provider set!
        this.encryptedContent.setSecurityProvider(securityProvider);
      }
    }
  }

  /**
   * Reset RecipientInfo list, and initialize with recipientInfos.
   * 
   * @param recipientInfos
   *          the RecipientInfo objects to be stored in this object.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // Throws NullPointerException on a null array, after the existing list has already been
    // cleared.
    this.recipientInfos.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    } // forend
  }

  /**
   * Set whether the output stream to write the encrypted data to should be closed when this CMS
   * stream will be closed.
   * 
   * @param passThroughClose
   *          If true, the output stream will be closed when close() is called. If false, the CMS
   *          output stream will be left open.
   */
  public void setPassThroughClose(boolean passThroughClose) {
    this.passThroughClose = passThroughClose;
  }

  /**
   * Set the Originator Info to be used.
   * 
   * @param originator
   *          The originator to set.
   */
  public void setOriginatorInfo(OriginatorInfo originator) {
    this.originatorInfo = originator;
  }

  /**
   * Sets the length of the input data to be processed. Call this before writing any data.
   * <p>
   * If set, the input length is used to build the parameters for initializing the cipher.
   * 
   * @param inputLength
   *          The length of the input data to process.
   * @throws IllegalArgumentException
   *           if input length is negative.
   */
  public void setInputLength(long inputLength) throws IllegalArgumentException {
    // Zero is accepted as a known empty input; -1 is kept internally to mean unknown and cannot be
    // set from here.
    if (inputLength < 0) {
      throw new IllegalArgumentException("Data input Length must not be negative");
    }
    this.inputLength = inputLength;
  }

  /**
   * Sets the authenticated attributes.
   * 
   * @param authAttributes
   *          The AuthenticatedAttributes.
   */
  public void setAuthenticatedAttributes(Attribute[] authAttributes) {
    this.authenticatedAttributes = (authAttributes == null) ? null : new AttributeSet(authAttributes);
  }

  /* ----- Getter ----------- */

  /**
   * Test whether the CMS stream will close the underlying data stream when close() is called on
   * this CMS stream. Default is true.
   * 
   * @return True indicates that close is passed through to the underlying data stream. False
   *         indicates that the CMS stream will not close the underlying data stream.
   */
  public boolean isPassThroughClose() {
    return this.passThroughClose;
  }

  /**
   * Returns the version for this data.
   * 
   * @return version version of the algorithm.
   */
  public int getVersion() {
    return this.version;
  }

  /**
   * Returns the Security Provider to use for all relevant cryptographic operations.
   * 
   * @return the Security Provider used.
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  // javadoc inherited
  public void flush() throws IOException {
    // write the header if not done before
    writeHeader();
    encryptedContent.flush();
  }

  /**
   * Write the header.
   * 
   * @exception IOException
   *              If data cannot be written
   */
  private void writeHeader() throws IOException {
    if (headerWritten) {
      // the header has already been written; silently ignore this call.
      return;
    }

    try {
      // Opens the outer SEQUENCE with indefinite length, so the total size need not be known
      // before streaming; close() writes the matching two zero end-of-contents octets.
      out.write(new byte[] { 0x30, (byte) 0x80 }); // indefinite length encoding
      // write the version
      out.write(DerCoder.encode(new INTEGER(version)));

      // write the Originator Info
      if ((originatorInfo != null) && (!this.originatorInfo.isEmpty())) {
        out.write(DerCoder.encode(new CON_SPEC(0, this.originatorInfo.toASN1Object(), true)));
      }

      try {
        // the AlgorithmParameterSpec
        AlgorithmParameterSpec ps = null;
        // associated data.
        byte[] associated = null;
        // whether we have attributes
        boolean hasAuthAttributes = authenticatedAttributes != null
            && authenticatedAttributes.size() > 0;
        // if we have authAttributes or we have a non-negative input length then we
        // must construct the PS object.
        if (hasAuthAttributes || inputLength >= 0) {
          if (hasAuthAttributes) {
            // we must first encode the attributes to produce the
            // associatedData
            associated = DerCoder.encode(authenticatedAttributes.toAsn1SET(true));
            // add the authenticating attributes to the aad of this engine.
            this.encryptedContent.a(associated);
          }
          // now we have all input data.
          ps = AuthEnvelopedDataStream.createAlgorithmParameterSpec(algorithm, associated, inputLength);
        }
        // setup cipher for encryption (macLength is -1 for ciphers where it is not applicable)
        SecretKey key = this.encryptedContent.setupCipher(this.algorithm, this.macLength, ps);
        // now write the recipient info.
        // key must be encrypted for all recipients!
        Enumeration e = recipientInfos.elements();
        while (e.hasMoreElements()) {
          RecipientInfo ri = (RecipientInfo) e.nextElement();
          // A RecipientInfo that already holds an encrypted key keeps it, so the same key is not
          // wrapped twice.
          if (ri.getEncryptedKey(null) == null) {
            // only if key is not encrypted yet!
            ri.encryptKey(key);
          }
        }
      } catch (CMSException c) {
        // CMSException is rethrown unchanged so its message is not wrapped again; any other
        // failure becomes a CMSException and then an IOException below.
        throw c;
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException("Cannot setup cipher for encryption: " + ex.toString());
      } catch (Exception ex) {
        throw new CMSException(ex.toString());
      }
      // Write RecipientInfo
      out.write(DerCoder.encode(RecipientInfo.createRecipientInfos(recipientInfos)));

      // OK -- we are done. this avoids multiple calls to writeRecipientInfos:
      headerWritten = true;
    } catch (CMSException cmse) {
      throw new IOException(cmse.toString());
    }
  }

  /**
   * Flush written data through and close the underlying OutputStream if close is passed through.
   * All data written to this CMS stream is encrypted and written to the underlying stream. This
   * method must be called after you wrote data!
   * 
   * @exception IOException
   *              If data cannot be written
   */
  public void close() throws IOException {
    // write the header if not done before
    writeHeader();
    // close the encrypted content.
    encryptedContent.close();
    // ok now write the AuthenticatedAttributes (if we have some)
    if (this.authenticatedAttributes != null && this.authenticatedAttributes.size() > 0) {
      // we have to add an additional [TaggedObject 1] IMPLICIT Object.
      // add an implicit tag 1 [CONTEXT_SPECIFIC (=128) consructed CONSTRUCTED
      // (=32)] IMPLICIT SET Of!
      try {
        SET authASN = authenticatedAttributes.toAsn1SET(true);
        out.write(DerCoder.encode(new CON_SPEC(1, authASN, true)));
      } catch (CodingException ex) {
        throw new IOException("Error encoding authenticated attributes: " + ex.toString());
      }
    }

    OCTET_STRING mac;
    // ask the encrypted content stream for the mac if we have not set our own
    // mac!
    if (this.mac == null) {
      // The MAC is taken from the encrypted content stream only after that stream is closed,
      // because the tag is final only then. A MAC set on this object beforehand takes precedence.
      this.mac = this.encryptedContent.b();
    }
    // write the MAC as octet string
    mac = (this.mac == null) ? new OCTET_STRING(new byte[0]) : new OCTET_STRING(this.mac);
    out.write(DerCoder.encode(mac));

    // ok now write the UnauthenticatedAttributes (if we have some)
    if (this.unauthenticatedAttributes != null && this.unauthenticatedAttributes.size() > 0) {
      // we have to add an additional [TaggedObject 2] IMPLICIT Object.
      // add an implicit tag 2 [CONTEXT_SPECIFIC (=128) consructed CONSTRUCTED
      // (=32)] IMPLICIT SET Of!
      try {
        SET unauthAttrs = this.unauthenticatedAttributes.toAsn1SET(true);
        out.write(DerCoder.encode(new CON_SPEC(2, unauthAttrs, true)));
      } catch (CodingException ex) {
        throw new IOException("Error encoding unauthenticated attributes: " + ex.toString());
      }
    }

    // The two zero octets end the indefinite-length outer SEQUENCE opened in writeHeader.
    out.write(new byte[] { 0x0, 0x0 }); // indefinite length ending

    // close underlying stream if pass through close is set to "true"
    if (this.passThroughClose) {
      // The encrypted content stream was set not to close out, so the end marker above can still
      // be written; out is closed here only when passThroughClose is true.
      out.close();
    }
  }

  /**
   * Adds recipientInfo to this object. RecipientInfos should be added before the header is
   * written, i.e. before the first write, flush or close.
   * 
   * @param info
   *          the recipientInfo to add.
   */
  public void addRecipientInfo(RecipientInfo info) {
    // A RecipientInfo with no provider of its own takes the current stream provider at the moment
    // it is added. Later calls to setSecurityProvider fill in providers that are still missing.
    if (info.getSecurityProvider() == null) {
      info.setSecurityProvider(this.securityProvider);
    }
    recipientInfos.addElement(info);
  }

  /**
   * Creates a AuthEnvelopedData stream with the specified data output stream for storing encrypted
   * data. Default is the standard content type (i.e. "data" as OID).
   * 
   * @param out
   *          the output stream to which the DER encoded data is written.
   * @param contentEncryptionAlgorithm
   *          the encryption algorithm to be used for encrypting the payload data.
   * @param macLength
   *          The MacLength to use. This is used ONLY in the case where ciphers of variable mac
   *          length are supported by your provider AND you use one such cipher. In all other cases
   *          please use the method that does not specify a macLength.
   */
  public AuthEnvelopedDataOutputStream(OutputStream out,
      AlgorithmID contentEncryptionAlgorithm, int macLength) {
    // init with default content type (i.e. Data), since encryptedContent has
    // not been
    // initialized yet.
    this(ObjectID.cms_data, out, contentEncryptionAlgorithm, macLength, null);
  }

  /**
   * Creates a AuthEnvelopedData stream with the specified data output stream for storing encrypted
   * data. Default is the standard content type (i.e. "data" as OID).
   * 
   * @param out
   *          the output stream to which the DER encoded data is written.
   * @param contentEncryptionAlgorithm
   *          the encryption algorithm to be used for encrypting the payload data.
   */
  public AuthEnvelopedDataOutputStream(OutputStream out,
      AlgorithmID contentEncryptionAlgorithm) {
    // init with default content type (i.e. Data), since encryptedContent has
    // not been
    // initialized yet.
    this(ObjectID.cms_data, out, contentEncryptionAlgorithm, -1, null);

  }

  /**
   * Creates a AuthEnvelopedData stream with the specified data output stream for storing encrypted
   * data. Use this constructor if you want to use your own content type OID.
   * 
   * @param contentType
   *          the enveloped content type.
   * @param out
   *          the output stream to which the DER encoded data is written.
   * @param contentEncryptionAlgorithm
   *          the encryption algorithm to be used for encrypting the payload data.
   * @param macLength
   *          The MacLength to use. This is used ONLY in the case where ciphers of variable mac
   *          length are supported by your provider AND you use one such cipher. In all other cases
   *          please use the method that does not specify a macLength.
   * @param provider
   *          the Security Provider to use.
   */
  public AuthEnvelopedDataOutputStream(ObjectID contentType, OutputStream out,
      AlgorithmID contentEncryptionAlgorithm, int macLength, SecurityProvider provider) {
    // init recipientinfos!
    this();

    this.out = out;
    this.securityProvider = provider;
    // plain content
    this.encryptedContent = new EncryptedContentStream(contentType, out);
    // The content stream shares out with this stream; closing it must not close out, because
    // attributes, the MAC and the end marker are written to out afterwards.
    this.encryptedContent.setPassThroughClose(false);
    this.encryptedContent.setSecurityProvider(this.securityProvider);
    this.encryptedContent.a(true);
    // remember algorithm.
    this.algorithm = contentEncryptionAlgorithm;
    // the maclength
    this.macLength = macLength;
  }

  /**
   * Creates a AuthEnvelopedData stream with the specified data output stream for storing encrypted
   * data. Use this constructor if you want to use your own content type OID.
   * 
   * @param contentType
   *          the enveloped content type.
   * @param out
   *          the output stream to which the DER encoded data is written.
   * @param contentEncryptionAlgorithm
   *          the encryption algorithm to be used for encrypting the payload data.
   * @param macLength
   *          The MacLength to use. This is used ONLY in the case where ciphers of variable mac
   *          length are supported by your provider AND you use one such cipher. In all other cases
   *          please use the method that does not specify a macLength.
   */
  public AuthEnvelopedDataOutputStream(ObjectID contentType, OutputStream out,
      AlgorithmID contentEncryptionAlgorithm, int macLength) {
    this(contentType, out, contentEncryptionAlgorithm, macLength, null);
  }

  /**
   * Creates a AuthEnvelopedData stream with the specified data output stream for storing encrypted
   * data. Use this constructor if you want to use your own content type OID.
   * 
   * @param contentType
   *          the enveloped content type.
   * @param out
   *          the output stream to which the DER encoded data is written.
   * @param contentEncryptionAlgorithm
   *          the encryption algorithm to be used for encrypting the payload data.
   */
  public AuthEnvelopedDataOutputStream(ObjectID contentType, OutputStream out,
      AlgorithmID contentEncryptionAlgorithm) {
    this(contentType, out, contentEncryptionAlgorithm, -1, null);
  }

  /**
   * The Default constructor. Needed internally!
   */
  private AuthEnvelopedDataOutputStream() {
    // init recipientinfos!
    this.recipientInfos = new Vector();
    // close underlying DataOutputStream after this one is closed
    this.passThroughClose = true;
    // an unknown input length
    this.inputLength = -1;
  }
}
