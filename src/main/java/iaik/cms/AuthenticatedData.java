package iaik.cms;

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
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;

public class AuthenticatedData
  extends AuthenticatedDataStream
  implements Content
{

    private byte[]  content;


    /**
     * Return whether the calculated Mac matches the signed Mac value.
     *
     * @return boolean verification success.
     * @exception CMSMacException
     *              if verification fails.
     */
    public boolean verifyMac() throws CMSMacException {

        SecurityProvider sp = (securityProvider != null) ? securityProvider : SecurityProvider.getSecurityProvider();

        if (macAlgorithm == null) {
            throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");
        }
        if (macKey == null) {
            throw new NullPointerException("Cannot verify Mac. Mac key is null!");
        }

        if (content == null) {
            throw new NullPointerException("Cannot verify Mac from null content!");
        }

        try {
            // Parameters registered with the provider for the MAC algorithm replace
            // macParameterSpec when available; if lookup fails the existing macParameterSpec
            // (possibly null) is used as is.
            macParameterSpec = sp.getAlgorithmParameterSpec(macAlgorithm);
        } catch (Exception ex) {
            // keep the current parameters
        }
        try {
            if(authenticatedAttributes.size() > 0) {
                Attribute contentTypeAttribute = authenticatedAttributes.getAttribute(CMSContentType.oid);
                if(contentTypeAttribute != null) {
                    AttributeValue attrValue = contentTypeAttribute.getAttributeValue();
                    if(attrValue != null) {
                        CMSContentType ct = (attrValue instanceof CMSContentType) ? (CMSContentType)attrValue : new CMSContentType(attrValue.toASN1Object());
                        // A contentType attribute that names another type than the encapsulated
                        // one is rejected before any MAC work, so a MAC over attributes for one
                        // content type cannot vouch for another.
                        if(!ct.get().equals(encapsulatedContentType)){
                            throw new InvalidContentTypeException();
                        }
                    }
                }

                if(digestAlgorithm == null){
                    throw new NullPointerException("Cannot verify Mac. Digest algorithm not allowed to be null when auth attributes are present!");
                }

                // With authenticated attributes the MAC covers the attributes, not the content, so
                // the content is bound only through this digest check against the messageDigest
                // attribute; skipping it would accept any content.
                byte[] hash = sp.getHash(digestAlgorithm, content);

                if(!CryptoUtils.equalsBlock(hash, getAuthenticatedDigest())){
                    throw new InvalidContentHashException();
                }
                // The attribute SET is re-encoded here; when parsed (decoded set by decode) the
                // received order is kept rather than DER-sorted, since the MAC was computed over the
                // sender's exact encoding.
                byte[] encodedAuthAttributes = DerCoder.encode(authenticatedAttributes.toAsn1SET(!decoded));
                return CryptoUtils.equalsBlock(mac, sp.calculateMac(macAlgorithm, macKey,
                    macParameterSpec, encodedAuthAttributes));
            }
            else {
                // without authenticated attributes the MAC is calculated over the content
                return CryptoUtils.equalsBlock(mac, sp.calculateMac(macAlgorithm, macKey, macParameterSpec, content));
            }
        } catch (CodingException ex) {
            throw new CMSMacException("Error encoding authenticated attributes: " + ex.toString());
        } catch (Exception ex) {
            throw new CMSMacException(ex.toString());
        }
    }



    protected ASN1Object toASN1Object(int encoding)
    throws CMSException {

        SecurityProvider sp = (securityProvider != null) ? securityProvider : SecurityProvider.getSecurityProvider();

        // A zero or negative encoding falls back to blockSize, which the protected constructor sets
        // to -1; a positive value enables constructed (block) encoding of the sequence and content.
        if (encoding <= 0) {
            encoding = blockSize;
        }

        if (encapsulatedContentType == null) {
            throw new NullPointerException("Encapsulated content type not set.");
        }
        // Encoding needs at least one recipient, since the MAC key is delivered only through the
        // RecipientInfos.
        if ((recipientInfos == null) || (recipientInfos.size() == 0)) {
            throw new NullPointerException("No recipients specified.");
        }

        if (macAlgorithm == null) {
            throw new NullPointerException("No Mac algorithm specified.");
        }
        if (macKey != null) {
            // keyNeedsEncryption marks a freshly generated key that still has to be wrapped for each
            // recipient; it is cleared afterwards so repeated encodings do not encrypt the key again.
            if (keyNeedsEncryption) {
                //encrypt the mac key for all recipients
                Enumeration en = recipientInfos.elements();
                while (en.hasMoreElements()) {
                    ((RecipientInfo) en.nextElement()).encryptKey(macKey);
                }
                keyNeedsEncryption = false;
            }
        }

        SEQUENCE authData = new SEQUENCE(encoding > 0);
        authData.addComponent(new INTEGER(version));
        if (originatorInfo != null && !originatorInfo.isEmpty()) {
            authData.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
        }
        authData.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));//RecipientInfos(SET OF)
        // With no parameters the MAC AlgorithmIdentifier is encoded without a NULL parameters
        // field.
        if (macAlgorithm.getParameter() == null) {
            macAlgorithm.encodeAbsentParametersAsNull(false);
        }
        authData.addComponent(macAlgorithm.toASN1Object());//MACAlgorithmIdentifier
        if (digestAlgorithm != null) {
            authData.addComponent(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true));
        }

        // Only implicit mode with content present embeds the content; otherwise the
        // EncapsulatedContentInfo carries just the type, and the content must reach the receiver
        // separately.
        if (mode == CMSConstants.IMPLICIT && content != null) {
            encapsulatedContentInfo = new EncapsulatedContentInfo(content, encapsulatedContentType);
            ((EncapsulatedContentInfo) encapsulatedContentInfo).setBlockSize(encoding);
        } else {
            encapsulatedContentInfo = new EncapsulatedContentInfo(encapsulatedContentType);
        }

        authData.addComponent(encapsulatedContentInfo.toASN1Object());//EncapsulatedContentInfo

        SET encodedAuthenticatedAttributes = null;

        if(authenticatedAttributes.size() > 0){
            if(digestAlgorithm == null){
                throw new NullPointerException("Digest algorithm not allowed to be null when auth attributes are present!");
            }
            // A messageDigest attribute is added only if absent, so a caller-supplied digest is
            // kept untouched; this also makes a second encoding reuse the attribute added by the
            // first.
            if(authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
                try {
                    // The digest is taken over the raw content bytes even in explicit mode, so
                    // content must be set before encoding whenever authenticated attributes exist.
                    byte[] contentDigest = sp.getHash(digestAlgorithm, content);
                    Attribute ma = new Attribute(new CMSMessageDigest(contentDigest));
                    authenticatedAttributes.addAttribute(ma);
                } catch (NoSuchAlgorithmException ex) {
                    throw new CMSException("Cannot calculate MessageDigest attribute! Algorithm " + digestAlgorithm.getAlgorithm().getName() + " not supported!");
                } catch (CodingException ex) {
                    throw new CMSException("Cannot create MessageDigest attribute: " + ex.getMessage());
                } 
            }
            try {
                // Passing true yields the DER-sorted SET; the same SET object is both placed in
                // the structure and MAC'ed below, so the sent bytes and the authenticated bytes
                // always agree.
                encodedAuthenticatedAttributes = authenticatedAttributes.toAsn1SET(true);
            }
            catch (CodingException ex) {
                throw new CMSException("Cannot create ASN.1 set of authenticated attributes: " + ex.getMessage());
            }

            authData.addComponent(new CON_SPEC(2, encodedAuthenticatedAttributes, true)); //authattrs
        }

        //mac
        if (mac == null) {
            try {
                byte[] toBeAuthenticated = null;
                if(encodedAuthenticatedAttributes != null){
                    toBeAuthenticated = DerCoder.encode(encodedAuthenticatedAttributes);
                }
                else {
                    toBeAuthenticated = content;
                }
                mac = sp.calculateMac(macAlgorithm,
                    macKey, macParameterSpec, toBeAuthenticated);
            } catch (Exception e) {
                throw new CMSException("Mac calculation error: " + e.toString());
            }
        }
        authData.addComponent(new OCTET_STRING(mac));//mac

        if (unauthenticatedAttributes.size() > 0) {
            try {
                authData.addComponent(new CON_SPEC(3, unauthenticatedAttributes.toAsn1SET(), true));
            }
            catch (CodingException ex) {
                throw new CMSException("Cannot create ASN.1 set of unauthenticated attributes: " + ex.getMessage());
            }
        }

        return authData;
    }



    /**
     * Sets the secret key used for the MAC.
     */
    public void setupMac(SecretKey key) {
        macKey = key;
    }



    public void setInputStream(InputStream is) {
        if (is != null) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The whole stream is buffered in memory; a null stream leaves the current content
                // unchanged.
                Utils.copyStream(is, os, null);
                content = os.toByteArray();
            } catch (Exception ex) {
                throw new CMSRuntimeException("Error reading from stream!", ex);
            }
        }
    }


    /**
     * Sets the content to use for authentication.
     * @param content the content to use for authentication
     */
    public void setContent(byte[] content) {
        this.content = content;
    }




    public InputStream getInputStream() {
        if (content == null) {
            return null;
        } else {
            return new ByteArrayInputStream(content);
        }
    }




    public byte[] getEncoded()
    throws CMSException {

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DerCoder.encodeTo(toASN1Object(), os);
            return os.toByteArray();
        } catch (IOException ex) {
            throw new CMSException(ex.getMessage());
        }

    }


    public byte[] getContent() {
        return content;
    }



    /**
     * Parses this AuthenticatedData object from the specified input stream.
     *
     * @param authDataStream
     *         Contains the BER/DER encoded AuthenticatedData.
     */
    public void decode(InputStream authDataStream) throws CMSParsingException, IOException {
        // Marks this object as parsed; verifyMac then re-encodes authenticated attributes in their
        // received order.
        decoded = true;

        DerInputStream authData = (authDataStream instanceof DerInputStream) ? (DerInputStream) authDataStream : 
                                                                               new DerInputStream(authDataStream);

        DerInputStream authenticatedData = authData.readSequence();

        // 6: OBJECT IDENTIFIER tag of an enclosing ContentInfo
        if (authenticatedData.nextTag() == ASN.OBJECT_ID) {
            ObjectID contentType = authenticatedData.readObjectID();
            if (!contentType.equals(ObjectID.cms_authData)) {
                throw new CMSParsingException("Content type not AutheticatedData!");
            }
            derInput = authenticatedData.readContextSpecific().readSequence();
        }
        else {
            derInput = authenticatedData;
        }

        //CMSVersion ::= INTEGER
        version = derInput.readInteger().intValue();
        //optional OriginatorInfo [0]
        if (derInput.nextIsContextSpecific()) {
            int tag = derInput.readContextSpecific(16);
            if (tag == 0) {
                originatorInfo = new OriginatorInfo(derInput);
            } else {
                throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag
                    + "(Expected 0)");

            }
        }
        //RecipientInfos  (SET OF)
        RecipientInfo[] recipientInfos = RecipientInfo.parseRecipientInfos(derInput, securityProvider);
        this.recipientInfos = Util.getVector(recipientInfos);

        // For key-agree recipients the originator public key is looked up from the certificates in
        // OriginatorInfo; key id type 4 is excluded from this lookup, and any failure just leaves
        // the recipient without that key.
        if (originatorInfo != null  &&  !originatorInfo.isEmpty()) {
            for (int i = 0; i < recipientInfos.length; i++) {
                if (recipientInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
                    KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo) recipientInfos[i];
                    KeyIdentifier originator = kari.getOriginator();
                    if ((originator != null) && (originator.getKeyIdType() != 4)) {
                        try {
                            X509Certificate cert = originatorInfo.getCertificate((CertificateIdentifier)originator);
                            if (cert != null) {
                                kari.a(cert.getPublicKey(), null);
                            }
                        }
                        catch (Exception ex) {
                            // ignored
                        }
                    }
                }
            }
        }

        //MACAlgorithmIdentifier ::= AlgorithmIdentifier
        macAlgorithm = new AlgorithmID(derInput);
        //DigestAlgorithmIdentifier ::= AlgorithmIdentifier
        if (derInput.nextIsContextSpecific()) {
            int tag = derInput.readContextSpecific(16);
            if (tag == 1) {
                digestAlgorithm = new AlgorithmID(derInput);
            } else {
                throw new CMSParsingException("Invalid digestAlgorithm tag: " + tag
                    + "(Expected 1)");
            }
        }
        //EncapsulatedContentInfo
        encapsulatedContentInfo = new EncapsulatedContentInfo(derInput);
        encapsulatedContentType = encapsulatedContentInfo.getContentType();

        // Without embedded content the object switches to explicit mode; content then has to be
        // supplied through setContent or setInputStream before verifyMac.
        if (!encapsulatedContentInfo.hasContent()) {
            mode = CMSConstants.EXPLICIT;
        } else {
            content = ((EncapsulatedContentInfo) encapsulatedContentInfo).getContent();
        }

        
        // Parsing stops after EncapsulatedContentInfo here; the remaining fields are handled by
        // the parent's end-of-content processing.
        notifyEOF();
    }




    /**
     * Parses this AuthenticatedData object from the specified ASN.1 object.
     *
     * @param authDataObject
     *         Contains the BER/DER encoded AuthenticatedData.
     */
    public void decode(ASN1Object authDataObject)
    throws CMSParsingException {

        try {
            // The object is DER-encoded and parsed again through the stream path, so both decode
            // variants share one parser.
            decode(new ByteArrayInputStream(DerCoder.encode(authDataObject)));
        } catch (IOException ex) {
            throw new CMSParsingException(ex.getMessage());
        }
    }





    /**
     * Creates a AuthenticatedData object from BER encoded data.
     *
     * @param authDataStream
     *            the BER encoded AuthenticatedData.
     * @param sp
     *            The SecurityProvider to use with this AuthenticatedData.
     */
    public AuthenticatedData(InputStream authDataStream, SecurityProvider sp)
        throws IOException, CMSParsingException {
        this();
        this.securityProvider = sp;
        decode(authDataStream);
    }



    /**
     * Creates a AuthenticatedData object from BER encoded data.
     *
     * @param authDataStream
     *            the BER encoded AuthenticatedData.
     */
    public AuthenticatedData(InputStream authDataStream)
        throws IOException, CMSParsingException {
        this(authDataStream, null);
    }




    /**
     * Creates an AuthenticatedData to send, if the mac is already calculated.
     *
     * @param ct the encapsulated content type.
     * @param content the content to authenticate.
     * @param macAlgorithm the mac algorithm.
     * @param mac the contained mac value
     * @param digestAlgorithm
     *             The digest algorithm.
     * @param hashInputType
     *             the mode, implicit or explicit.
     */
    public AuthenticatedData(ObjectID ct,
            byte[] content,
            AlgorithmID macAlgorithm,
            byte[] mac,
            AlgorithmID digestAlgorithm,
            int hashInputType)
    throws NoSuchAlgorithmException {
        this();

        if (ct == null) {
            throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
        }

        if(macAlgorithm == null){
            throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
        }

        // Only IMPLICIT or EXPLICIT are accepted; any other mode value fails here before any field
        // is set.
        if ((hashInputType != CMSConstants.IMPLICIT) && (hashInputType != CMSConstants.EXPLICIT)) {
            throw new IllegalArgumentException("Illegal mode specification: " + hashInputType + "! Expected " +
                        CMSConstants.IMPLICIT + " (implicit) or " + CMSConstants.EXPLICIT + " (explicit)");
        }

        encapsulatedContentType = ct;
        this.content = content;
        this.macAlgorithm = macAlgorithm;
        this.mac = mac;
        this.digestAlgorithm = digestAlgorithm;
        // The MAC is given precomputed and no key is generated, so there is nothing to wrap;
        // keyNeedsEncryption stays false and an existing mac is emitted as is.
        keyNeedsEncryption = false;
        mode = hashInputType;

    }


    /**
     * Create a new AuthenticatedData object to send.
     *
     * @param ct the encapsulated content type.
     * @param content the content to authenticate.
     * @param macAlgorithm the mac algorithm.
     * @param keyLength
     *             The length of the key to generate for the MAC algorithm.
     * @param ps the AlgorithmParameterSpec used for the MAC algorithm.
     * @param digestAlgorithm
     *             The digest algorithm.
     * @param hashInputType
     *             the mode, implicit or explicit.
     * @param sp
     *             The SecurityProvider to use.
     * @exception NoSuchAlgorithmException
     *             if the mac key cannot be generated for the algorithm.
     */
    public AuthenticatedData(ObjectID ct,
            byte[] content,
            AlgorithmID macAlgorithm,
            int keyLength,
            AlgorithmParameterSpec ps,
            AlgorithmID digestAlgorithm,
            int hashInputType,
            SecurityProvider sp)
    throws NoSuchAlgorithmException {
        this();

        if (ct == null) {
            throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
        }

        if ((hashInputType != CMSConstants.IMPLICIT) && (hashInputType != CMSConstants.EXPLICIT)) {
            throw new IllegalArgumentException("Illegal mode specification: " + hashInputType + "! Expected " +
                        CMSConstants.IMPLICIT + " (implicit) or " + CMSConstants.EXPLICIT + " (explicit)");
        }

        if(macAlgorithm == null){
            throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
        }

        encapsulatedContentType = ct;
        this.content = content;
        this.macAlgorithm = macAlgorithm;
        keySize = keyLength;
        macParameterSpec = ps;
        this.digestAlgorithm = digestAlgorithm;
        securityProvider = sp;
        mode = hashInputType;

        //generate mac key
        SecurityProvider securityProvider = (this.securityProvider != null) ? this.securityProvider : SecurityProvider.getSecurityProvider();
        // A fresh MAC key of keyLength is generated at construction; it is wrapped for recipients
        // on the first encoding (keyNeedsEncryption true below).
        macKey = securityProvider.generateKey(this.macAlgorithm, this.keySize);

        keyNeedsEncryption = true;

    }

    public AuthenticatedData(ObjectID ct,
            byte[] content,
            AlgorithmID macAlgorithm,
            int keyLength,
            AlgorithmParameterSpec ps,
            AlgorithmID digestAlgorithm,
            int hashInputType)
    throws NoSuchAlgorithmException {
        this(ct, content, macAlgorithm, keyLength, ps, digestAlgorithm,
            hashInputType, null);
    }


    public AuthenticatedData(ObjectID ct,
            byte[] content,
            AlgorithmID macAlgorithm,
            int keyLength,
            AlgorithmParameterSpec ps,
            int hashInputType,
            SecurityProvider sp)
    throws NoSuchAlgorithmException {
        // Without a digest algorithm, adding any authenticated attribute later makes encoding fail
        // with a NullPointerException.
        this(ct, content, macAlgorithm, keyLength, ps, null, hashInputType, sp);
    }

    public AuthenticatedData(ObjectID ct,
            byte[] content,
            AlgorithmID macAlgorithm,
            int keyLength,
            AlgorithmParameterSpec ps,
            int hashInputType)
    throws NoSuchAlgorithmException {
        this(ct, content, macAlgorithm, keyLength, ps, null, hashInputType, null);
    }

    protected AuthenticatedData() {
        super();
        // -1 makes a non-positive encoding request default to a definite-length, non-blocked
        // structure.
        this.blockSize = -1;
    }
}
