package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPssPrivateKey;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;
import java.util.Vector;

/**
 * One signer's entry in a CMS SignedData: identifier, digest and signature algorithms, optional
 * signed and unsigned attributes, and the signature value. When built for signing, the signature
 * is computed lazily on first encoding; when decoded, the fields hold the parsed values.
 */
public class SignerInfo implements ASN1Type
{
  /** Signed attributes. */
  private Attribute[] signedAttributes;

  /** Unsigned attributes. */
  private Attribute[] unsignedAttributes;

  /** Signature algorithm of the signature on the assigned SignedData object. */
  private AlgorithmID signatureAlgorithm;

  /** Security provider used to sign the data. */
  private SecurityProvider securityProvider;

  /** Private key used for signing */
  private PrivateKey privateKey;

  /** Digest algorithm of the digest on the assigned SignedData object. */
  private AlgorithmID digestAlgorithm;

  /** Information about the signer. */
  private CertificateIdentifier signerIdentifier;

  /** Version 3 SignerInfo contains subjectKeyIdentifier, otherwise
    * IssuerAndSerialNumber. */
  private int version;

  /**
   * Follows the global debug mode; enables the debug output in getRsaPssDigestAlgorithm.
   */
  private static boolean debug = DebugCMS.getDebugMode();

  /** raw signature value */
  private byte[] signatureValue;

  /** true if signature value was set manually */
  private boolean signatureValueSet;

  /**
   * Passed to <code>ASN.createSetOf</code> when the signed attributes are
   * encoded for signature verification.
   */
  private boolean signedAttributesFlag;

  /**
   * the message content
   */
  private MessageContent content;

  /**
   * Verifies the signature of this SignerInfo using the given
   * <code>publicKey</code>. If the signature is valid, true is returned.
   *
   * @param contentDigest The digest on the content
   * @param publicKey  The public key used for signature verifification.
   * @return True if the signature in this CMS SignerInfo is valid
   * and false otherweise.
   * @exception CMSSignatureException if the signature verification
   * detects a CMS conformance problem, for example, if the content
   * type signed attribute does not match the content
   * type of the enclosing signed data object. It also is thrown if the
   * calculated or enclosed message digest does not match the contents
   * digest.
   */
  public boolean verifySignature(byte[] contentDigest, PublicKey publicKey)
    throws CMSSignatureException
  {
    // A SignerInfo with no provider of its own falls back to the global provider, so verification
    // works on decoded objects where none was set.
    SecurityProvider secProv = securityProvider;
    if (secProv == null) {
      secProv = SecurityProvider.getSecurityProvider();
    }

    try {
      boolean result;
      // An empty signed-attribute array is treated like an absent one, so the signature is checked
      // directly against the content digest.
      if ((signedAttributes != null) && (signedAttributes.length > 0)) {
         // signedAttributes not null -> check contentType
         CMSContentType cmsContentType = null;
         // Only the first contentType attribute with a non-null value is used; later duplicates
         // are ignored.
         for (int i = 0; i < signedAttributes.length; i++) {
           if (signedAttributes[i].getType().equals(CMSContentType.oid)) {
             AttributeValue attrValue = signedAttributes[i].getAttributeValue();
             if (attrValue != null) {
               cmsContentType = (attrValue instanceof CMSContentType)
                                  ? (CMSContentType)attrValue
                                  : new CMSContentType(attrValue.toASN1Object());
               break;
             }
           }
         }
         if (cmsContentType != null) {
           // contentType is present - compare
           ObjectID encapsulatedContentType = ((SignedDataStream)content).getEncapsulatedContentType();
           if (!cmsContentType.get().equals(encapsulatedContentType)) {
             throw new InvalidContentTypeException();
           }
         }
          // missing contentType attribute is OK

         // signed Attributes present -> content digest must be contained in
         // the messageDigest attribute.
         byte[] md = getSignedDigest();
         // The digest is compared before any signature work, so a content mismatch is reported as
         // InvalidContentHashException rather than as a plain false.
         boolean digestOK = CryptoUtils.equalsBlock(contentDigest, md);
         if (!digestOK)
            throw new InvalidContentHashException();

         // encode signed attributes
         byte[] signedAttributesEnc = DerCoder.encode(
            ASN.createSetOf(signedAttributes, signedAttributesFlag));

         // verify signature -- first with the attribute encoding flag as set.
         result = secProv.verifySignatureFromSignedAttributes(signatureAlgorithm,
            digestAlgorithm, publicKey, signedAttributesEnc, signatureValue);
      // A decoded SignerInfo keeps signedAttributesFlag false, so a failed check gets one more try
      // with the standard SET OF encoding (flag true). After setSignatureValue the flag is true
      // and this retry is skipped.
      if (!result && !signedAttributesFlag) {
         // retry with the standard encoding of the signed attributes
         signedAttributesEnc = DerCoder.encode(
            ASN.createSetOf(signedAttributes, true));
         result = secProv.verifySignatureFromSignedAttributes(signatureAlgorithm,
            digestAlgorithm, publicKey, signedAttributesEnc, signatureValue);
      }
      }
      else {
         // no signed attributes present -> content digest must be signed
         result = secProv.verifySignatureFromHash(signatureAlgorithm,
            digestAlgorithm, publicKey, contentDigest, signatureValue);
      }
      // False means the signature math failed. Structural and digest mismatches throw instead of
      // returning false.
      return result;
    } catch (CodingException ex) {
      throw new CMSSignatureException(
        "Error encoding signed attributes: " + ex.toString(), ex, signerIdentifier);
    } catch (CMSSignatureException ex) {
      throw ex; // pass on
    } catch (Exception ex) {
      throw new CMSSignatureException(ex, signerIdentifier);
    }
  }

  /**
   * Verifies the signature of this SignerInfo using the given
   * <code>publicKey</code> and the digest of the assigned content.
   * If the signature is valid, true is returned.
   *
   * @param publicKey  The public key used for signature verifification.
   * @return True if the signature in this CMS SignerInfo is valid
   * and false otherweise.
   * @exception CMSSignatureException if the signature verification
   * detects a CMS conformance problem, for example, if the content
   * type signed attribute does not match the content
   * type of the enclosing signed data object. It also is thrown if the
   * calculated or enclosed message digest does not match the contents
   * digest.
   */
  public boolean verifySignature(PublicKey publicKey)
    throws CMSSignatureException
  {
    try {
      // Needs content to be set; a null content throws NullPointerException here, which this
      // method does not convert.
      byte[] contentDigest = content.getMessageDigest(digestAlgorithm);

      return verifySignature(contentDigest, publicKey);
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSSignatureException(
        "Digest algorithm not available: " + ex.getMessage(), ex, signerIdentifier);
    }
  }

