package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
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
 * This class implements a symmetrically encrypted OutputStream
 * 
 * @see java.io.OutputStream
 */
public class EncryptedDataOutputStream extends OutputStream {

  /**
   * The private constructor sets this to true, so by default close() also closes the underlying
   * stream.
   */
  private boolean passThroughClose;

  /**
   * This ensures the SEQUENCE header and version are written exactly once, on the first write,
   * flush or close.
   */
  private boolean headerWritten;

  /**
   * Helper variable for storing the OutputStream object from the constructor.
   */
  private OutputStream out;

  /**
   * The encryptedContentStream that performs the actual encryption of the data.
   */
  private s encryptedContentStream;

  /**
   * The version of this content info.
   */
  private int version = 0;

  /**
   * The unprotected attributes.
   */
  private Attribute[] unprotectedAttrs;

  /**
   * The default debug flag to set the debug mode for new content info instances.
   */
  private static boolean debug = DebugCMS.getDebugMode() && EncryptedDataOutputStream.debug;

  /**
   * The used security provider.
   */
  private SecurityProvider securityProvider;

  /**
   * Write content data to this stream.
   * 
   * @param data
   *          the data to write
   * @param offset
   *          offset in data to start writing from
   * @param length
   *          number of bytes to write
   * @exception IOException
   *              if an I/O error occurs
   */
  public void write(byte[] data, int offset, int length) throws IOException {
    // The header must come before any content bytes, because the content-info stream writes to the
    // same underlying stream.
    writeHeader();
    encryptedContentStream.write(data, offset, length);
  }

  /**
   * Write content data to this stream.
   * 
   * @param data
   *          the data to write
   * @exception IOException
   *              if an I/O error occurs
   */
  public void write(byte[] data) throws IOException {
    write(data, 0, data.length);
  }

  /**
   * Write a byte to this stream.
   * 
   * @param c
   *          the byte to write
   * @exception IOException
   *              if an I/O error occurs
   */
  public void write(int c) throws IOException {
    // Only the low 8 bits are written. For example, 0x1FF writes 0xFF.
    write(new byte[] { (byte) (c & 0xFF) }, 0, 1);
  }

