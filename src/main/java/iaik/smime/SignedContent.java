package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;
import iaik.smime.ess.utils.ESSUtil;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.utils.EOFListener;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * SignedContent is a MimeMultipart implementation and can be used in static
 * method send in class javax.mail.Transport to send signed messages. Two modes
 * are supported: multipart/signed: MimeMultipart containing 2 body parts: the
 * 1st containing the content data and the 2nd the detached signature. As
 * defined in S/MIME.
 * <p>
 * &nbsp;&nbsp;&nbsp;&nbsp;or<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;1 body part of type application/pkcs7-mime addtionally
 * containing a header "smime-type" set to "signed-data" and the encapsulated
 * content data and the signer infos.
 */

public class SignedContent extends MimeMultipart implements EOFListener, CryptoContent {

  private ContentHeaders contentHeaders;

  private Canonicalizer canonicalizer;
  
  /**
   * LineInputStream used internally, for reading the original input data.
   */
  private LineInputStream lineInput;

  private boolean dirty;

  private boolean checkForSMimeParts;

  /**
   * CryptoContent used as content object.
   */
  private CryptoContent cryptoContent;

  /**
   * MimeMessage (corresponding to the content data).
   */
  private MimeMessage message;

  private SecurityLabelHandler securityLabelHandler;

  /**
   * S/MIME type. Used internally, do not modify.
   */
  private String smimeType;

  private boolean creating = true;

  /**
   * DataHandler containing the data to be signed.
   */
  private DataHandler dataHandler;

  /**
   * SMimeSigned object.
   */
  private SMimeSigned signedData;

  /**
   * Buffer size for the line reader.
   */
  private static int lineBufferSize = 8192;

  /**
   * Size of the buffer used for copying the internal data source.
   */
  private static final int DEFAULT_BUFFER_SIZE = 8192;

  /**
   * "certs-only" String used as value for the header "smime-type". Indicates
   * the content of the corresponding MimeMessage to be only certificates (and
   * crls).
   */
  public final static String CERTS_ONLY = "certs-only";

  /**
   * "signed-data" String used as value for the header "smime-type". Indicates
   * the content of the corresponding MimeMessage to be a
   * {@link SMimeSigned}object.
   */
  public final static String SIGNED_DATA = "signed-data";

  /**
   * Set the debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode()
      && SignedContent.debug;

  /**
   * Writes this signed content to the specified output stream.
   * 
   * @param out
   *            OutputStream to write to
   * @exception IOException
   *                if an I/O error occurs
   * @exception MessagingException
   *                if another error occurs
   */
  public void writeTo(OutputStream out) throws MessagingException, IOException {
    if (dirty) {
      // content changed: do not write the original data source
      super.ds = null;
    }

    // A parsed object that is still unchanged is written out byte for byte from its source, so a
    // received message can be passed on without re-encoding and without breaking its signature.
    if (super.ds != null) {
      InputStream mds = super.ds.getInputStream();

      if (mds != null) {
        try {
          Utils.copyStream(mds, out, new byte[DEFAULT_BUFFER_SIZE]);
          // The early return skips the whole re-encoding path below; the finally block still
          // closes the source stream.
          return;
        }
        finally {
          if (mds != null) {
            try {
              mds.close();
            }
            catch (IOException ioe) {}
          }
        }
      }
    }

    // In creating mode the output is the encoded SignedData (application/pkcs7-mime); otherwise it
    // is the two-part multipart/signed built by the superclass.
    if (creating) {
      InputStream pis = null;
      MessageWriterThread messageWriter = null;

      // A certs-only message carries no content, so it needs at least one certificate or CRL in
      // order to say anything.
      if (SignedContent.CERTS_ONLY.equals(smimeType)) {
        if ((signedData.getCertificates() == null || signedData
            .getCertificates().length == 0)
            && (signedData.getCRLs() == null || signedData.getCRLs().length == 0)) {
          throw new IOException(
              "Cannot create certs-only message. No certificates or crls are set!");
        }
      }
      else {
        // check if we have content data
        if (dataHandler == null || message == null) {
          throw new NullPointerException(
              "Cannot send message! No content data available!");
        }

        // create CMS SignedData and sign our message
        if (signedData == null) {
          throw new NullPointerException(
              "Cannot sign message! Missing signer information!");
        }

        // write content of our message to a PipedOutputStream in a separate
        // thread
        PipedOutputStream pos = new PipedOutputStream();
        pis = new PipedInputStream(pos);
        messageWriter = new MessageWriterThread(message, pos);
        messageWriter.start();

        // Old signature values are cleared so that every write signs the current content again,
        // instead of reusing signatures made over earlier data.
        signedData.clearSignatures(false, true);
        signedData.setInputStream(pis);
      }

      try {
        // The dirty flag is reset before the write, so a later write that has no changes in
        // between does not rebuild the content again.
        dirty = false;
        signedData.writeTo(out);
      }
      catch (Exception ex) {
        // Any failure from encoding or signing is rethrown as a MessagingException carrying only
        // the text of the original exception.
        throw new MessagingException(ex.toString());
      }
      finally {
        // Closing the read end lets the writer thread finish even when the encoding stopped early.
        if (pis != null) {
          pis.close();
        }

        // check for eventual exception from content data output thread
        if (messageWriter != null) {
          // An error in the writer thread would otherwise be lost. It is rethrown here, and it
          // takes the place of any exception already leaving the try block.
          Throwable t = messageWriter.getException();

          if (t != null) {
            throw new MessagingException(t.toString());
          }
        }
      }
    }
    else {
      // In multipart/signed mode the superclass writes the body parts that setContentInternal
      // built.
      dirty = false;
      super.writeTo(out);
    }
  }

  /**
   * Verify the SignedData using the specified public key and signer info index.
   * If the signer info does contain authenticated attributes, a content-type
   * and message-digest attribute must be in the controled set of attributes to
   * match the verification requirements. If a content-type attribute is
   * available in the signer info, the value must match the read SignedData
   * content-type field.
   * 
   * @param pubKey
   *            The public key to be used to check the signature.
   * @param signerInfoIndex
   *            The index of the signer info to verify.
   * @exception CMSSignatureException
   *                If the signature could not be verified
   */
  public void verify(PublicKey pubKey, int signerInfoIndex)
      throws CMSSignatureException {
    // A certs-only message has no signer over any content, so there is nothing to verify.
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException(
          "S/MIME message contains only certificates!");
    }

    if (signedData == null) {
      throw new NullPointerException(
          "Cannot verify signature; no SignedData set!");
    }

    // The content has not been read yet. Reading it drives the stream through to the signature
    // part, which in multipart/signed mode is only decoded at EOF (see notifyEOF).
    if (dataHandler == null) {
      // no data read from signed data: ensure that we read some additional data
      // to test for eventual exception in stream decoding
      try {
        resolveDataHandler(false);
      }
      catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }

        // A failure while reading the content is ignored once signer infos have been decoded, so
        // the signature check itself can report the problem. With no signer infos, the read error
        // is the only useful cause and is rethrown.
        if (signedData.getSignerInfos().length == 0) {
          throw new CMSSignatureException(ex);
        }
      }
    }

    // now verify signature
    signedData.verify(pubKey, signerInfoIndex);
  }

  /**
   * Verify the SignedData using the specified public key and signer info index
   * zero. If the signer info does contain authenticated attributes, a
   * content-type and message-digest attribute must be in the controled set of
   * attributes to match the verification requirements. If a content-type
   * attribute is available in the signer info, the value must match the read
   * SignedData content-type field.
   * 
   * @param pubKey
   *            The public key to be used to check the signature.
   * @exception CMSSignatureException
   *                If the signature could not be verified
   */
  public void verify(PublicKey pubKey) throws CMSSignatureException {
    // Index 0 is the first signer info.
    verify(pubKey, 0);
  }

  /**
   * Verify the SignedData using the signature of the signer info associated
   * with the specified certificate. If the signer info does contain
   * authenticated attributes, a content-type and message-digest attribute must
   * be in the controled set of attributes to match the verification
   * requirements. If a content-type attribute is available in the signer info,
   * the value must match the read SignedData content-type field. The method
   * returns the <code>SignerInfo</code> being used for the verification, if
   * the signature could be verified.
   * 
   * @param signerCert
   *            The certificate of the signer's public key to be used to check
   *            the signature.
   * @exception CMSSignatureException
   *                If the signature could not be verified
   */
  public SignerInfo verify(X509Certificate signerCert)
      throws CMSSignatureException {
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException(
          "S/MIME message contains only certificates!");
    }

    if (signedData == null) {
      throw new NullPointerException(
          "Cannot verify signature; no SignedData parsed!");
    }

    // Unlike the index-based overloads, this version ignores any read error completely and leaves
    // the outcome to signedData.verify(signerCert).
    if (dataHandler == null) {
      // no data read from signed data: ensure that we read some additional data
      // to test for eventual exception in stream decoding
      try {
        resolveDataHandler(false);
      }
      catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
      }
    }

    return signedData.verify(signerCert);
  }

  /**
   * Verify the SignedData using the signature of the signer specified by the
   * given index. It is assumed that the SignedData already contains
   * certificates for signature verification. If the signer info does contain
   * authenticated attributes, a content-type and message-digest attribute must
   * be in the controled set of attributes to match the verification
   * requirements.If a content-type attribute is available in the signer info,
   * the value must match the read SignedData content-type field. The method
   * returns the <code>X509Certificate</code> used for the verification, if
   * the signature could be verified.
   * 
   * @param signerInfoIndex
   *            The index of the signer info to verify.
   * @return The certificate used for the verification.
   * @exception CMSSignatureException
   *                If the signature could not be verified
   */
  public X509Certificate verify(int signerInfoIndex) throws CMSSignatureException {
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException(
          "S/MIME message contains only certificates!");
    }

    if (signedData == null) {
      throw new NullPointerException(
          "Cannot verify signature; no SignedData set!");
    }

    if (dataHandler == null) {
      // no data read from signed data: ensure that we read some additional data
      // to test for eventual exception in stream decoding
      try {
        resolveDataHandler(false);
      }
      catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }

        // Same rule as in verify(PublicKey, int): a read error only counts when no signer info
        // could be decoded.
        if (signedData.getSignerInfos().length == 0) {
          throw new CMSSignatureException(ex);
        }
      }
    }
    return signedData.verify(signerInfoIndex);
  }

  /**
   * Verify the SignedData using the signature of the first signer info. It is
   * assumed that the SignedData already contains certificates for signature
   * verification. If the signer info does contain authenticated attributes, a
   * content-type and message-digest attribute must be in the controled set of
   * attributes to match the verification requirements.If a content-type
   * attribute is available in the signer info, the value must match the read
   * SignedData content-type field. The method returns the
   * <code>X509Certificate</code> used for the verification, if the signature
   * could be verified.
   * 
   * @return The certificate used for the verification.
   * @exception CMSSignatureException
   *                If the signature could not be verified
   */
  public X509Certificate verify() throws CMSSignatureException {
    // Verifies the first signer, using the certificates contained in the SignedData.
    return verify(0);
  }

  /**
   * Does nothing; the headers are maintained internally.
   * 
   * @exception MessagingException never thrown here
   */
  protected void updateHeaders() throws MessagingException {}

  /**
   * MIC algs parameter support
   */
  private void updateMicAlg() {
    // micalg is a multipart/signed parameter only, so in creating mode there is nothing to update.
    if (! creating) {
      try {
        AlgorithmID[] dgAlgs = signedData.getDigestAlgorithms();
        
        if (dgAlgs == null) {
          // no signers yet
          return;
        }
        
        // A single SHA-1 digest matches the "sha1" default already set in the constructor, so the
        // parameter is left as it is.
        if ((dgAlgs.length == 1) && dgAlgs[0].equals(AlgorithmID.sha1)) {
          // this is the default: simply return
          return;
        }
        
        // set new micalgs
        StringBuffer micAlg = new StringBuffer();
        // Builds a comma-separated, lower-case list with one name per digest algorithm, in signer
        // order. For example, two digests named "SHA256" and "SHA1" give "sha256,sha1".
        for (int i=0; i<dgAlgs.length; i++) {
          if (i > 0) {
            micAlg.append(",");
          }
          
          String s = null;
          try {
            s = dgAlgs[i].getImplementationName();
          }
          catch (NoSuchAlgorithmException e1) {
            // If no implementation name can be found, the algorithm's registered name is used
            // instead, so each digest still gets an entry.
            s = dgAlgs[i].getAlgorithm().getName();
          }
          if (s != null) {
            micAlg.append(s.toLowerCase());
          }
        }
        
        ContentType ct = new ContentType(super.contentType);
        ct.setParameter("micalg", micAlg.toString());
        super.contentType = ct.toString();
      }
      catch (ParseException ex) {
        // The content type was built by this class itself, so a parse failure here is reported as
        // an internal error rather than as a checked exception.
        throw new InternalErrorException(ex);
      }
    }
    
  }
  
  /**
   * This method provides the mechanism to set a content ( text ) for the mail
   * message.
   * 
   * @param text
   *            text string to be set as content
   * @exception MessagingException
   *                thrown by setDataHandler()
   */
  public void setText(String text) throws MessagingException {
    // The text is always signed as text/plain; callers who need a different type or charset have
    // to use setDataHandler or setContent.
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  /**
   * Set a SecurityLabelHandler. If set, the handler processes the
   * ESSSecurityLabel attribute of the signer infos before the content is
   * accessed. The security label checking can be disabled by setting the
   * SecurityLabelHandler to null.
   * 
   * @param handler
   *            the SecurityLabelHandler
   * @see SecurityLabelHandler#processESSSecurityLabel
   */
  public void setSecurityLabelHandler(SecurityLabelHandler handler) {
    // Passing null turns off the security label check that runs in checkSecurityLabels.
    this.securityLabelHandler = handler;
  }

  /**
   * Set the buffer size used for reading incoming data line-wise when parsing
   * a multipart/signed content. Values not greater than zero reset the size to
   * 8192.
   * 
   * @param bufferSize
   *            The line input buffer size.
   */
  public static void setLineBufferSize(int bufferSize) {
    // The size is shared by all instances and only affects objects parsed after it is changed.
    lineBufferSize = (bufferSize <= 0) ? 8192 : bufferSize;
  }

  /**
   * Sets headers for file attachment ("smime.p7m" or "smime.p7c", if we produce
   * 'certs only' as output).
   * 
   * @param part
   *            javax.mail.Part for which the headers should be set.
   */
  public void setHeaders(Part part) {
    try {
      // Only the application/pkcs7-mime form is an attachment. A multipart/signed part keeps its
      // headers unchanged.
      if (!creating) {
        return;
      }
      part.setDisposition("attachment");

      if (CERTS_ONLY.equals(smimeType)) {
        // The file name follows the smime-type: .p7c for certs-only and .p7m for everything else.
        part.setFileName("smime.p7c");
      }
      else {
        part.setFileName("smime.p7m");
      }
      part.setHeader("Content-Transfer-Encoding", "base64");

    }
    catch (MessagingException ex) {
      // A MessagingException here is rethrown as an unchecked internal error, so setHeaders keeps
      // the CryptoContent signature.
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Sets the actual data, using <code>dh</code>.
   * 
   * @param dh
   *            the data handler holding the actual data
   * @param useEncoder
   *            indicates if a CryptoContent should be obtained for the content.
   * @param saveChanges
   *            indicates if <code>saveChanges</code> should be executed on
   *            the content message.
   * @param setHeaders
   *            indicates if the content headers set before should be applied.
   * @param headerSet
   *            this headers should be applied to the newly set content.
   * @exception MessagingException
   *                if an error occurs.
   */
  private void setContentInternal(DataHandler dh, boolean useEncoder,
      boolean saveChanges, boolean setHeaders, Enumeration headerSet)
      throws MessagingException {
    // The content is the thing that gets signed; a null data handler would only fail later, when
    // the message is written.
    if (dh == null) {
      throw new NullPointerException("Cannot set null content!");
    }

    // set the dch for reading CMS data
    SMimeParameters.setDataHandlerCommandMap(dh);
    
    // Inner multiparts, except multipart/signed, must be SMimeMultipart when this check is on;
    // otherwise a plain MimeMultipart is rejected up front.
    if (checkForSMimeParts) {
      // Make sure that for multipart content other than multipart/signed the
      // SMimeMultipart type is used instead of MimeMultipart type
      String type = dh.getContentType();
      if (type.startsWith("multipart") && (! type.startsWith("multipart/signed"))) {
        Object ddo = null;
        try {
          ddo = dh.getContent();
          if (!(ddo instanceof SMimeMultipart)) {
            throw new SMimeRuntimeException(
            "Please use SMimeMultipart instead of MimeMultipart!");
          }
        }
        catch (IOException s) {
          throw new SMimeRuntimeException(
          "Error accessing content: " + s.toString());
        }
        finally {
          // getContent may return a stream that was opened just for this type check, so it is
          // closed so it does not stay open.
          if ((ddo != null) && (ddo instanceof InputStream)) {
            try {
              ((InputStream) ddo).close();
            }
            catch (IOException e) {/* ignore */}
          }
        }
      }
    }

    // set content
    this.dataHandler = dh;

    // check if we must set a CryptoContent object
    if (useEncoder) {
      cryptoContent = SMimeParameters.getCryptoContent(dh);
    }

    // Any new content makes the stored data source out of date for writeTo.
    dirty = true;

    if (creating) {
      // Without an explicit type, content that is being signed defaults to signed-data, and that
      // choice is also written into the Content-Type parameter.
      if (smimeType == null) {
        smimeType = SignedContent.SIGNED_DATA;

        ContentType ct = new ContentType(super.contentType);
        ct.setParameter("smime-type", smimeType);
        super.contentType = ct.toString();
      }

      boolean wasMessage = false;

      // check for message
      if (dataHandler.getContentType().startsWith("message")) {
        Object omsg = null;
        try {
          omsg = dataHandler.getContent();
          // Message content (for example message/rfc822) is used directly as the content message,
          // so its own headers are kept.
          if (omsg instanceof MimeMessage) {
            // content is a message
            message = (MimeMessage) omsg;
            wasMessage = true;
          }
        }
        catch (IOException ex) {
          throw new MessagingException(ex.getMessage());
        }
        finally {
          if ((omsg != null) && (omsg instanceof InputStream)) {
            try {
              ((InputStream) omsg).close();
            }
            catch (IOException e) {/* ignore */}
          }
        }
      }

      // Other content is wrapped in a MimeMessage so that headers can be applied to it and it can
      // be written out as a MIME entity.
      if (!wasMessage) {
        // Not a message: wrap the content in a message in order to apply the
        // headers
        message = new MimeMessage((javax.mail.Session) null);
        message.setDataHandler(dataHandler);
      }
     
      // Headers from the calling part are applied first, so the explicitly set content headers
      // below can override them.
      if (headerSet != null) {
        // set headers of the content message
        while (headerSet.hasMoreElements()) {
          Header h = (Header) headerSet.nextElement();
          message.setHeader(h.getName(), h.getValue());
        }
      }

      // apply new headers to the data content
      if (contentHeaders != null && setHeaders) {
        // Content headers set earlier through setContentContentHeaders or
        // setContentContentTransferEncoding are applied on top.
        SMimeUtil.applyHeaders(message, contentHeaders.getHeaders(), false);
      }

      // apply headers to the crypto content if any.
      if (cryptoContent != null) {
        // Nested crypto content, such as enveloped or signed data, sets its own attachment headers
        // on the wrapping message.
        cryptoContent.setHeaders(message);
      }

      // saveChanges works out the Content-Type and transfer encoding of the content before it is
      // signed.
      if (saveChanges) {
        message.saveChanges();
      }

      // do cleanup
      if (!wasMessage) {
        message.removeHeader("Message-ID");
        message.removeHeader("Mime-Version");
      }
    }
    else {
      // reset internal MimeMultipart from SignedData
      MimeBodyPart signatureBP = new MimeBodyPart();
      
      // need to set DataHandler for the SignedData
      ContentType signatureType = new ContentType(SMimeParameters.PKCS7_SIGNATURE_TYPE);
      signatureType.setParameter("name", "smime.p7s");
      // The SignedData object itself is the content of the signature part, so it is encoded when
      // the part is written and not ahead of time.
      DataHandler dh1 = new DataHandler(signedData, signatureType.toString());
      SMimeParameters.setDataHandlerCommandMap(dh1);
      signatureBP.setDataHandler(dh1);
      signatureBP.setDisposition("attachment");
      signatureBP.setFileName("smime.p7s");
      signatureBP.setHeader("Content-Transfer-Encoding", "base64");

      // The data body part is linked to the SignedData and uses the canonicalizer, so the bytes
      // that get digested are the canonical form of what is written.
      SMimeBodyPart dataBP = new SMimeBodyPart(dataHandler, (JMailSMimeSigned) signedData);
      dataBP.setCanonicalizer(canonicalizer);
      
      // set headers of dataBP part
      if (headerSet != null) {
        while (headerSet.hasMoreElements()) {
          Header h = (Header) headerSet.nextElement();
          dataBP.setHeader(h.getName(), h.getValue());
        }
      }

      // apply new headers to the data content
      if (contentHeaders != null && setHeaders) {
        SMimeUtil.applyHeaders(dataBP, contentHeaders.getHeaders(), false);
      }

      // apply headers to the crypto content if any.
      if (cryptoContent != null) {
        cryptoContent.setHeaders(dataBP);
      }
      
      ((JMailSMimeSigned) signedData).a(dataBP);

      // Body part order is fixed: part 0 is the content and part 1 is the signature, as
      // multipart/signed requires. Other methods rely on part 0 being the content. The parts of
      // any earlier content are removed first.
      while (super.getCount() > 0) {
        super.removeBodyPart(0);
      }
      super.addBodyPart(dataBP, 0);
      super.addBodyPart(signatureBP, 1);

      // The superclass method is called directly because this class overrides updateHeaders to do
      // nothing.
      super.updateHeaders();
    }
  }

  /**
   * This method sets the contents of this <code>SignedContent</code> to the
   * content data of the provided <code>datahandler</code> object. This method
   * also handles MimeMessage objectas content bjects (message/rfc822 ). In
   * this case, the message is used as content message. If additional headers
   * for the new content should be set (e.g. content-id), these settings
   * should explicitly be made after this method is called.
   * 
   * @param dh
   *            the <code>DataHandler</code> holding the actual data/content
   *            of this <code>SignedContent</code> object.
   * @exception MessagingException
   *                if an error occurs.
   */
  public void setDataHandler(DataHandler dh) throws MessagingException {
    // The content is looked up for a CryptoContent, saveChanges is applied, and the stored content
    // headers are applied as well.
    setContentInternal(dh, true, true, true, null);
  }

  /**
   * Set the Content-Transfer-Encoding for the content of the signed data
   * content. This method resets the content transfer encoding of the content in
   * the content data. The Content-Transfer-Encoding must be either "7bit",
   * "base64", "quoted-printable", "8bit", or "binary".
   * 
   * @param encoding
   *            the encoding to be applied to content part, may be null for
   *            unset (i.e. default encoding will be used, if apply).
   * @exception SMimeRuntimeException
   *                if an error occured setting the header.
   */
  public void setContentContentTransferEncoding(String encoding) {
    // The headers are created lazily so that they can be applied again whenever the content is
    // replaced.
    if (contentHeaders == null) {
      this.contentHeaders = new ContentHeaders();
    }

    // The part is updated only when the stored value actually changed, which keeps the content
    // from being marked dirty when nothing changed.
    if (contentHeaders.setContentTransferEncoding(encoding)) {
      dirty = true;

      // also set the corresponding header to the originating mime part
      MimePart mp = this.message;

      if (!creating) {
        try {
          // in this case, the first body part of the inner MimeMultipart
          // contains the actual content
          if (super.getCount() == 2) {
            mp = (MimePart) super.getBodyPart(0);
          }
        }
        catch (Exception ex) {
          // An error here is only printed when debug is on. mp then remains the content message.
          if (debug) {
            System.out.println("Cannot set content content transfer encoding: ");
            ex.printStackTrace();
          }
        }
      }

      if (mp != null) {
        try {
          // apply CTE to corresponding mime part
          mp.setHeader("Content-Transfer-Encoding", encoding);

          // update the headers of the content message
          if (mp instanceof MimeMessage) {
            // In creating mode, saveChanges re-applies the content message's encoding after the
            // header changes.
            this.message.saveChanges();
          }
          // else nothing more to do here
        }
        catch (MessagingException mex) {
          throw new SMimeRuntimeException("Error setting header: "
              + mex.toString(), mex);
        }
      }
    }
  }

  /**
   * Set the headers for the content of this <code>SignedData</code> object. To
   * reset all headers, use an array of <code>Header</code> implementations,
   * each having <code>null</code> as name and value.
   * <p>
   * This method resets the headers in the content data.
   * 
   * @param headers
   *            a headers array that will overwrite the present headers.
   */
  public void setContentContentHeaders(Header[] headers) {
    if (contentHeaders == null) {
      this.contentHeaders = new ContentHeaders();
    }

    // Work is done only when the header set actually changed; the merged headers are then applied
    // with replace semantics (true).
    if (contentHeaders.setHeaders(headers)) {
      dirty = true;

      // also set the corresponding header to the originating mail object

      InternetHeaders ih = contentHeaders.getHeaders();

      if (ih != null) {
        // When there is no content message and no body part yet, mp can be null here. The stored
        // headers are still applied to later content by setContentInternal.
        MimePart mp = this.message;

        if (!creating) {
          try {
            // in this case, the first body part of the inner MimeMultipart
            // contains the actual content
            if (super.getCount() == 2) {
              mp = (MimePart) super.getBodyPart(0);
            }
          }
          catch (Exception ex) {
            if (debug) {
              System.out.println("Cannot set content content headers: ");
              ex.printStackTrace();
            }
          }
        }

        try {
          // apply headers to corresponding mime part
          SMimeUtil.applyHeaders(mp, ih, true);
        }
        catch (MessagingException mex) {
          throw new SMimeRuntimeException("Error setting header: "
              + mex.toString(), mex);
        }
      }

    }
  }

  /**
   * stores multipart object into content element
   * 
   * @param mp
   *            Multipart object
   * @exception MessagingException
   *                if the content cannot be set
   */
  public void setContent(Multipart mp) throws MessagingException {
    // get crypto content object if possible
    if (mp instanceof SignedContent) {
      this.cryptoContent = (SignedContent)mp;
    }
    else {
      this.cryptoContent = null;
    }

    // Content passed in as a Multipart is not searched again for a CryptoContent (useEncoder is
    // false). The choice made just above is final.
    setContentInternal(new DataHandler(mp, mp.getContentType()), false, true,
        true, null);
  }

  /**
   * stores object into content field according to type
   * 
   * @param content
   *            Object which will be stored
   * @param type
   *            MIME Type
   * @exception MessagingException
   *                if the content cannot be set
   */
  public void setContent(Object content, String type) throws MessagingException {
    // A Part is used through its existing data handler so that its headers carry over. If that
    // fails, the object is wrapped as plain content below.
    boolean handled = false;

    // check if we can set the headers of the part without changing the content:
    if (content instanceof Part) {
      try {
        // get data handler and get content
        Part p = (Part)content;
        DataHandler dh = p.getDataHandler();

        if (dh != null) {
          // check if we must set the content-type
          if (p.getContentType() == null) {
            p.setHeader("Content-Type", type);
          }

          setContentInternal(dh, true, true, true, p.getAllHeaders());
          handled = true;
        }
      }
      catch (Exception ex) {
        if (debug) {
          System.out.println("Error setting content data handler: ");
          ex.printStackTrace();
        }
      }
    }

    // The fallback sets cryptoContent only from content itself, because useEncoder is false here.
    if (!handled) {
    if (content instanceof CryptoContent) {
      this.cryptoContent = (CryptoContent)content;
    }
    else {
      this.cryptoContent = null;
    }

    setContentInternal(new DataHandler(content, type), false, true, true, null);
    }
  }

  /**
   * Set the certificates to be encapsulated in the SignedData.
   * 
   * @param certs
   *            The certificates to be encapsulated in the SignedData.
   */
  public void setCertificates(Certificate[] certs) {
    // These setters need signedData, which only exists after a constructor that created or parsed
    // it.
    signedData.setCertificates(certs);
    dirty = true;
  }

  /**
   * Set the CRLs to be encapsulated in the SignedData.
   * 
   * @param crls
   *            The CRLs to be encapsulated in the SignedData.
   */
  public void setCRLs(X509CRL[] crls) {
    signedData.setCRLs(crls);
    dirty = true;
  }

  /**
   * Called when the end of the canonicalized content is reached. Reads the
   * headers of the signature part and decodes the SignedData from the
   * remaining input according to its Content-Transfer-Encoding (binary,
   * base64, 8bit, quoted-printable; default 7bit).
   * 
   * @exception IOException
   *                if an error occurs
   */
  public void notifyEOF() throws IOException {
    // read the remaining headers to set up a decoder
    String line;
    // 7bit is the MIME default when the signature part declares no Content-Transfer-Encoding.
    String contentTransferEnc = "7bit";

    // Header lines of the signature part are read up to the empty line that ends the header block;
    // everything after it is the encoded SignedData.
    do {
      line = lineInput.readLine();
      if (line == null) {
        throw new IOException("Unexpected end of signature part headers!");
      }
      // The test is a case-insensitive substring match, so a header value counts as long as the
      // encoding name appears somewhere on the line.
      String lower_line = line.toLowerCase();

      if (lower_line.indexOf("content-transfer-encoding") != -1) {
        if (lower_line.indexOf("binary") != -1) {
          contentTransferEnc = "binary";
        }
        else if (lower_line.indexOf("base64") != -1) {
          contentTransferEnc = "base64";
        }
        else if (lower_line.indexOf("8bit") != -1) {
          contentTransferEnc = "8bit";
        }
        else if (lower_line.indexOf("quoted-printable") != -1) {
          contentTransferEnc = "quoted-printable";
        }
      }

      if (debug) {
        System.out.println(line);
      }
    }
    while (line.length() > 0);

    try {
      // The rest of the line input, decoded from its transfer encoding, is the DER SignedData that
      // holds the detached signature.
      signedData.decode(MimeUtility.decode(lineInput,
          contentTransferEnc));
    }
    catch (CMSException ex) {
      throw new IOException("SignedData decoding error: " + ex.toString());
    }
    catch (MessagingException mex) {
      throw new IOException("Error in content transfer encoding: "
          + mex.toString());
    }
  }

  /**
   * Get a <code>SignerInfo</code> array, containing all signer info objects
   * of this signed data object.
   * <p>
   * If no signer infos are available yet and no data handler is set, the
   * content is read from the signed data first.
   * 
   * @return A <code>SignerInfo</code> array containing all signer info
   *         objects in this data object.
   */
  public SignerInfo[] getSignerInfos() {
    SignerInfo[] signerInfos = null;
    if (signedData != null) {
      signerInfos = signedData.getSignerInfos();

      // In multipart/signed mode the signer infos are only decoded once the content has been read,
      // so reading is forced when none are known yet.
      if ((signerInfos.length == 0) && (dataHandler == null)) {
        // ensure that signed data contains signers and is read and decoded
        try {
          // checkLabels is false here, because checkSecurityLabels calls this method itself and
          // would otherwise recurse.
          resolveDataHandler(false);
        }
        catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
        signerInfos = signedData.getSignerInfos();
      }
    }

    if (signerInfos == null) {
      // Never returns null; with no SignedData the result is an empty array.
      signerInfos = new SignerInfo[0];
    }
    return signerInfos;
  }

  /**
   * The current <code>SecurityLabelHandler</code>.
   * 
   * @return The current <code>SecurityLabelHandler</code>.
   * @see #setSecurityLabelHandler
   */
  public SecurityLabelHandler getSecurityLabelHandler() {
    return this.securityLabelHandler;
  }

  /**
   * The corresponding S/MIME type. This should be either be "signed-data" or
   * "certs-only".
   * 
   * @return The corresponding S/MIME type.
   */
  public String getSMimeType() {
    // A missing type is taken to be signed-data, and that value is stored so later calls agree.
    if (smimeType == null) {
      smimeType = SignedContent.SIGNED_DATA;
    }
    return smimeType;
  }

  /**
   * Gets the contained data as <code>InputStream</code>, taken from the
   * data handler of the content.
   * <p>
   * If the MIME headers of the contained message part are needed, the
   * method <code>getContentInputStream()</code> should be used instead.
   * 
   * @return an input stream from which the contained data can be read, null
   *         if not available
   * @exception SecurityLabelException
   *                if an error occurs during security label check. Modification
   *                for acessing the content is only performed if the current
   *                <code>SecurityLabelHandler</code> does 'agree' for it.
   * @exception MessagingException
   *                if an other messaging error occurs.
   * @exception IOException
   *                if an io input error occurs.
   * @see #getContentInputStream
   */
  public InputStream getInputStream() throws SecurityLabelException,
      MessagingException, IOException {
    InputStream is = null;
    // Goes through getDataHandler, so the security label check runs before any content is
    // returned.
    DataHandler dh = this.getDataHandler();

    if (dh != null) {
      is = dh.getInputStream();
    }
    return is;
  }

  /**
   * Builds the content message from the SignedData stream only once; later calls return the cached
   * handler. Labels are checked only when checkLabels is true.
   */
  private DataHandler resolveDataHandler(boolean checkLabels) throws SecurityLabelException, MessagingException {
    if (checkLabels) {
      // security label check
      checkSecurityLabels();
    }
    
    // get datahandler if available
    if (dataHandler == null && signedData != null) {
      // read content from signed data and build MimeMessage
      InputStream in = new BufferedInputStream(signedData.getInputStream());
      // When the flag in SMimeParameters is set, the stream is passed through SMimeUtil.a before
      // it is parsed as a MIME message.
      if (SMimeParameters.b()) {
        try {
          in = SMimeUtil.a(in);
        }
        catch (IOException ioex) {
          throw new MessagingException(ioex.toString());
        }
      }
      // Parsing the whole MIME entity reads the signed stream to its end, and that read is what
      // makes the detached signature get decoded.
      message = new MimeMessage(null, in);
      dataHandler = message.getDataHandler();
      // set the dch for reading CMS data
      SMimeParameters.setDataHandlerCommandMap(dataHandler);
    }
    
    return dataHandler;
  }
  
  /**
   * Get the data handler, object representing the content data.
   * <p>
   * If the MIME headers of the contained message part are needed, the
   * method <code>getContentInputStream()</code> should be used instead.
   * 
   * @return The data handler object containing the content data, null if not
   *         available.
   * @exception SecurityLabelException
   *                if an error occurs during security label check. Modification
   *                for acessing the content is only performed if the current
   *                <code>SecurityLabelHandler</code> does 'agree' for it.
   * @see #getContentInputStream
   */
  public DataHandler getDataHandler() throws SecurityLabelException, MessagingException {
    return resolveDataHandler(true);
  }

  /**
   * Gets the contained data as <code>InputStream</code>. Note that even all
   * sorts of MIME headers are included in the retrieved data.
   * <p>
   * If the headers of the contained message part are not needed and only the
   * data of the contained message part are of interest, use the method
   * <code>getInputStream()</code> instead.
   * 
   * @return an input stream from which the contained data can be read - this
   *         includes the headers (if any) of the contained message part.
   * @exception SecurityLabelException
   *                if an error occurs during security label check. Modification
   *                for acessing the content is only performed if the current
   *                <code>SecurityLabelHandler</code> does 'agree' for it.
   * @exception IOException
   *                if an error occurs reading from the internal content
   *                inputstream.
   * @see #getInputStream
   */
  public InputStream getContentInputStream() throws SecurityLabelException,
      IOException {
    // The label check runs before either stream is handed out.
    InputStream is = null;

    // security label check
    checkSecurityLabels();

    // get datahandler if available
    if (dataHandler == null) {
      // get stream from signed data
      is = signedData.getInputStream();
    }
    else {
      // get stream from content
      if (message == null) {
        throw new NullPointerException("No content to read!");
      }

      // write content of our message to a PipedOutputStream in a separate
      // thread
      MessageWriterThread messageWriter = null;
      // The pipe writer runs on its own thread, so the caller has to read the returned stream on a
      // different thread.
      try {
        PipedOutputStream pos = new PipedOutputStream();
        is = new PipedInputStream(pos);
        messageWriter = new MessageWriterThread(message, pos);
        messageWriter.start();
      }
      finally {
        // check for eventual exception from content data output thread
        if (messageWriter != null) {
          // Only errors the writer thread has raised by the time it has just started are caught
          // here; later ones are not reported through this method.
          Throwable t = messageWriter.getException();

          if (t != null) {
            throw new IOException("Error reading content: " + t.toString());
          }
        }
      }
    }

    return is;
  }

  /**
   * Gets the content object of the data handler of the contained data.
   * 
   * @return The content object, null if not available.
   * @exception SecurityLabelException
   *                if an error occurs during security label check. Modification
   *                for acessing the content is only performed if the current
   *                <code>SecurityLabelHandler</code> does 'agree' for it.
   * @exception MessagingException
   *                if an error occurs reading from the internal object or
   *                stream.
   * @exception IOException
   *                if error occurs by reading from the internal InputStream
   *                (stream may not be initialized).
   */
  public Object getContent() throws SecurityLabelException, MessagingException,
      IOException {
    Object content = null;
    // The security labels are checked before the content object is created.
    DataHandler dh = resolveDataHandler(true);

    if (dh != null) {
      content = dh.getContent();
    }
    return content;
  }

  /**
   * Get the certificates encapsulated in the SignedData. If no certificates
   * are available yet and no data handler is set, the content is read from
   * the signed data first.
   * 
   * @return The certificates encapsulated in the SignedData.
   */
  public Certificate[] getCertificates() {
    Certificate[] certificates = null;
    if (signedData != null) {
      certificates = signedData.getCertificates();

      // Certificates in a multipart/signed message arrive with the signature, after the content;
      // reading the content first makes sure they have been decoded.
      if ((certificates.length == 0 && (dataHandler == null))) {
        // assure that signed data contains certificates
        try {
          resolveDataHandler(false);
        }
        catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
        certificates = signedData.getCertificates();
      }
    }

    if (certificates == null) {
      certificates = new Certificate[0];
    }
    return certificates;
  }

  /**
   * Get the certificate identified by the given certificate identifier.
   * <p>
   * If no data handler is set and no certificates are available yet, the
   * content is read from the signed data first.
   * 
   * @param certIdentifier
   *            The identifier of the certificate.
   * @return The corresponding certificate or null, if no such certificate could
   *         be found.
   */
  public X509Certificate getCertificate(CertificateIdentifier certIdentifier)
      throws CMSException {
    X509Certificate certificate = null;

    if (signedData != null) {
      // The content is read first for the same reason as in getCertificates. Without it, the
      // certificate lookup would search an empty set.
      if (dataHandler == null && signedData.getCertificates().length == 0) {
        // ensure that certificates are read
        try {
          resolveDataHandler(false);
        }
        catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
      }

      certificate = signedData.getCertificate(certIdentifier);
    }
    return certificate;

  }

  /**
   * Get the CRLs encapsulated in the SignedData. If no CRLs are available yet
   * and no data handler is set, the content is read from the signed data
   * first.
   * 
   * @return The CRLs encapsulated in the SignedData.
   */
  public X509CRL[] getCRLs() {
    X509CRL[] crls = null;
    if (signedData != null) {
      crls = signedData.getCRLs();

      if ((crls.length == 0) && (dataHandler == null)) {
        // assure that the signed data contains cRLs
        try {
          resolveDataHandler(false);
        }
        catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
        crls = signedData.getCRLs();
      }
    }

    if (crls == null) {
      crls = new X509CRL[0];
    }
    return crls;
  }

  /**
   * Remove all signers currently registered for this signed data object, so
   * that this signed data will be clear and can be used for another signing
   * process.
   */
  public void clearAllSigners() {
    // Failures are ignored, so clearing signers can never throw; in that case the signer list is
    // simply left as it was.
    try {
      signedData.setSignerInfos(new SignerInfo[0]);
    }
    catch (Exception ex) {}
  }

  /**
   * To check or not the input data if they are part of S/MIME. If true, a
   * <code>SMimeRuntimeException</code> occurs when multipart content (other
   * than multipart/signed) is set that is not an <code>SMimeMultipart</code>.
   * 
   * @param check
   *            new value.
   */
  public void checkForSMimeParts(boolean check) {
    this.checkForSMimeParts = check;
  }

  /**
   * perform check for security label
   * {@link SecurityLabelHandler#processESSSecurityLabel} to check for the
   * security label permisions.
   * 
   * @exception SecurityLabelException
   *                if an error occurs during security label check. Modification
   *                for acessing the content is only performed if the current
   *                <code>SecurityLabelHandler</code> does 'agree' for it.
   */
  private void checkSecurityLabels() throws SecurityLabelException {
    if (securityLabelHandler != null) {
      SignerInfo[] signerInfos = getSignerInfos();

      // With no signer infos there is no label to check, and access is allowed.
      if (signerInfos.length > 0) {
        ESSSecurityLabel esl = null;
        try {
          esl = ESSUtil.getESSSecurityLabel(signerInfos);
        }
        catch (CodingException cex) {
          throw new SecurityLabelException(
              "Error parsing ESSSecurityLabel attribute: " + cex.toString());
        }
        catch (ESSException eex) {
          // Every signer info has to carry the same ESSSecurityLabel. A mismatch is reported as a
          // label failure, not as a parse error.
          throw new SecurityLabelException(
              "Not all SignerInfos contain the same ESSSecurityLabel attribute as required.");
        }

        // The handler decides whether access is allowed and signals a refusal by throwing
        // SecurityLabelException.
        securityLabelHandler.processESSSecurityLabel(esl, signerInfos);
      }
    }
  }

  /**
   * Add a signer, using the provided signer certificate and the corresponding
   * private key.
   * 
   * @param signingKey
   *            The signer's private key to be used for signing.
   * @param signerCert
   *            The signer's certificate of the used signing key.
   * @param counterSignCert
   *            If not <code>null</code> it will be used to create a counter
   *            signature.
   * @param detachedSignature
   *            Indicate if we sign using detached signature or not.
   * @exception NoSuchAlgorithmException
   *                If the required algorithms could not be found in the used
   *                security providers.
   */
  public void addSigner(PrivateKey signingKey, X509Certificate signerCert,
      X509Certificate counterSignCert, boolean detachedSignature)
      throws NoSuchAlgorithmException {
    if (counterSignCert == null) {
      signedData.addSigner(signingKey, new IssuerAndSerialNumber(signerCert));
    }
    else {
      // counter sign our detached signature
      signedData.addSigner(signingKey, new IssuerAndSerialNumber(signerCert),
          new IssuerAndSerialNumber(counterSignCert), detachedSignature);
    }

    // set new mic algs (if set)
    updateMicAlg();
    dirty = true;
  }

  /**
   * Add a signer, using the provided signer certificate and the corresponding
   * private key, the digest and signature algorithm and the authenticated
   * attributes to be included in the signer infos.
   * 
   * @param signingKey
   *            The signer's private key to be used for signing.
   * @param signerCert
   *            The signer's certificate of the used signing key.
   * @param digestAlgorithm
   *            The digest algorithm to be used for signing (including digest
   *            calculation and authenticated/signed attributes digest) .
   * @param signatureAlgorithm
   *            The signature algorithm to be used for signing.
   * @param attributes
   *            The authenticated attributes to be included in the signer info.
   * @exception NoSuchAlgorithmException
   *                If the required algorithms could not be found in the used
   *                security providers.
   */
  public void addSigner(PrivateKey signingKey, X509Certificate signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      Attribute[] attributes) throws NoSuchAlgorithmException {
    signedData.addSigner(signingKey, new IssuerAndSerialNumber(signerCert),
        digestAlgorithm, signatureAlgorithm, attributes);

    // set new mic algs (if set)
    updateMicAlg();
    dirty = true;
  }

  /**
   * Add a signer, using the provided signer certificate and the corresponding
   * private key and specifying the signature and digest algorithm. If a
   * counter signature certificate is given, a counter signature is created as
   * well.
   * 
   * @param signingKey
   *            The signer's private key to be used for signing.
   * @param signerCert
   *            The signer's certificate of the used signing key.
   * @param digestAlgorithm
   *            The digest algorithm to be used for signing (including digest
   *            calculation and authenticated/signed attributes digest).
   * @param signatureAlgorithm
   *            The signature algorithm performed for producing the signature
   *            after digest.
   * @param counterSignCert
   *            If not <code>null</code> it will be used to create a counter
   *            signature.
   * @param detachedSignature
   *            Indicate if we sign using detached signature or not.
   * @exception NoSuchAlgorithmException
   *             If the required algorithms could not be found in the used
   *             security providers.
   */
  public void addSigner(PrivateKey signingKey, X509Certificate signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      X509Certificate counterSignCert, boolean detachedSignature)
      throws NoSuchAlgorithmException {
    if (counterSignCert == null) {
      signedData.addSigner(signingKey, new IssuerAndSerialNumber(signerCert),
          digestAlgorithm, signatureAlgorithm);
    }
    else {
      // counter sign our detached signature
      signedData.addSigner(signingKey, new IssuerAndSerialNumber(signerCert),
          digestAlgorithm, signatureAlgorithm,
          new IssuerAndSerialNumber(counterSignCert), detachedSignature);
    }

    // set new mic algs (if set)
    updateMicAlg();
    dirty = true;
  }

  /**
   * Add a signer, using the provided signer certificate and the corresponding
   * private key and specifying the signature and digest algorithm. The
   * given certificate identifier is passed on for creating a counter
   * signature.
   * 
   * @param signingKey
   *            The signer's private key to be used for signing.
   * @param signerCert
   *            The signer's certificate of the used signing key.
   * @param digestAlgorithm
   *            The digest algorithm to be used for signing (including digest
   *            calculation and authenticated/signed attributes digest).
   * @param signatureAlgorithm
   *            The signature algorithm performed for producing the signature
   *            after digest.
   * @param certIdentifier
   *            The identifier of the counter signer's certificate.
   * @param detachedSignature
   *            Indicate if we sign using detached signature or not.
   * @exception NoSuchAlgorithmException
   *             If the required algorithms could not be found in the used
   *             security providers.
   */
  public void addSigner(PrivateKey signingKey, X509Certificate signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      CertificateIdentifier certIdentifier, boolean detachedSignature)
      throws NoSuchAlgorithmException {
    signedData.addSigner(signingKey, new IssuerAndSerialNumber(signerCert),
        digestAlgorithm, signatureAlgorithm, certIdentifier, detachedSignature);
    // set new mic algs (if set)
    updateMicAlg();
    dirty = true;
  }

  /**
   * Add a signer, using the provided signer certificate and the corresponding
   * private key and specifying the signature and digest algorithm.
   * 
   * @param signingKey
   *            The signer's private key to be used for signing.
   * @param signerCert
   *            The signer's certificate of the used signing key.
   * @param digestAlgorithm
   *            The digest algorithm to be used for signing (including digest
   *            calculation and authenticated/signed attributes digest).
   * @param signatureAlgorithm
   *            The signature algorithm performed for producing the signature
   *            after digest.
   * @exception NoSuchAlgorithmException
   *                If the required algorithms could not be found in the used
   *                security providers.
   */
  public void addSigner(PrivateKey signingKey, X509Certificate signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm)
      throws NoSuchAlgorithmException {
    signedData.addSigner(signingKey, new IssuerAndSerialNumber(signerCert),
        digestAlgorithm, signatureAlgorithm);

    // set new mic algs (if set)
    updateMicAlg();
    dirty = true;
  }

  /**
   * Add a signer, using the provided signer certificate and the corresponding
   * private key.
   * 
   * @param signingKey
   *            The signer's private key to be used for signing.
   * @param signerCert
   *            The signer's certificate of the used signing key.
   * @exception NoSuchAlgorithmException
   *                If the required algorithms could not be found in the used
   *                security providers.
   */
  public void addSigner(PrivateKey signingKey, X509Certificate signerCert)
      throws NoSuchAlgorithmException {

    signedData.addSigner(signingKey, new IssuerAndSerialNumber(signerCert));

    // set new mic algs (if set)
    updateMicAlg();
    dirty = true;
  }

  /**
   * Add the provided SignerInfo object to the list of SignerInfos. This method
   * can e.g. be used for counter signing sub-signer using another (sub)
   * SignedData object.
   * 
   * @param signerInfo
   *            The signerInfo to be added to this data object.
   * @exception NoSuchAlgorithmException
   *                If an addtional signed attribute digest cannot be computed.
   */
  public void addSigner(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    signedData.addSignerInfo(signerInfo);

    // set new mic algs (if set)
    updateMicAlg();
    dirty = true;
  }

  /**
   * Does nothing for <code>SignedContent</code> objects. The content data is
   * set with one of the 'set' methods; the body parts are created internally.
   * 
   * @param bp
   *            ignored
   * @param index
   *            ignored
   * @exception MessagingException
   *                never thrown here
   */
  public void addBodyPart(BodyPart bp, int index) throws MessagingException {

  }

  /**
   * Does nothing for <code>SignedContent</code> objects. The content data is
   * set with one of the 'set' methods; the body parts are created internally.
   * 
   * @param bp
   *            ignored
   * @exception MessagingException
   *                never thrown here
   */
  public void addBodyPart(BodyPart bp) throws MessagingException {
  }

  /**
   * Constructor. For <code>create = true</code> an application/pkcs7-mime
   * object with the content encapsulated in the SignedData is created. For
   * <code>create = false</code> a multipart/signed object with a detached
   * signature is created. The S/MIME type "certs-only" always uses
   * application/pkcs7-mime.
   * 
   * @param create
   *            <code>true</code> for application/pkcs7-mime,
   *            <code>false</code> for multipart/signed.
   * @param smimeType
   *            Set the S/MIME type (smime-type parameter) for the content type
   *            of this object. This can be either "signed-data" or "certs-only".
   */
  public SignedContent(boolean create, String smimeType) {
    // multipart signed
    super("signed");
    // A new object has no source data yet, so writeTo always builds the output itself.
    this.creating = create;
    this.dirty = true;
    checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();

    // The type is trimmed before it is compared, so " certs-only " is treated as certs-only.
    if (smimeType != null) {
      this.smimeType = smimeType.trim();
      if (this.smimeType.length() > 0
          && this.smimeType.equals(SignedContent.CERTS_ONLY)) {
        // A certs-only type forces creating mode even when create is false, so signedData and
        // the content type below follow it.
        creating = true;
      }
    }

    if (creating) {
      // Mode 1 puts the content inside the SignedData; mode 2 below is used for the detached
      // signature of multipart/signed.
      signedData = new SMimeSigned(null, 1);
      ContentType ct = new ContentType(
          "application", SMimeParameters.PKCS7_MIME_SUBTYPE, null);
      ct.setParameter("name",
          "smime.p7m");

      if (this.smimeType != null && this.smimeType.length() > 0) {
        ct.setParameter("smime-type", this.smimeType);
        if (this.smimeType.equals(SignedContent.CERTS_ONLY)) {
          ct.setParameter("name",
              "smime.p7c");
        }
      }

      super.contentType = ct.toString();
    }
    else {
      signedData = new JMailSMimeSigned(null, 2);
      // set MIC algs: default is SHA-1
      try {
        ContentType ct = new ContentType(super.contentType);
        ct.setParameter("protocol", 
            SMimeParameters.PKCS7_SIGNATURE_TYPE);
        // sha1 is the default micalg; updateMicAlg replaces it when signers use other digests.
        ct.setParameter("micalg", "sha1");
        super.contentType = ct.toString();
      }
      catch (ParseException ex) {
        throw new InternalErrorException(ex);
      }
    }
  }

  /**
   * Constructor.
   * 
   * @param create
   *            <code>true</code> for application/pkcs7-mime,
   *            <code>false</code> for multipart/signed.
   * @param canonicalizer
   *            A canonicalizer object to be used for canonicalization of the
   *            content data.
   */
  public SignedContent(boolean create, Canonicalizer canonicalizer) {
    this(create, (String)null);
    this.canonicalizer = canonicalizer;
  }

  /**
   * Constructor.
   * 
   * @see #SignedContent(boolean, Canonicalizer)
   */
  public SignedContent(boolean create) {
    this(create, (String)null);
  }

  /**
   * Constructor, creating this <code>MimeMultipart</code> object using a
   * <code>DataSource</code> provided by tha calling method (e.g. from the
   * <code>javax.activation.UnknownDataHandler</code> or from a
   * <code>javax.mail.internet.MimeMultipart</code>.
   * 
   * @param dataSource
   *            DataSource to read data from
   * @param canonicalizer
   *            A canonicalizer object to be used for canonicalization of the
   *            content data. May be <code>null</code> indicating to use the
   *            default canonicalizer of <code>SMimeParameters</code>.
   * @exception IOException
   *                if an error occurs
   */
  public SignedContent(DataSource dataSource, Canonicalizer canonicalizer)
      throws IOException {
    this.canonicalizer = canonicalizer;
    checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();

    try {
      // The original source is kept so that writeTo can copy it unchanged while dirty is false.
      super.ds = dataSource;
      ContentType ct = new ContentType(dataSource.getContentType());
      // dirty is not set here, so an unchanged parsed object is written back exactly as it was
      // read.
      super.contentType = ct.toString();

      if (ct.match("multipart/signed")) {

        // parse parameters and find out the type of encoding
        creating = false;

        String bound = ct.getParameter("boundary");
        String mics = ct.getParameter("micalg");

        AlgorithmID[] mic_algs = SecurityProvider.getSecurityProvider()
            .getMicAlgs(mics);

        // The MIC algorithms tell the SignedData which digests to compute while the content
        // streams past. If none are known, the content cannot be checked.
        if (mic_algs == null || mic_algs.length == 0) {
          throw new IOException("Unknown MIC algorithm: " + mics);
        }

        lineInput = new BufferedLineInputStream(
            dataSource.getInputStream(), lineBufferSize);
        // Reads the input up to the first boundary, so the stream then starts at the first body
        // part.
        SMimeUtil.skipToBoundary(lineInput, bound);
        // initialize Canonicalizer object
        if (this.canonicalizer == null) {
          this.canonicalizer = SMimeParameters.getCanonicalizer();
        }
        // canonicalize the content and add this SignedContent as EOFListener
        // (notification for reading headers of the signature part).
        NotifyEOFInputStream canonicalizedNotifyIn = new NotifyEOFInputStream(
            this.canonicalizer.canonicalizeInputStream(lineInput, bound));
        canonicalizedNotifyIn.addEOFListener(this);

        signedData = new SMimeSigned(canonicalizedNotifyIn, mic_algs);
      }
      else if (ct.match("application/x-pkcs7-mime")
          || ct.match("application/pkcs7-mime")) {

        // A missing smime-type parameter is treated as signed-data.
        smimeType = ct.getParameter("smime-type");
        if (smimeType == null) {
          smimeType = SignedContent.SIGNED_DATA;
        }

        signedData = new SMimeSigned(dataSource.getInputStream());
      }
      else {
        // Only multipart/signed and the two pkcs7-mime types are accepted.
        throw new IOException("Unknown mime type: " + super.contentType);
      }

    }
    catch (MessagingException ex) {
      throw new IOException("Error reading message content: " + ex.toString());
    }
  }

  /**
   * Constructor, creating this <code>MimeMultipart</code> object using a
   * <code>DataSource</code> provided by tha calling method (e.g. from the
   * <code>javax.activation.UnknownDataHandler</code> or from a
   * <code>javax.mail.internet.MimeMultipart</code>.
   * 
   * @see #SignedContent(DataSource, Canonicalizer)
   */
  public SignedContent(DataSource dataSource) throws IOException {
    this(dataSource, null);
  }

  /**
   * Constructor, creating this <code>MimeMultipart</code> object from an
   * <code>InputStream</code> provided by tha calling method.
   * 
   * @param ins
   *            InputStream to read data from
   * @param canonicalizer
   *            A canonicalizer object to be used for canonicalization of the
   *            content data. May be <code>null</code> indicating to use the
   *            default canonicalizer of <code>SMimeParameters</code>.
   * @exception IOException
   *                if an error occurs
   */
  public SignedContent(InputStream ins, Canonicalizer canonicalizer)
      throws IOException {
    // The stream is parsed as a whole MIME part first, so its headers provide the content type
    // that selects the mode.
    this(new MimePartDataSource(SMimeUtil.readMimePart(ins)), canonicalizer);
  }

  /**
   * Constructor.
   * 
   * @see #SignedContent(InputStream, Canonicalizer)
   */
  public SignedContent(InputStream ins) throws IOException {
    this(ins, null);
  }

  /**
   * Constructor.
   * 
   * @param content
   *            The content data object to be wrapped in this
   *            <code>SignedContent</code> object.
   * @param create
   *            <code>true</code> for application/pkcs7-mime,
   *            <code>false</code> for multipart/signed.
   */
  public SignedContent(CryptoContent content, boolean create)
      throws MessagingException {
    // In multipart/signed mode no smime-type is set; in pkcs7-mime mode it is signed-data.
    this(create, create ? SignedContent.SIGNED_DATA : null);

    // Going through setContent(Object, String) keeps a Part's headers and records the content as a
    // CryptoContent when it is one.
    setContent(content, content.getContentType());
  }
}