  /**
   * Returns a description of this object.
   *
   * @param verbose Shall a verbose version including digest and packet data
   * be printed?
   */
  public String toString(boolean verbose)
  {
    StringBuffer s = new StringBuffer();
    s.append("Version: "+version+"\n");
    s.append("SignerID: {\n");
    // Assumes signerIdentifier is set; an object made with the no-arg constructor and not yet
    // decoded throws NullPointerException here.
    Utils.printIndented(signerIdentifier.toString(), true, s);
    s.append("\n}\n");
    s.append("DigestAlgorithm: "+digestAlgorithm+"\n");
    s.append("SignatureAlgorithm: "+signatureAlgorithm+"\n");
    s.append("SignatureValue: ");
    if (signatureValue != null) {
      // Only the first five bytes are shown, followed by an ellipsis, whatever the verbose flag.
      s.append(signatureValue.length + " Bytes [" +
        Util.toString(signatureValue, 0, 5)+"...]");
    }
    s.append("\n");
    if (signedAttributes != null) {
      s.append("Signed Attributes: {\n");
      for (int i = 0; i < signedAttributes.length; i++) {
        Utils.printIndented(signedAttributes[i].toString(), false, s);
        s.append("\n");
      }
      s.append("\n}");
    }
    if (unsignedAttributes != null) {
      s.append("Unsigned Attributes: {\n");
      for (int i = 0; i < unsignedAttributes.length; i++) {
        Utils.printIndented(unsignedAttributes[i].toString(), false, s);
        s.append("\n");
      }
      s.append("\n}");
    }
    return s.toString();
  }

  /**
   * Returns a description of this object.
   *
   * @return  A description of this object
   */
  public String toString()
  {
    return toString(false);
  }

  /**
   * Returns this SignerInfo as ASN1Object.
   */
  public ASN1Object toASN1Object() throws CodingException
  {
    ConstructedType signerInfo = new SEQUENCE();
    try {
      signerInfo.addComponent(new INTEGER(version));
      ASN1Object signerIdentifierObject =
        new SignerIdentifierCoder(signerIdentifier).toASN1Object();
      signerInfo.addComponent(signerIdentifierObject);
      signerInfo.addComponent(digestAlgorithm.toASN1Object());

      // make sure the signature has been computed
      calculateSignature();

      if (signedAttributes != null && signedAttributes.length > 0) {
        // Always encoded with the flag true, the same encoding calculateSignature signs over, so
        // the attributes written out match the signed bytes.
        ASN1Object signedAttrs = ASN.createSetOf(signedAttributes, true);
        signerInfo.addComponent(new CON_SPEC(0, signedAttrs, true));
      }

      // Never set to true, so the omitNullInSignatureAlgo branch below is not taken and the
      // signature algorithm is always written with its default parameter handling.
      boolean omitNullInSignatureAlgo = false;
      String algoName = signatureAlgorithm.getImplementationName();
      if (algoName != null) {
        String algo = algoName.toUpperCase(Locale.US);
        if (algo.indexOf("DSA") != -1 && algo.indexOf("ECDSA") == -1) {
          // DSA signature algorithms are encoded with their parameters as well
        }
      }

      if (omitNullInSignatureAlgo) {
        signatureAlgorithm.setParameter(null);
        signerInfo.addComponent(signatureAlgorithm.toASN1Object(false));
      }
      else {
        signerInfo.addComponent(signatureAlgorithm.toASN1Object());
      }

      signerInfo.addComponent(new OCTET_STRING(signatureValue));

      if (unsignedAttributes != null) {
        ASN1Object unsignedAttrs = ASN.createSetOf(unsignedAttributes);
        signerInfo.addComponent(new CON_SPEC(1, unsignedAttrs, true));
      }
    } catch (Exception ex) {
      // Every failure, including a CMSException from calculateSignature, is reported as
      // CodingException and keeps only the message text.
      throw new CodingException(ex.toString());
    }
    return signerInfo;
  }

  /**
   * Sets the unsignedAttributes.
   *
   * @param unsignedAttributes the unsigned attributes as Attribute[] or null
   * if no unsigned attrs should be added to the SignerInfo.
   */
  public void setUnsignedAttributes(Attribute[] unsignedAttributes)
  {
    this.unsignedAttributes = unsignedAttributes;
  }

  /**
   * Sets the signedAttributes.
   *
   * @param signedAttributes the signed attributes as Attribute[] or null
   * if no signed attrs should be added to the SignerInfo.
   */
  public void setSignedAttributes(Attribute[] signedAttributes)
  {
    this.signedAttributes = signedAttributes;

    // A value set by hand through setSignatureValue is kept, because the caller owns it. A
    // computed value is cleared so it is recomputed over the new attributes.
    if (!signatureValueSet) {
      // signed attributes change > signature value invalid
      signatureValue = null;
    }

  }

  /**
   * Sets the signature value.
   *
   * @param sigValue
   *        The signature value to set
   */
  public void setSignatureValue(byte[] sigValue)
  {
    this.signatureValue = sigValue;
    signatureValueSet = true;

    // verify only with the standard encoding of the signed attributes
    signedAttributesFlag = true;
  }

  /**
   * Sets a reference to the security provider that will be used for the signing.
   *
   * @param securityProvider The provider used to sign the data
   */
  public void setSecurityProvider(SecurityProvider securityProvider)
  {
    this.securityProvider = securityProvider;
  }

  /**
   * Set the signature value to the given array.
   * <p>
   * This method is equivalent to <code>setSignatureValue()</code>.
   * <p>
   * @param digest the signature value to set.
   */
  public void setEncryptedDigest(byte[] digest)
  {
    setSignatureValue(digest);
  }

  void setContent(MessageContent content)
  {
    this.content = content;
  }

  /**
   * Removes the given attribute from the unsigned attributes of this SignerInfo
   * @param attrType the object identifier of the attribute type
   */
  public void removeUnSignedAttribute(ObjectID attrType)
  {
    if (unsignedAttributes != null) {
      int found = 0;
      // Removes every attribute of that type, not just the first. Matched entries are nulled in
      // the current array in place before the compacted copy replaces it.
      for (int i = 0; i < unsignedAttributes.length; i++) {
        if (unsignedAttributes[i].getType().equals(attrType)) {
          unsignedAttributes[i] = null;
          found++;
        }
      }
      // create new array without removed attributes
      if (found > 0) {
         int us = 0;
         // Example: 5 attributes, 2 matching, gives a new array of length 3. If all of them match,
         // the result is an empty array, not null.
         Attribute[] newAttrArr = new Attribute[unsignedAttributes.length - found];
         for (int j = 0; j < unsignedAttributes.length; j++) {
           if (unsignedAttributes[j] != null) {
             newAttrArr[us++] = unsignedAttributes[j];
           }
         }
         unsignedAttributes = newAttrArr;
      }
    }
  }

