package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidContentHashException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

public class CounterSignature extends AttributeValue {
    private SecurityProvider securityProvider;
    private PrivateKey privateKey;
    private SignerInfo signerInfo;
    private boolean signatureValueSet = false;

    // class to be registered
    static Class attributeClass;

    static {
        // Registering here maps the countersignature OID to this class, so decoding an Attribute
        // of that type builds a CounterSignature. This happens only once the class is loaded.
        Attribute.register(
	ObjectID.countersignature,
	attributeClass != null ? attributeClass : (attributeClass = loadClass("iaik.cms.attributes.CounterSignature")));
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // debug flag
    private static boolean debug;
    static {
        debug = DebugCMS.getDebugMode() && debug;
    }

    /**
     * The OID.
     */
    public static final ObjectID oid = ObjectID.countersignature;

    /**
     * Verifies the signature of the counter signature.
     *
     * @param verifyKey the verification key of the initiator (signer) of the
     * counter signature.
     * @param content the signature value of the signer info
     * the counter signature attribute is contained in.
     * @return true if the counter signature is valid and false otherwise.
     * @exception SignatureException if verifying fails.
     */
    public boolean verify(java.security.PublicKey verifyKey, byte[] content) throws SignatureException {
	
	// A null provider means the default SecurityProvider; the field itself is left unchanged.
	SecurityProvider securityProvider = this.securityProvider;
	if (securityProvider == null) {
	    securityProvider = SecurityProvider.getSecurityProvider();
	}
	try {
	    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
	    AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();
		
	    // The digest is computed over the given bytes, which are usually the countersigned
	    // signer's signature value, not the original content.
	    byte[] digest = computeContentDigest(content);

	    // if we have signed attributes, verify hash
	    Attribute[] signedAttributes = signerInfo.getSignedAttributes();
	    // With signed attributes, the signature covers their DER SET OF encoding; the digest must
	    // first match the messageDigest attribute, or an exception is thrown.
	    if (signedAttributes != null && signedAttributes.length > 0) {
		// if we have signed attributes, check message digest attribute value
		if (!CryptoUtils.equalsBlock(digest, signerInfo.getSignedDigest())) {
		    throw new InvalidContentHashException("Content hash does not match to MessageDigest attribute value!");
		}

		// The signatureValueSet flag is passed to createSetOf; it is true only when
		// setSignatureValue was called on this object.
		return securityProvider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, verifyKey, DerCoder.encode(ASN.createSetOf(signedAttributes, signatureValueSet)), signerInfo.getSignatureValue());
	    } 
	    // if we have no signed attributes, verify signature and content with DigestInfo
	    return securityProvider.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, verifyKey, digest, signerInfo.getSignatureValue());
	} catch (Exception ex) {
	    // Every failure, including a digest mismatch, is reported as SignatureException; a false
	    // return means only that the signature did not verify.
	    throw new SignatureException(ex.toString());
	}
    }

    /**
     * Verifies the signature of the counter signature.
     *
     * @param verifyKey the verification key of the initiator (signer) of the
     * counter signature.
     * @param signature the counter signature to be checked for.
     * @return true if the counter signature is valid and false otherwise.
     * @exception SignatureException if verifying fails.
     */
    public boolean verify(java.security.PublicKey verifyKey, iaik.cms.attributes.CounterSignature signature) throws SignatureException {
        // Checks this signature against the signature value of the other countersignature, as
        // needed for nested countersignatures.
        return verify(verifyKey, signature.getSignatureValue());
    }

    /**
     * Verifies the signature of the counter signature.
     *
     * @param verifyKey the verification key of the initiator (signer) of the
     * counter signature.
     * @param signerInfo the signer info the counter signature attribute
     * is contained in.
     * @return true, if the counter signature is valid and false otherwise.
     * @exception SignatureException if verifying fails.
     */
    public boolean verify(java.security.PublicKey verifyKey, iaik.cms.SignerInfo signerInfo) throws SignatureException {
        return verify(verifyKey, signerInfo.getSignatureValue());
    }

    public String toString(boolean writeAlgName) {
        return signerInfo.toString(writeAlgName);
    }

    public String toString() {
        return signerInfo.toString(false);
    }

    public iaik.asn1.ASN1Object toASN1Object() throws iaik.asn1.CodingException {
        return signerInfo.toASN1Object();
    }

    public void setUnsignedAttributes(iaik.asn1.structures.Attribute[] unsignedAttributes) {
        signerInfo.setUnsignedAttributes(unsignedAttributes);
    }

    public void setSignedAttributes(iaik.asn1.structures.Attribute[] signedAttributes) {
        signerInfo.setSignedAttributes(signedAttributes);
    }

    /**
     * Sets the signature value of this signer info.
     * @param signatureValue the signature value of this signer info.
     */
    public void setSignatureValue(byte[] signatureValue) {
        signerInfo.setSignatureValue(signatureValue);
	// Marks the value as set locally; signature values set directly on signerInfo do not change
	// this flag.
	signatureValueSet = true;
    }

    /**
     * Set the SecurityProvider.
     */
    public void setSecurityProvider(SecurityProvider securityProvider) {
        // The provider is handed to signerInfo only if it has none of its own, so a provider set
        // there earlier is kept.
        this.securityProvider = securityProvider;
        if (signerInfo != null) {
            if (signerInfo.getSecurityProvider() == null) {
                signerInfo.setSecurityProvider(this.securityProvider);
            }
        }
    }

    /**
     * Only adds the attribute when signed attributes exist and no messageDigest attribute is
     * present. An existing messageDigest attribute is never replaced, even if it holds a different
     * digest.
     */
    private void addMessageDigestAttribute(byte[] digestValue) throws CMSException {
	// if we have signed attributes, check if we have a message digest attribute
	Attribute[] signedAttributes = signerInfo.getSignedAttributes();
	if (signedAttributes != null && signedAttributes.length > 0) {
	    boolean found = false;
	    int attLength = signedAttributes.length;
	    for (int i = 0; i < attLength; i++) {
		if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
		    // message digest attribute found
		    found = true;
		    break;
		}
	    }
	    if (!found) {
		// message digest attribute not found
		// create message digest attribute
		try {
		    // The new attribute goes at the end; for example, 3 attributes become 4, with the
		    // digest at index 3.
		    Attribute[] tmp = (Attribute[]) Util.resizeArray(signedAttributes, attLength + 1);
		    tmp[attLength] = new Attribute(new CMSMessageDigest(digestValue));
		    signedAttributes = tmp;
		} catch (Exception ex) {
		    throw new CMSException("Unable to calculate MessageDigest attribute: " + ex.getMessage());
		}
		
		// set signed attributes
		signerInfo.setSignedAttributes(signedAttributes);
	    }
	}
    }

    /**
     * Remove an unsigned attribute.
     * @param attributeType the type (<code>ObjectID</code>) of the unsigned attributes to be removed.
     */
    public void removeUnsignedAttribute(ObjectID attributeType) {
        signerInfo.removeUnSignedAttribute(attributeType);
    }

    /**
     * Remove a signed attribute.
     * @param attributeType the type (<code>ObjectID</code>) of the signed attributes to be removed.
     */
    public void removeSignedAttribute(ObjectID attributeType) {
        signerInfo.removeSignedAttribute(attributeType);
    }

    /**
     * Checks whether the x509 certificate identifies the signer or not.
     *
     * @param signingCert the certificate to check.
     * @return true if the certificate identifies the signer otherwise false.
     * @exception iaik.cms.CMSException If an exception occurs.
     */
    public boolean isSignerCertificate(iaik.x509.X509Certificate signingCert) throws iaik.cms.CMSException {
        return signerInfo.isSignerCertificate(signingCert);
    }

    public int getVersion() {
        return signerInfo.getVersion();
    }

    /**
     * Get the unsigned attributes of a special type.
     *
     * @param attributeType the type (<code>ObjectID</code>) of the unsigned
     * attributes which should be returned.
     * @return an array of unsigned attributes with the specified type.
     */
    public iaik.asn1.structures.Attribute[] getUnsignedAttributes(ObjectID attributeType) {
        return signerInfo.getUnsignedAttributes(attributeType);
    }

    public iaik.asn1.structures.Attribute[] getUnsignedAttributes() {
        return signerInfo.getUnsignedAttributes();
    }

    /**
     * Get the value of the first unsigned attribute of a specified type.
     *
     * @param attributeType the type (<code>ObjectID</code>) of the unsigned attribute value which should be returned.
     * @return the value of the first unsigned attribute that is found with the given type.
     * @exception CMSException if the attribute could not be parsed successfully.
     */
    public iaik.asn1.structures.AttributeValue getUnsignedAttributeValue(ObjectID attributeType) throws iaik.cms.CMSException {
        return signerInfo.getUnsignedAttributeValue(attributeType);
    }

    /**
     * Returns the first unsigned attribute of the specified type.
     *
     * @param attributeType the type of the requested attribute.
     * @return the first unsigned attribute of the specified type or null if no such attribute was found.
     */
    public iaik.asn1.structures.Attribute getUnsignedAttribute(ObjectID attributeType) {
        return signerInfo.getUnsignedAttribute(attributeType);
    }

    public iaik.smime.ess.SigningCertificateV2 getSigningCertificateV2Attribute() throws iaik.cms.CMSException {
        return signerInfo.getSigningCertificateV2Attribute();
    }

    public iaik.smime.ess.SigningCertificate getSigningCertificateAttribute() throws iaik.cms.CMSException {
        return signerInfo.getSigningCertificateAttribute();
    }

    public iaik.cms.CertificateIdentifier getSignerIdentifier() {
        return signerInfo.getSignerIdentifier();
    }

    /**
     * Gets the signed digest.
     *
     * @return the message digest value of the signer info.
     * @exception CMSException if the digest value could not be get successfully.
     */
    public byte[] getSignedDigest() throws iaik.cms.CMSException {
        return signerInfo.getSignedDigest();
    }

    /**
     * Get the signed attributes of a special type.
     *
     * @param attributeType the type (<code>ObjectID</code>) of the signed
     * attributes which should be returned.
     * @return an array of signed attributes with the specified type.
     */
    public iaik.asn1.structures.Attribute[] getSignedAttributes(ObjectID attributeType) {
        return signerInfo.getSignedAttributes(attributeType);
    }

    /**
     * Get the signed attributes.
     *
     * @return an array of signed attributes.
     */
    public iaik.asn1.structures.Attribute[] getSignedAttributes() {
        return signerInfo.getSignedAttributes();
    }

    /**
     * Get the value of the first signed attribute of a specified type.
     *
     * @param attributeType the type (<code>ObjectID</code>) of the attribute value which should be returned.
     * @return the value of the first signed attribute that is found with the given type.
     * @exception iaik.cms.CMSException if the attribute could not be parsed successfully.
     */
    public iaik.asn1.structures.AttributeValue getSignedAttributeValue(ObjectID attributeType) throws iaik.cms.CMSException {
        return signerInfo.getSignedAttributeValue(attributeType);
    }

    /**
     * Returns the first signed attribute of the specified type.
     *
     * @param attributeType the type of the requested attribute.
     * @return the first signed attribute of the specified type or null if no such attribute was found.
     */
    public iaik.asn1.structures.Attribute getSignedAttribute(ObjectID attributeType) {
        return signerInfo.getSignedAttribute(attributeType);
    }

    public byte[] getSignatureValue() {
        return signerInfo.getSignatureValue();
    }

    public AlgorithmID getSignatureAlgorithm() {
        return signerInfo.getSignatureAlgorithm();
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    public AlgorithmID getDigestAlgorithm() {
        return signerInfo.getDigestAlgorithm();
    }

    /**
     * {@inheritDoc} 
     */
    public ObjectID getAttributeType() {
        return oid;
    }

    public void decode(iaik.asn1.ASN1Object object) throws iaik.asn1.CodingException {
        // Decoding replaces the whole signerInfo; the private key and provider fields are not
        // changed.
        signerInfo = new iaik.cms.SignerInfo(object);
    }

    /**
     * Computes the signature and completes the SignerInfo.
     * This method uses the private key specified in the constructor.
     * At first, the signature value is computed and then the signature value is set.
     * If a signature value is already present, nothing is done.
     * @param content the contents to be countersigned.
     * @exception SignatureException if the signature fails.
     * @see SignerInfo#setSignatureValue(byte[])
     */
    public void counterSign(byte[] content) throws SignatureException {
        SecurityProvider securityProvider = this.securityProvider;
        if (securityProvider == null) {
            securityProvider = SecurityProvider.getSecurityProvider();
        }
        try {
	    // check if we already have a signature value
	    // nothing to do then
	    if (signerInfo.getSignatureValue() != null) {
		return;
	    }
	    
	    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
	    AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();
	    byte[] digest = computeContentDigest(content);
	    
	    // check if there are signed attributes
	    // if so, we have to add the message digest
	    addMessageDigestAttribute(digest);
	    
	    // signed attributes not present
	    Attribute[] signedAttributes = signerInfo.getSignedAttributes();
	    if (signedAttributes == null || signedAttributes.length == 0) {
		// we have no signed attributes 
		// create signature from hash
		signerInfo.setSignatureValue(
		securityProvider.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, 
					      privateKey, digest));
		return;
	    }
	    // create signature from attributes
	    byte[] encodedSignedAttributes = DerCoder.encode(ASN.createSetOf(signedAttributes, true));
	    setSignatureValue(securityProvider.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, 
						privateKey, encodedSignedAttributes));
        } catch (Exception ex) {
            throw new SignatureException("Unable to calculate signature: " + ex.toString());
        }
    }

    /**
     * Computes the counter signature over the signature value of the given
     * counter signature and completes the SignerInfo.
     *
     * @param countersignature the counter signature to be countersigned.
     * @throws SignatureException if the signature fails.
     * @see #counterSign(byte[] content)
     */
    public void counterSign(iaik.cms.attributes.CounterSignature countersignature) throws SignatureException {
        counterSign(countersignature.getSignatureValue());
    }

    /**
     * Computes the counter signature over the signature value of the given
     * signer info and completes the SignerInfo.
     *
     * @param signerInfo the signer info whose signature is to be countersigned.
     * @throws SignatureException if the signature fails.
     * @see #counterSign(byte[] content)
     */
    public void counterSign(iaik.cms.SignerInfo signerInfo) throws SignatureException {
        // A countersignature signs the signature value of the signer info, not the signed content.
        counterSign(signerInfo.getSignatureValue());
    }
	
    private byte[] computeContentDigest(byte[] content) throws NoSuchAlgorithmException {
        SecurityProvider securityProvider = this.securityProvider;
        if (securityProvider == null) {
            securityProvider = SecurityProvider.getSecurityProvider();
        }
        // The digest algorithm always comes from signerInfo, so it must be set, either at
        // construction or by decode.
        return securityProvider.getHash(signerInfo.getDigestAlgorithm(), content);
    }
    
    /**
     * Add some unsigned attribute values to this SignerInfo.
     *
     * @see iaik.asn1.structures.Attribute
     * @see iaik.asn1.structures.AttributeValue
     * @param unsignedAttributes the unsigned attributes to be added.
     */
    public void addUnsignedAttributes(iaik.asn1.structures.Attribute[] unsignedAttributes) {
        signerInfo.addUnsignedAttributes(unsignedAttributes);
    }

    /**
     * Add an unsigned attribute value to this SignerInfo.
     *
     * @see iaik.asn1.structures.Attribute
     * @see iaik.asn1.structures.AttributeValue
     * @param unsignedAttribute the unsigned attribute to be added.
     */
    public void addUnsignedAttribute(iaik.asn1.structures.Attribute unsignedAttribute) {
        signerInfo.addUnSignedAttribute(unsignedAttribute);
    }

    /**
     * Add some signed attribute values to this SignerInfo.
     *
     * @see iaik.asn1.structures.Attribute
     * @param signedAttributes the signed attributes to be added.
     */
    public void addSignedAttributes(iaik.asn1.structures.Attribute[] signedAttributes) {
        signerInfo.addSignedAttributes(signedAttributes);
    }

    /**
     * Add a signed attribute value to this SignerInfo.
     *
     * @see iaik.asn1.structures.Attribute
     * @param signedAttribute the signed attribute to be added.
     */
    public void addSignedAttribute(iaik.asn1.structures.Attribute signedAttribute) {
        signerInfo.addSignedAttribute(signedAttribute);
    }

    /**
     * Create a counter signature.
     * @param certIdentifier  the certificate and certificate info
     *        that identifies the signing entity.
     * @param digestAlgorithm the digest algorithm to be used for the digest
     *        that is used within the signature calculation.
     * @param privateKey the private key to be used to create the counter signature. 
     * @see iaik.cms.CertificateIdentifier
     * @see AlgorithmID
     */
    public CounterSignature(CertificateIdentifier certIdentifier,
                   AlgorithmID digestAlgorithm, java.security.PrivateKey privateKey) {
	this();
        // The null argument leaves the signature value unset until counterSign computes it.
        this.signerInfo = new SignerInfo(certIdentifier, digestAlgorithm, 
					 null);
	this.privateKey = privateKey;
    }

    /**
     * Create a counter signature.
     * @param certIdentifier  the certificate and certificate info
     *        that identifies the signing entity.
     * @param digestAlgorithm the digest algorithm to be used for the digest
     *        that is used within the signature calculation.
     * @param signatureAlgorithm the algorithm to be used to create the
     *        digital signature.
     * @param privateKey the private key to be used to create the counter signature. 
     * @see iaik.cms.CertificateIdentifier
     * @see AlgorithmID
     */
    public CounterSignature(CertificateIdentifier certIdentifier,
                   AlgorithmID digestAlgorithm,
                   AlgorithmID signatureAlgorithm, java.security.PrivateKey privateKey) {
	this();
        this.signerInfo = new SignerInfo(certIdentifier, digestAlgorithm, 
					 signatureAlgorithm, null);
	this.privateKey = privateKey;
    }
    /**
     * Constructs the counter signature of a SignerInfo.
     * @param asn ASN.1 representation of a counter signature
     * @exception iaik.asn1.CodingException if not encoded correctly
     */
    public CounterSignature(iaik.asn1.ASN1Object asn) throws iaik.asn1.CodingException {
	this();
        decode(asn);
    }
	
    public CounterSignature() {
       
    }
}