  /**
   * Return a string method representing this object.
   * 
   * @return a human readable form of this object
   */
  public String toString(boolean already_encoded) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version + "\n");
    sb.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContentStream.toString(), true, sb);
    sb.append("\n}");
    if (unprotectedAttrs != null && unprotectedAttrs.length > 0) {
      sb.append("\nUnprotected attributes: {\n");
      for (int i = 0; i < unprotectedAttrs.length; i++) {
        Utils.printIndented(unprotectedAttrs[i].toString(), false, sb);
      }
      sb.append("\n}");
    }

    return sb.toString();
  }

  /**
   * Return a string method representing this object.
   * 
   * @return a human readable form of this object
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Set up the Cipher used for the encryption. The key is generated from the supplied password
   * with a random salt.
   * 
   * @param algorithmID
   *          the id and optional parameters of the algorithm to use
   * @param password
   *          the password for key generation
   * @param iterations
   *          the iteration count for the PBE key generation
   * @exception InvalidKeyException
   *              if the key generation fails
   * @exception NoSuchAlgorithmException
   *              if the algorithm is not supported by the available default providers
   */
  public void setupCipher(AlgorithmID algorithmID, char[] password, int iterations)
      throws InvalidKeyException, NoSuchAlgorithmException {
    SecurityProvider sp = (securityProvider != null) ? securityProvider : SecurityProvider
        .getSecurityProvider();

    try {
      // The salt and iteration count are stored into algorithmID before the key is derived and the
      // cipher is set up. Any failure, including an unknown algorithm, is reported as
      // InvalidKeyException.
      AlgorithmParameterSpec pbeParams = createPbeParameters(algorithmID, iterations);

      Key key = sp.getPBEKey(password, algorithmID);
      encryptedContentStream.setupCipher(algorithmID, key, pbeParams);
    } catch (Exception ex) {
      throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
    }
  }

  /**
   * Set up the Cipher used for the encryption. The key is generated from the supplied password
   * with an iteration count of 2000.
   * 
   * @param algorithmID
   *          the id and optional parameters of the algorithm to use
   * @param password
   *          the password for key generation
   * @exception InvalidKeyException
   *              if the key generation fails
   * @exception NoSuchAlgorithmException
   *              if the algorithm is not supported by the active default provider
   */
  public void setupCipher(AlgorithmID algorithmID, char[] password) throws InvalidKeyException,
      NoSuchAlgorithmException {
    // The default iteration count is 2000.
    setupCipher(algorithmID, password, 2000);
  }

  /**
   * Set up the Cipher used for the encryption. Key generation is already done.
   * 
   * @param algorithmID
   *          the id and optional parameters of the algorithm to use
   * @param key
   *          the key for encrypting/decrypting
   * @param algorithmParams
   *          the optional algorithm parameters supplied to the Cipher
   * @exception InvalidKeyException
   *              if the key generation fails
   * @exception NoSuchAlgorithmException
   *              if the algorithm is not supported by the available default providers
   */
  public void setupCipher(AlgorithmID algorithmID, java.security.Key key,
      AlgorithmParameterSpec algorithmParams) throws InvalidKeyException,
      NoSuchAlgorithmException {
    try {
      encryptedContentStream.setupCipher(algorithmID, key, algorithmParams);
    } catch (InvalidAlgorithmParameterException ex) {
      // Bad parameters are reported as InvalidKeyException, carrying the toString of the original
      // exception.
      throw new InvalidKeyException(ex.toString());
    }
  }

  private AlgorithmParameterSpec createPbeParameters(AlgorithmID pbeAlgorithm, int iterations)
      throws InvalidParameterSpecException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException {    
    // The default provider is used when none has been set.
    SecurityProvider sp = (securityProvider != null) ? securityProvider : SecurityProvider
        .getSecurityProvider();

    SecureRandom random = sp.getSecureRandom();

    // generate random salt
    byte[] salt = new byte[8];
    random.nextBytes(salt);

    PBEParameterSpec pbeParams = new PBEParameterSpec(salt, iterations);

    // The parameters are encoded as a SEQUENCE of the salt OCTET STRING and the iteration INTEGER.
    SEQUENCE pbeParasAsn1 = new SEQUENCE();
    pbeParasAsn1.addComponent(new OCTET_STRING(salt));
    pbeParasAsn1.addComponent(new INTEGER(BigInteger.valueOf(iterations)));

    // This changes the caller's AlgorithmID object.
    pbeAlgorithm.setParameter(pbeParasAsn1);

    return pbeParams;
  }

  /**
   * Set the unprotected attributes. The version will be set to 2 if unprotected attributes are
   * set.
   * 
   * @param unprotectedAttrs
   *          the unprotected attributes that will be added to the encoding with the next call to
   *          {@link #close close}.
   */
  public void setUnprotectedAttributes(Attribute[] unprotectedAttrs) {
    // Call this before the first write or flush, because the version is written with the header
    // and cannot change after that.
    this.unprotectedAttrs = unprotectedAttrs;
    // dont't care whether unprotectedAttrs is null or has length 0, for encoding we make only this
    // difference
    if (unprotectedAttrs != null) {
      this.version = 2;
    } else {
      this.version = 0;
    }
  }

  /**
   * Set the security provider to be used for obtaining all security relevant services.
   * 
   * @param sp
   *          the security provider to be used
   */
  public void setSecurityProvider(SecurityProvider sp) {
    this.securityProvider = sp;
    // The provider is passed to the inner stream only if it has none yet, so a non-null provider
    // given to the constructor is kept.
    if (encryptedContentStream != null
        && encryptedContentStream.getSecurityProvider() == null) {
      encryptedContentStream.setSecurityProvider(sp);
    }
  }

  /**
   * Enable/disable pass through close, i.e. close the underlying output stream when this stream is
   * closed.
   * 
   * @param passThroughClose
   *          pass through close if true
   */
  public void setPassThroughClose(boolean passThroughClose) {
    this.passThroughClose = passThroughClose;
  }

  /**
   * Is pass through close enabled?
   * 
   * @return pass through close enabled?
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }

  /**
   * Get the version number of the EncryptedData. This is either 0 or 2 depending on whether
   * unprotected attributes are set or not.
   * 
   * @return the version number of the EncryptedData.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Get the security provider to be used for obtaining all security relevant services.
   * 
   * @return the security provider
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  public void flush() throws IOException {
    writeHeader();
    // Flushing writes the header even if no content has been written yet.
    encryptedContentStream.flush();
  }

  
  private void writeHeader() throws IOException {
    if (!headerWritten) {
      // 0x30 0x80 opens a SEQUENCE with indefinite length. This needs the two zero end-of-contents
      // bytes that close() writes.
      out.write(new byte[] { 0x30, (byte)0x80});
      out.write(DerCoder.encode(new INTEGER(version)));
      
      headerWritten = true;
    }
  }
  
  /**
   * Close this output stream.
   * 
   * @exception IOException
   *              if an I/O error occurs
   */
  public void close() throws IOException {
    writeHeader();
    // The inner stream is closed first because the attributes and end-of-contents follow the
    // encrypted content info.
    encryptedContentStream.close();
    
    if (unprotectedAttrs != null && unprotectedAttrs.length > 0) {
      try {
        ASN1Object unprotectedAttributes = ASN.createSetOf(unprotectedAttrs);
        out.write(DerCoder.encode(new CON_SPEC(1, unprotectedAttributes, true)));
      } catch (CodingException ex) {
        throw new IOException(ex.toString());
      }
    }
    
    // These end-of-contents octets close the indefinite-length SEQUENCE opened in writeHeader().
    out.write(new byte[] { 0, 0});
    if (passThroughClose) {
      out.close();
    }
  }

  /**
   * Create a new EncryptedDataOutputStream. The <b>cms_data</b> identifier will be used as the
   * wrapped content type.
   * 
   * @param out
   *          the underlying OutputStream the filtered data is written to
   */
  public EncryptedDataOutputStream(OutputStream out) {
    this(ObjectID.cms_data, out);
  }

  /**
   * Create a new EncryptedDataOutputStream.
   * 
   * @param contentType
   *          the object identifier of the content type of the encrypted data
   * @param out
   *          the underlying OutputStream the filtered data is written to
   * @param sp
   *          the security provider to be used
   */
  public EncryptedDataOutputStream(ObjectID contentType, OutputStream out, SecurityProvider sp) {
    this();

    this.out = out;
    this.securityProvider = sp;

    // The inner stream writes to the same underlying stream, directly after the header.
    this.encryptedContentStream = new s(contentType, out);
    // Turning this off keeps the underlying stream open after the inner close, so the attributes
    // and end-of-contents can still be written.
    encryptedContentStream.setPassThroughClose(false);
    encryptedContentStream.setSecurityProvider(sp);
  }

  /**
   * Create a new EncryptedDataOutputStream.
   * 
   * @param contentType
   *          the object identifier of the content type of the encrypted data
   * @param out
   *          the underlying OutputStream the filtered data is written to
   */
  public EncryptedDataOutputStream(ObjectID contentType, OutputStream out) {
    this(contentType, out, null);
  }

  private EncryptedDataOutputStream() {
    this.passThroughClose = true;
  }

}