  /**
   * Removes the given attribute from the signed attributes of this SignerInfo
   * @param attrType the object identifier of the attribute type
   */
  public void removeSignedAttribute(ObjectID attrType)
  {
    if (signedAttributes != null) {
      int found = 0;
      for (int i = 0; i < signedAttributes.length; i++) {
        if (signedAttributes[i].getType().equals(attrType)) {
          signedAttributes[i] = null;
          found++;
        }
      }
      // create new array without removed attributes
      if (found > 0) {
         int s = 0;
         Attribute[] newAttrArr = new Attribute[signedAttributes.length - found];
         for (int j = 0; j < signedAttributes.length; j++) {
           if (signedAttributes[j] != null) {
             newAttrArr[s++] = signedAttributes[j];
           }
         }
         signedAttributes = newAttrArr;
      }

      // Runs even when nothing matched, so a computed signature is dropped after any remove call.
      if (!signatureValueSet) {
         // signed attributes changed - signature reset
         signatureValue = null;
      }

    }
  }

  /**
   * Checks if the given certificate is the signer certificate that is
   * included in the "signedAttributes".
   *
   * @param cert the certificate to check
   * @return boolean true iff the given certificate is the signer certificate
   * @exception CMSException if the SigningCertificate attribute cannot be
   *      parsed or checked
   */
  public boolean isSignerCertificate(X509Certificate cert) throws CMSException
  {
    boolean isValid = false;

    // A certificate that does not match the signer identifier is rejected before any attribute is
    // looked at.
    if (signerIdentifier.identifiesCert(cert)) {
      if (signedAttributes == null) {
        // no signing certificate -> no check possible
        isValid = true;
      }
      else {
        SigningCertificate signingCert = getSigningCertificateAttribute();
        SigningCertificate signingCertV2 = getSigningCertificateV2Attribute();

        // With signed attributes present but neither SigningCertificate attribute present, an
        // identifier match is enough.
        if (signingCert == null && signingCertV2 == null) {
          // no signingCertificate(s) in signerInfo -> no check
          isValid = true;
        }
        else {
          try {
            boolean certOk = true;
            if (signingCert != null) {
              certOk = signingCert.isSignerCertificate(cert);
            }
            if (certOk) {
              boolean certV2Ok = true;
              if (signingCertV2 != null) {
                certV2Ok = signingCertV2.isSignerCertificate(cert);
              }

              // When both attributes are present, both must accept the certificate. If the v1
              // check fails, the v2 check is skipped and the result stays false.
              isValid = certOk && certV2Ok;
            }
          }
          catch (NoSuchAlgorithmException ex) {
            throw new CMSException(
              "Cannot check included SigningCertificate attribute: Algorithm not supported: " +
              ex.toString());
          }
        }
      }
    }

    return isValid;
  }

  private void reset()
  {
    // Version 1 goes with an IssuerAndSerialNumber identifier. The signing constructor raises it
    // to 3 for a subject key identifier.
    version = 1; // default version
    signedAttributes = null;
    unsignedAttributes = null;
    // false is the value decoded objects keep, so verification first tries the encoding passed to
    // createSetOf with this flag, then the standard one.
    signedAttributesFlag = false;
  }

  /**
   * Returns the version of this SignerInfo.
   *
   * @return the version of this SignerInfo.
   */
  public int getVersion()
  {
    return version;
  }

  /**
   * Returns the unsigned attributes in this SignerInfo with the given
   * attribute type.
   *
   * @param attributeType The attribute type
   * @return the array of requested unsigned attributes in this SignerInfo;
   * may be null
   */
  public Attribute[] getUnsignedAttributes(ObjectID attributeType)
  {
    if (unsignedAttributes == null) {
      return null;
    }

    Vector unsignedAttrsVec = new Vector();
    for (int i = 0; i < unsignedAttributes.length; i++) {
      if (unsignedAttributes[i].getType().equals(attributeType)) {
        unsignedAttrsVec.addElement(unsignedAttributes[i]);
      }
    }
    if (unsignedAttrsVec.isEmpty()) {
      return null;
    }
    Attribute[] unsignedAttrs = new Attribute[unsignedAttrsVec.size()];
    unsignedAttrsVec.copyInto(unsignedAttrs);
    return unsignedAttrs;
  }

  /**
   * Returns the unsigned attributes from this SignerInfo.
   *
   * @return an array of all attributes from the unsignedAttributes
   *         field. May return an empty array, but never null.
   */
  public Attribute[] getUnsignedAttributes()
  {
    // Returns the internal array itself, not a copy, so changes to its elements are visible in
    // this object.
    return (unsignedAttributes == null)
          ? new Attribute[0]
          : unsignedAttributes;
  }

  /**
   * Returns the unsigned attribute value of the unsigned attribute with
   * the given attribute type.
   * If the unsigned attribute is unknown to this implementation it
   * is returned as <code>iaik.asn1.structures.UnknownAttributeValue</code>
   * object.
   *
   * @param attributeType   The attribute type
   * @return the unsigned attribute value
   * @exception CMSException if the attribute
   * value cannot be decoded.
   */
  public AttributeValue getUnsignedAttributeValue(ObjectID attributeType)
    throws CMSException
  {
    AttributeValue result = null;

    Attribute attr = getUnsignedAttribute(attributeType);
    if (attr != null) {
      try {
        result = attr.getAttributeValue();
        if (result instanceof UnknownAttributeValue) {
          // decode it towards the attribute type
          result = AttributeHelper.decodeUnknown((UnknownAttributeValue)result);
        }
      }
      catch (CodingException ex) {
        throw new CMSException(
              "Cannot decode attribute " + attributeType.getName() + ": " + ex.getMessage());
      }
    }
    return result;
  }

  /**
   * Returns the unsigned attribute with the given attribute type.
   *
   * @param attributeType   The attribute type
   * @return the unsigned attribute
   */
  public Attribute getUnsignedAttribute(ObjectID attributeType)
  {
    if (unsignedAttributes == null) {
      return null;
    }
    for (int i = 0; i < unsignedAttributes.length; i++) {
      if (unsignedAttributes[i].getType().equals(attributeType)) {
        return unsignedAttributes[i];
      }
    }
    return null;
  }

  /**
   * Extracts the signing certificate V2 included in this signer info.
   *
   * @return the signing certificate V2 included in this signer info,
   * or null if no signing certificate V2 has been added
   *
   * @throws CMSException if the signing certificate has incorrect ASN.1
   */
  public iaik.smime.ess.SigningCertificateV2 getSigningCertificateV2Attribute()
    throws CMSException
  {
    SigningCertificateV2 result = null;

    // id_aa_signingCertificateV2
    Attribute signingCertV2Attr =
      getSignedAttribute(iaik.smime.ess.SigningCertificateV2.oid);

    if (signingCertV2Attr != null) {
      try {
        AttributeValue signingCertV2AttrValue =
          signingCertV2Attr.getAttributeValue();
        if (signingCertV2AttrValue != null) {
          result = (signingCertV2AttrValue instanceof SigningCertificateV2)
            ? (SigningCertificateV2)signingCertV2AttrValue
            : new SigningCertificateV2(signingCertV2AttrValue.toASN1Object());
          // The attribute shares this SignerInfo's provider, which may be null, for the hash check
          // on the certificate.
          result.setSecurityProvider(securityProvider);
        }
      } catch (CodingException ex) {
        throw new CMSException(
          "Error when parsing SigningCertificateV2 attribute: " + ex.getMessage());
      }
    }
    return result;
  }

  /**
   * Extracts the signing certificate included in this signer info.
   *
   * @return the signing certificate included in this signer info,
   * or null if no signing certificate has been added
   *
   * @exception CMSException if the signing certificate has incorrect ASN.1
   */
  public iaik.smime.ess.SigningCertificate getSigningCertificateAttribute()
    throws CMSException
  {
    SigningCertificate result = null;

    Attribute signingCertAttr = getSignedAttribute(ObjectID.signingCertificate);
    if (signingCertAttr != null) {
      try {
        AttributeValue signingCertAttrValue = signingCertAttr.getAttributeValue();
        if (signingCertAttrValue != null) {
          result = (signingCertAttrValue instanceof SigningCertificate)
            ? (SigningCertificate)signingCertAttrValue
            : new SigningCertificate(signingCertAttrValue.toASN1Object());
          result.setSecurityProvider(securityProvider);
        }
      } catch (CodingException ex) {
        throw new CMSException(
          "Error when parsing SigningCertificate attribute: " + ex.getMessage());
      }
    }
    return result;
  }


  /**
   * Get the value of signerIdentifier.
   * @return value of signerIdentifier.
   */
  public CertificateIdentifier getSignerIdentifier()
  {
    return this.signerIdentifier;
  }

  /**
   * Returns the message digest ("messageDigest") signed attribute value.
   *
   * @return the message digest signed attribute value
   * @exception CMSException if no signed attributes or no message digest
   *         is present in signed attributes
   * <p>Note: it is not checked, if the returned digest is the same as
   * the digest of the content. For this check the method <code>
   * verifySignature()</code> must be used. This is not done automatically.
   */

  public byte[] getSignedDigest() throws CMSException
  {
    // An empty (non-null) array goes through to the loop and gets the "not included" message
    // instead.
    if (signedAttributes == null) {
      throw new CMSException("No signed attributes included!");
    }

    for (int i = 0; i < signedAttributes.length; i++) {
      if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
        // Takes only the first value of the first messageDigest attribute and assumes it is an
        // OCTET STRING whose value is byte[]; anything else throws ClassCastException.
        ASN1Object messageDigestAttValue = signedAttributes[i].getValue()[0];
        return (byte[])messageDigestAttValue.getValue();
      }
    }

    throw new CMSException("Message digest not included in signed attributes!");
  }

  /**
   * Returns the signed attributes in this SignerInfo with the given
   * attribute type.
   *
   * @param attributeType The attribute type
   * @return the array of requested signed attributes in this SignerInfo; may be null
   */
  public Attribute[] getSignedAttributes(ObjectID attributeType)
  {
    if (signedAttributes == null) {
      return null;
    }

    Vector signedAttrsVec = new Vector();
    for (int i = 0; i < signedAttributes.length; i++) {
      if (signedAttributes[i].getType().equals(attributeType)) {
        signedAttrsVec.addElement(signedAttributes[i]);
      }
    }
    if (signedAttrsVec.isEmpty()) {
      return null;
    }
    Attribute[] signedAttrs = new Attribute[signedAttrsVec.size()];
    signedAttrsVec.copyInto(signedAttrs);
    return signedAttrs;
  }

  /**
   * Returns the signed attributes from this SignerInfo.
   *
   * @return an array of all attributes from the signedAttributes
   *         field. May return an empty array, but never null.
   */
  public Attribute[] getSignedAttributes()
  {
    // Returns the internal array itself, not a copy; changing its elements changes what is signed
    // and encoded.
    return (signedAttributes == null)
          ? new Attribute[0]
          : signedAttributes;
  }

  /**
   * Returns the signed attribute value of the signed attribute with
   * the given attribute type.
   * If the signed attribute is unknown to this implementation it
   * is returned as <code>iaik.asn1.structures.UnknownAttributeValue</code>
   * object.
   *
   * @param attributeType   The attribute type
   * @return the signed attribute value
   * @exception CMSException if the attribute
   * value cannot be decoded.
   */
  public AttributeValue getSignedAttributeValue(ObjectID attributeType)
    throws CMSException
  {
    AttributeValue result = null;

    Attribute attr = getSignedAttribute(attributeType);
    if (attr != null) {
      try {
        result = attr.getAttributeValue();
        if (result instanceof UnknownAttributeValue) {
          // decode it towards the attribute type
          result = AttributeHelper.decodeUnknown((UnknownAttributeValue)result);
        }
      }
      catch (CodingException ex) {
        throw new CMSException(
              "Cannot decode attribute " + attributeType.getName() + ": " + ex.getMessage());
      }
    }
    return result;
  }

  /**
   * Returns the signed attribute with the given attribute type.
   *
   * @param attributeType   The attribute type
   * @return the signed attribute
   */
  public Attribute getSignedAttribute(ObjectID attributeType)
  {
    if (signedAttributes == null) {
      return null;
    }
    for (int i = 0; i < signedAttributes.length; i++) {
      if (signedAttributes[i].getType().equals(attributeType)) {
        return signedAttributes[i];
      }
    }
    return null;
  }

  /**
   * Check if signatureValue is already set?
   * @return true if signatureValue was set manually else false
   */
  boolean isSignatureValueSet()
  {
    return signatureValueSet;
  }

  /**
   * Get the signatureValue.
   *
   * @return the signatureValue. Null if the signature has not yet
   * been calculated.
   */
  public byte[] getSignatureValue()
  {
     return signatureValue;
  }

  /**
   * Returns the signature algorithm of the signature on the assigned
   * SignedData object or null if no signature
   * algorithm has been set.
   *
   * @return The signature algorithm
   */
  public AlgorithmID getSignatureAlgorithm()
  {
    return signatureAlgorithm;
  }

  /**
   * Returns the security provider of this SignerInfo.
   *
   * @return the security provider; may be null.
   */
  public SecurityProvider getSecurityProvider()
  {
    return securityProvider;
  }

  /**
   * Returns the message digest algorithm of this SignerInfo.
   *
   * @return the message digest algorithm; may be null.
   */
  public AlgorithmID getDigestAlgorithm()
  {
    return digestAlgorithm;
  }

  /**
   * Computes and returns the (encoded) digest of the content
   * associated to this SignerInfo.
   *
   * @return the digest of the content associated to this SignerInfo.
   * @exception CMSException if the digest cannot be computed
   */
  public byte[] getDigest() throws CMSException
  {
    try {
      return content.getMessageDigest(digestAlgorithm);
    }
    catch (Exception ex) {
      // Any failure, including a null content, is reported as CMSException with only the message
      // kept.
      throw new CMSException("Cannot calculate the digest on the content: " + ex.getMessage());
    }
  }

  /**
   * Selects and returns the signature algorithm for the given private key
   * and the digest algorithm.
   *
   * @param privateKey the private key to use for the signature
   */
  private AlgorithmID getSignatureAlgorithmForKey(PrivateKey privateKey,
                                                  AlgorithmID digestAlgorithm)
  {
    AlgorithmID signatureAlgorithm = null;

    if (privateKey == null) {
      // Used when a digest algorithm is given without a key; RSA is the fallback signature
      // algorithm.
      signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
    }
    else {
      String privateKeyAlgo = privateKey.getAlgorithm();

      if (privateKeyAlgo.equalsIgnoreCase("RSA")) {
        // RSA encryption
        signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
      }
      else if (privateKeyAlgo.equalsIgnoreCase("RSASSA-PSS")) {
        // RSA-PSS
        signatureAlgorithm = (AlgorithmID)AlgorithmID.rsassaPss.clone();
      }
      else if (privateKeyAlgo.equalsIgnoreCase("DSA")) {
        // DSA
        if (digestAlgorithm.equals(AlgorithmID.sha1) || digestAlgorithm.equals(AlgorithmID.sha)) {
          signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
          signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA224.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
          signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA256.clone();
        }
      }
      else if (privateKeyAlgo.equalsIgnoreCase("ECDSA")) {
        // ECDSA
        if (digestAlgorithm.equals(AlgorithmID.sha1) || digestAlgorithm.equals(AlgorithmID.sha)) {
          signatureAlgorithm = (AlgorithmID)AlgorithmID.ecdsa_With_SHA1.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
          signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA224.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
          signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA256.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha384)) {
          signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA384.clone();
        }
        else if (digestAlgorithm.equals(AlgorithmID.sha512)) {
          signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA512.clone();
        }
      }
      else {
        // other algorithms
        signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
      }
    }

    return signatureAlgorithm;
  }


  /**
   * Init the algorithm ids corresponding to the specified private key.
   *
   * @param privateKey the private key used for signing
   */
  private void initAlgorithms(PrivateKey privateKey)
  {
    // A null key keeps the preset fields, which are null after reset, so the defaults at the end
    // give SHA-1 with rsaEncryption.
    if (privateKey != null) {
      SecurityProvider secProv = securityProvider;
      if (secProv == null) {
        secProv = SecurityProvider.getSecurityProvider();
      }

      String privateKeyAlgo = privateKey.getAlgorithm();

      if (privateKeyAlgo.equalsIgnoreCase("RSA")) {
        // RSA encryption
        signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
        digestAlgorithm = getRsaDigestAlgorithm(privateKey);
      }
      else if (privateKeyAlgo.equalsIgnoreCase("RSASSA-PSS")) {
        // RSA-PSS encryption
        signatureAlgorithm = (AlgorithmID)AlgorithmID.rsassaPss.clone();
        digestAlgorithm = getRsaPssDigestAlgorithm(privateKey);
      }
      else if (privateKeyAlgo.equalsIgnoreCase("DSA")) {
        // DSA
        int keyLen = Util.getKeyLength(privateKey);
        // Example: a 1024-bit DSA key gets SHA-1, a 2048-bit key gets SHA-256 if the provider can
        // create SHA256withDSA.
        if (keyLen <= 1024) {
          digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
          signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA.clone();
        }
        else {
          // key lengths > 1024 bits use sha256
          // -> but only if the SHA256withDSA is available!!!
          try {
            // This call only probes whether the algorithm is available; the returned object is
            // discarded.
            secProv.getSignature("SHA256withDSA", 0, null);
            digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
            signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA256.clone();
          }
          catch (Throwable ex) {
            // OK, SHA256withDSA algorithm is not available for computing the signature
            // -> only use sha1.
            digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
            signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA.clone();
          }
        }
      }
      else if (privateKeyAlgo.equalsIgnoreCase("SHA224WITHDSA")) {
        // DSA
        digestAlgorithm = (AlgorithmID)AlgorithmID.sha224.clone();
        signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA224.clone();
      }
      else if (privateKeyAlgo.equalsIgnoreCase("SHA256WITHDSA")) {
        // DSA
        digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
        signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA256.clone();
      }
      else if (privateKeyAlgo.equalsIgnoreCase("ECDSA")) {
        // ECDSA
        int keyLen = secProv.getKeyLength(privateKey);
        // Example: a P-256 key (256 bits) gets SHA-256, P-384 gets SHA-384, and a 521-bit key gets
        // SHA-512.
        if (keyLen < 224) {
          digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
          signatureAlgorithm = (AlgorithmID)AlgorithmID.ecdsa_With_SHA1.clone();
        }
        else if (keyLen < 256) {
          digestAlgorithm = (AlgorithmID)AlgorithmID.sha224.clone();
          signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA224.clone();
        }
        else if (keyLen < 384) {
          digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
          signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA256.clone();
        }
        else if (keyLen < 512) {
          digestAlgorithm = (AlgorithmID)AlgorithmID.sha384.clone();
          signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA384.clone();
        }
        else {
          digestAlgorithm = (AlgorithmID)AlgorithmID.sha512.clone();
          signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA512.clone();
        }
      }
    }

    // These fallbacks cover key algorithms that matched no branch above.
    if (digestAlgorithm == null) {
      digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
    }
    if (signatureAlgorithm == null) {
      signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
    }
  }

  private final static AlgorithmID getRsaPssDigestAlgorithm(PrivateKey privateKey) {
    AlgorithmID digestAlgorithm = null;
    try {
      RSAPrivateKey rsaKey = Util.getRSAPrivateKey(privateKey);
      // Only a PSS key carrying parameters supplies its own hash. Otherwise, or if parsing fails,
      // the RSA key-length rule is used.
      if (rsaKey instanceof RSAPssPrivateKey) {
        // RSA PSS
        AlgorithmParameterSpec algoParam = ((RSAPssPrivateKey)rsaKey).getParams();
        if (algoParam != null) {
          digestAlgorithm = ((RSAPssParameterSpec)algoParam).getHashAlgorithm();
        }
      }
    }
    catch (Exception ex) {
      if (debug) {
        System.err.println("Error parsing RSA-PSS key: " + ex.toString());
      }
    }

    if (digestAlgorithm == null) {
      // if no digest algorithm specified, use one that matches the RSA key length
      digestAlgorithm = getRsaDigestAlgorithm(privateKey);
    }

    return digestAlgorithm;
  }

  private final static AlgorithmID getRsaDigestAlgorithm(PrivateKey privateKey) {
    AlgorithmID digestAlgorithm;
    // RSA encryption
    int keyLen = Util.getKeyLength(privateKey);
    // Example: a 1024-bit key gets SHA-1, 2048 and 3072 get SHA-256, and 4096 gets SHA-512.
    if (keyLen <= 1248) {
      digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
    }
    else if (keyLen <= 3248) {
      digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
    }
    else {
      digestAlgorithm = (AlgorithmID)AlgorithmID.sha512.clone();
    }

    return digestAlgorithm;
  }


  /**
   * Selects and returns the digest algorithm for the given private key
   * and the signature algorithm.
   *
   * @param privateKey the private key that will be used for the signature
   * @param signatureAlgorithm the signature to use for the signature;
   *        may be null
   */
  private AlgorithmID selectDigestAlgorithm(PrivateKey privateKey,
                                            AlgorithmID signatureAlgorithm)
  {
    AlgorithmID digestAlgo = null;

    if (signatureAlgorithm == null) {
      // derive the digest algorithm from the key
      digestAlgo = getDigestAlgorithmForKey(privateKey);
    }
    else {
      // The provider returned here is not used; this method itself never needs one.
      if (securityProvider == null) {
        SecurityProvider.getSecurityProvider();
      }

      if (signatureAlgorithm.equals(AlgorithmID.rsaEncryption)) {
        // RSA encryption
        digestAlgo = getRsaDigestAlgorithm(privateKey);
      }
      else if (signatureAlgorithm.equals(AlgorithmID.rsassaPss)) {
        // RSA PSS encryption
        digestAlgo = getRsaPssDigestAlgorithm(privateKey);
      }
      else {
        String algoName = signatureAlgorithm.getName();
        if (algoName != null) {
          algoName = algoName.toUpperCase(Locale.US);

          // The order of checks matters. Longer names such as SHA256 are tested before the bare
          // "SHA" test, which would otherwise match every SHA-2 name.
          if (algoName.indexOf("SHA256") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.sha256.clone();
          }
          else if (algoName.indexOf("SHA512") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.sha512.clone();
          }
          else if (algoName.indexOf("SHA384") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.sha384.clone();
          }
          else if (algoName.indexOf("SHA224") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.sha224.clone();
          }
          else if (algoName.indexOf("SHA1") != -1 || algoName.indexOf("SHA") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.sha1.clone();
          }
          else if (algoName.indexOf("RIPEMD160") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.ripeMd160.clone();
          }
          else if (algoName.indexOf("RIPEMD128") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.ripeMd128.clone();
          }
          else if (algoName.indexOf("WHIRLPOOL") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.whirlpool.clone();
          }
          else if (algoName.indexOf("MD5") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.md5.clone();
          }
          else if (algoName.indexOf("MD2") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.md2.clone();
          }
          else if (algoName.indexOf("MD4") != -1) {
            digestAlgo = (AlgorithmID)AlgorithmID.md4.clone();
          }
        }
      }
    }
    // An unrecognized name or a null name defaults to SHA-1.
    if (digestAlgo == null) {
      digestAlgo = (AlgorithmID)AlgorithmID.sha1.clone();
    }
    return digestAlgo;
  }

  /**
   * Selects and returns the digest algorithm for the given private key.
   *
   * @param privateKey the private key to use for the signature
   */
  private AlgorithmID getDigestAlgorithmForKey(PrivateKey privateKey)
  {
    AlgorithmID digestAlgo = null;

    if (privateKey != null) {
      SecurityProvider secProv = securityProvider;
      if (secProv == null) {
        secProv = SecurityProvider.getSecurityProvider();
      }

      String privateKeyAlgo = privateKey.getAlgorithm();

      if (privateKeyAlgo.equalsIgnoreCase("RSA")) {
        // RSA encryption
        digestAlgo = getRsaDigestAlgorithm(privateKey);
      }
      else if (privateKeyAlgo.equalsIgnoreCase("RSASSA-PSS")) {
        // RSA-PSS
        digestAlgo = getRsaPssDigestAlgorithm(privateKey);
      }
      else if (privateKeyAlgo.equalsIgnoreCase("DSA")) {
        // DSA
        int keyLen = Util.getKeyLength(privateKey);
        if (keyLen <= 1024) {
          digestAlgo = (AlgorithmID)AlgorithmID.sha1.clone();
        }
        else {
          // key lengths > 1024 bits use sha256
          // -> but only if the SHA256withDSA is available!!!
          try {
            secProv.getSignature("SHA256withDSA", 0, null);
            digestAlgo = (AlgorithmID)AlgorithmID.sha256.clone();
          }
          catch (Throwable ex) {
            // OK, SHA256withDSA algorithm is not available for computing the signature
            // -> only use sha1.
            digestAlgo = (AlgorithmID)AlgorithmID.sha1.clone();
          }
        }
      }
      else if (privateKeyAlgo.equalsIgnoreCase("SHA224WITHDSA")) {
        // DSA
        digestAlgo = (AlgorithmID)AlgorithmID.sha224.clone();
      }
      else if (privateKeyAlgo.equalsIgnoreCase("SHA256WITHDSA")) {
        // DSA
        digestAlgo = (AlgorithmID)AlgorithmID.sha256.clone();
      }
      else if (privateKeyAlgo.equalsIgnoreCase("ECDSA")) {
        // ECDSA
        int keyLen = secProv.getKeyLength(privateKey);
        if (keyLen < 224) {
          digestAlgo = (AlgorithmID)AlgorithmID.sha1.clone();
        }
        else if (keyLen < 256) {
          digestAlgo = (AlgorithmID)AlgorithmID.sha224.clone();
        }
        else if (keyLen < 384) {
          digestAlgo = (AlgorithmID)AlgorithmID.sha256.clone();
        }
        else if (keyLen < 512) {
          digestAlgo = (AlgorithmID)AlgorithmID.sha384.clone();
        }
        else {
          digestAlgo = (AlgorithmID)AlgorithmID.sha512.clone();
        }
      }
    }
    if (digestAlgo == null) {
      digestAlgo = (AlgorithmID)AlgorithmID.sha1.clone();
    }
    return digestAlgo;
  }

  /**
   * Creates a new empty SignerInfo.
   */
  public SignerInfo()
  {
    reset();
    // Defaults so that an object filled in by setters still has both algorithms when it is
    // encoded.
    this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
    this.signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
  }

  /**
   * Parses the input argument and creates a new SignerInfo object.
   *
   * @param signerInfoObject The ASN.1 encoded SignerInfo object
   * @exception CodingException if the input argument is not
   * decodable or contains an erroneuous ASN.1 object or an
   * invalid DER encoding for CMS signed attributes.
   */
  public SignerInfo(ASN1Object signerInfoObject) throws CodingException
  {
    reset();
    // Fields that are not in the encoding keep their reset values, for example unsigned attributes
    // stay null.
    decode(signerInfoObject);
  }

  /**
   * Creates an (empty) <code>SignerInfo</code> object and sets the signing
   * certifcate, digest algorithm, and private key.
   *
   * @param signerIdentifier  The identifier to the certificate to use for
   * signing.
   *
   * @param digestAlgorithm The digest algorithm to use for digesting the
   * content
   *
   * @param privateKey The private key used for signing the data
   */
  public SignerInfo(CertificateIdentifier signerIdentifier,
    AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(signerIdentifier, digestAlgorithm, null, privateKey);
  }

  /**
   * Creates an (empty) <code>SignerInfo</code> object and sets the signing
   * certifcate, digest algorithm, signature algorithm, and private key.
   *
   * @param signerIdentifier  The identifier to the certificate to use for
   * signing.
   *
   * @param digestAlgorithm The digest algorithm to use for digesting the
   * content
   *
   * @param signatureAlgorithm The signature algorithm to use for signing the
   * data
   *
   * @param privateKey The private key used for signing the data
   */
  public SignerInfo(CertificateIdentifier signerIdentifier,
    AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
    if (signerIdentifier == null) {
      throw new IllegalArgumentException("Signer ID must not be null!");
    }
    reset();
    // choose version nbr
    switch(signerIdentifier.getKeyIdType()) {
      case 1: // subject key identifier
        version = 3;
        break;
      case 0: // issuer and serial number
        break;
      default:
        throw new IllegalArgumentException("Invalid signerIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }
    this.signerIdentifier = signerIdentifier;

    if (digestAlgorithm == null && signatureAlgorithm == null) {
       // no algs set -> determine them automatically.
      initAlgorithms(privateKey);
    }
    else if (digestAlgorithm == null) {
       // Only the signature algorithm is given, so the digest is derived from its name or from the
       // key.
       this.digestAlgorithm = selectDigestAlgorithm(privateKey, signatureAlgorithm);
       this.signatureAlgorithm = signatureAlgorithm;
    }
    else if (signatureAlgorithm == null) {
       this.digestAlgorithm = digestAlgorithm;
       // Can yield null for a DSA or ECDSA key with an unsupported digest; nothing here replaces
       // it.
       this.signatureAlgorithm = getSignatureAlgorithmForKey(privateKey, digestAlgorithm);
    }
    else {
       this.digestAlgorithm = digestAlgorithm;
       this.signatureAlgorithm = signatureAlgorithm;
    }

    this.privateKey = privateKey;
  }

  /**
   * Adds unsigned attributes to this SignerInfo.
   *
   * @param unsignedAttributes the array of unsigned attributes
   */
  public void addUnsignedAttributes(Attribute[] unsignedAttributes)
  {
    if (unsignedAttributes == null || unsignedAttributes.length == 0) {
      return;
    }
    // The caller's array is stored itself, not a copy, when the current one is empty.
    if (this.unsignedAttributes == null || this.unsignedAttributes.length == 0) {
      this.unsignedAttributes = unsignedAttributes;
    }
    else {
      Attribute[] newUnsignedAttrs
        = new Attribute[this.unsignedAttributes.length + unsignedAttributes.length];
      System.arraycopy(this.unsignedAttributes, 0, newUnsignedAttrs, 0,
                       this.unsignedAttributes.length);
      System.arraycopy(unsignedAttributes, 0, newUnsignedAttrs,
                       this.unsignedAttributes.length, unsignedAttributes.length);
      this.unsignedAttributes = newUnsignedAttrs;
    }
  }

  /**
   * Adds a single unsigned (optional) attribute to this SignerInfo object.
   *
   * @param attr the attribute to add
   */
  public void addUnSignedAttribute(Attribute attr)
  {
    if (attr == null) {
      return;
    }
    if (unsignedAttributes != null && unsignedAttributes.length != 0) {
      Attribute[] tempUnsignedAttrs = new Attribute[unsignedAttributes.length + 1];
      System.arraycopy(unsignedAttributes, 0, tempUnsignedAttrs, 0,
                       unsignedAttributes.length);
      tempUnsignedAttrs[unsignedAttributes.length] = attr;
      unsignedAttributes = tempUnsignedAttrs;
    }
    else {
      unsignedAttributes = new Attribute[] {attr};
    }

  }

  /**
   * Adds signed attributes to this SignerInfo
   * objects. If this SignerInfo also contains the message
   * digest signed attribute, the additional signed attributes
   * are used to compute the signature. The digest in the
   * additional attributes is left untouched, so the caller is
   * responsible for providing a valid message digest value.
   *
   * @param signedAttributes the array of signed attributes to add
   */
  public void addSignedAttributes(Attribute[] signedAttributes)
  {
    if (signedAttributes == null || signedAttributes.length == 0) {
      return;
    }

    // addSignedAttribute(s) method called
    // by user ==> invalidate current signature
    // to cause recalculation

    if ((this.signedAttributes == null) || (this.signedAttributes.length == 0)) {
      // Stores the caller's array itself; later changes by the caller alter what gets signed.
      this.signedAttributes = signedAttributes;
    }
    else {
      Attribute[] newSignedAttrs
        = new Attribute[this.signedAttributes.length + signedAttributes.length];
      System.arraycopy(this.signedAttributes, 0, newSignedAttrs, 0,
                       this.signedAttributes.length);
      System.arraycopy(signedAttributes, 0, newSignedAttrs,
                       this.signedAttributes.length, signedAttributes.length);
      this.signedAttributes = newSignedAttrs;
    }

    // A manually set signature value is kept even though the attributes it covered have changed.
    if (!signatureValueSet) {
      // signed attributes altered by caller > invalidate signature value.
      signatureValue = null;
    }
  }


  /**
   * Adds a single signed (optional) attribute to this
   * SignerInfo object.
   * If this SignerInfo also contains the message
   * digest signed attribute, the additional signed attributes
   * are used to compute the signature. The digest in the
   * additional attributes is left untouched, so the caller is
   * responsible for providing a valid message digest value.
   *
   * @param attr the attribute to add
   */
  public void addSignedAttribute(Attribute attr)
  {
    if (attr == null) {
      return;
    }

    // addSignedAttribute(s) method called
    // by user ==> invalidate current signature value
    // to cause recalculation

    if ((signedAttributes != null) && (signedAttributes.length != 0)) {
      Attribute[] tempSignedAttrs = new Attribute[signedAttributes.length + 1];
      System.arraycopy(signedAttributes, 0, tempSignedAttrs, 0,
                       signedAttributes.length);
      tempSignedAttrs[signedAttributes.length] = attr;
      signedAttributes = tempSignedAttrs;
    }
    else {
      signedAttributes = new Attribute[] {attr};
    }

    if (!signatureValueSet) {
      // signed attributes altered by caller > invalidate signature value.
      signatureValue = null;
    }
  }

  /**
   * Decodes the <code>signerInfo</code> and sets the appropriate fields.
   *
   * @param signerInfo        The ASN.1 encoded signerInfo.
   */
  public void decode(ASN1Object signerInfo) throws CodingException
  {
    try {
      // get version and certificate identifier
      int signerInfoPos = 0;
      // Components are read in order, and signerInfoPos tracks the position because the signed
      // attributes [0] are optional and shift later fields.
      version = ((BigInteger)signerInfo.getComponentAt(signerInfoPos++).getValue()).
                      intValue();
      this.signerIdentifier =
        new SignerIdentifierCoder(signerInfo.getComponentAt(signerInfoPos++)).getCertificateIdentifier();

      // get digest algorithm
      digestAlgorithm = new CMSAlgorithmID(signerInfo.getComponentAt(signerInfoPos++));

      // next optional signed attributes are present.
      ASN1Object signedAttrSCs = signerInfo.getComponentAt(signerInfoPos);
      // Only a context-specific tag is taken for signed attributes; anything else at this position
      // is read as the signature algorithm.
      if (signedAttrSCs.isA(ASN.CON_SPEC)) {
        ((CON_SPEC)signedAttrSCs).forceImplicitlyTagged(ASN.SET);
        signedAttributes =
          AttributeHelper.decodeAttributes((ASN1Object)signedAttrSCs.getValue());
        signerInfoPos++;
      }

      // next field is the signatureAlgorithm.
      signatureAlgorithm =
        new AlgorithmID(signerInfo.getComponentAt(signerInfoPos++));

      // get signature.
      signatureValue = (byte[])signerInfo.getComponentAt(signerInfoPos++).getValue();

      // The unsigned attributes are the only optional trailing field. Anything present after the
      // signature is cast to CON_SPEC, and a mismatch becomes a CodingException.
      if (signerInfoPos >= signerInfo.countComponents()) {
         return;
      }

      // if present: unsigned attributes
      ASN1Object unsignedAttr = signerInfo.getComponentAt(signerInfoPos);
      ((CON_SPEC)unsignedAttr).forceImplicitlyTagged(ASN.SET);

      unsignedAttributes =
        AttributeHelper.decodeAttributes((ASN1Object)unsignedAttr.getValue());

    } catch (Exception ex) {
      // Any parse failure, such as a wrong type cast or a missing component, is reported as
      // CodingException, with the cause kept only as text.
      throw new CodingException(ex.toString());
    }
  }

  void calculateSignature() throws CMSException
  {
    // if not already calculate signature is set
    // calculate the signature again.
    // a signature on the signed data MUST be set.

    if (signatureValue == null) {
      try {
        SecurityProvider secProv = securityProvider;
        if (secProv == null) {
          secProv = SecurityProvider.getSecurityProvider();
        }

        // Needs content and privateKey, which are only set on the signing path. A decoded object
        // always has a signatureValue and skips this branch.
        byte[] contentDigest = content.getMessageDigest(digestAlgorithm);
        // Inserts the content digest as the messageDigest attribute before encoding, so the
        // attributes that get signed carry the digest.
        signedAttributes = Utils.addMessageDigest(signedAttributes, contentDigest);

        if ((signedAttributes != null) && (signedAttributes.length > 0)) {
          // add signed attributes to the signature
          byte[] signedAttributesEnc =
            DerCoder.encode(ASN.createSetOf(signedAttributes, true));

          // sign encoded signedAttrs
          byte[] signedAttributesSignature =
            secProv.calculateSignatureFromSignedAttributes(
               signatureAlgorithm,
               digestAlgorithm,
               privateKey,
               signedAttributesEnc);

          // Assigned directly and not as set by hand, so later attribute changes still clear
          // it; verification uses the standard encoding of the signed attributes.
          signatureValue = signedAttributesSignature;
          signedAttributesFlag = true;
        }
        else {
          byte[] resultSignature =
            secProv.calculateSignatureFromHash(
               signatureAlgorithm,
               digestAlgorithm,
               privateKey,
               contentDigest);

          // Without signed attributes the value is assigned directly, so signatureValueSet stays
          // false and a later attribute change still clears it.
          signatureValue = resultSignature;
        }
      }
      catch (Exception ex) {
        throw new CMSException("Unable to calculate signature: " + ex.toString());
      }
    }
    else {
      // if present check for signed messageDigest
      if ((signedAttributes != null) && (signedAttributes.length > 0)) {
        boolean attrSet = false;
        for (int i = 0; i < signedAttributes.length; i++) {
          if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
            attrSet = true;
            break;
          }
        }

        // A signature already present together with signed attributes must come with a
        // messageDigest attribute; without one, encoding fails.
        if (!attrSet) {
          throw new CMSException(
            "Message digest not included in signed attributes!");
        }
      }
    }
  }

}
