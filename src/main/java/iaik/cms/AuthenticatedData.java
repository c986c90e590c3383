package iaik.cms;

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

        SecurityProvider sp = (x != null) ? x : SecurityProvider.getSecurityProvider();

        if (o == null) {
            throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");
        }
        if (ab == null) {
            throw new NullPointerException("Cannot verify Mac. Mac key is null!");
        }

        if (content == null) {
            throw new NullPointerException("Cannot verify Mac from null content!");
        }

        try {
            // Parameters registered with the provider for the MAC algorithm replace d when
            // available; if lookup fails the existing d (possibly null) is used as is.
            d = sp.getAlgorithmParameterSpec(o);
        } catch (Exception ex) {
            // keep the current parameters
        }
        try {
            if(z.size() > 0) {
                Attribute a = z.getAttribute(CMSContentType.oid);
                if(a != null) {
                    AttributeValue attrValue = a.getAttributeValue();
                    if(attrValue != null) {
                        CMSContentType ct = (attrValue instanceof CMSContentType) ? (CMSContentType)attrValue : new CMSContentType(attrValue.toASN1Object());
                        // A contentType attribute that names another type than the encapsulated
                        // one is rejected before any MAC work, so a MAC over attributes for one
                        // content type cannot vouch for another.
                        if(!ct.get().equals(u)){
                            throw new InvalidContentTypeException();
                        }
                    }
                }

                if(t == null){
                    throw new NullPointerException("Cannot verify Mac. Digest algorithm not allowed to be null when auth attributes are present!");
                }

                // With authenticated attributes the MAC covers the attributes, not the content, so
                // the content is bound only through this digest check against the messageDigest
                // attribute; skipping it would accept any content.
                byte[] hash = sp.getHash(t, content);

                if(!CryptoUtils.equalsBlock(hash, getAuthenticatedDigest())){
                    throw new InvalidContentHashException();
                }
                // The attribute SET is re-encoded here; when parsed (c set by decode) the received
                // order is kept rather than DER-sorted, since the MAC was computed over the
                // sender's exact encoding.
                byte[] encodedAuthAttributes = DerCoder.encode(z.toAsn1SET(!c));
                return CryptoUtils.equalsBlock(i, sp.calculateMac(o, ab,
                    d, encodedAuthAttributes));
            }
            else {
                // without authenticated attributes the MAC is calculated over the content
                return CryptoUtils.equalsBlock(i, sp.calculateMac(o, ab, d, content));
            }
        } catch (CodingException ex) {
            throw new CMSMacException("Error encoding authenticated attributes: " + ex.toString());
        } catch (Exception ex) {
            throw new CMSMacException(ex.toString());
        }
    }



    protected ASN1Object toASN1Object(int encoding)
    throws CMSException {

        SecurityProvider sp = (x != null) ? x : SecurityProvider.getSecurityProvider();

        // A zero or negative encoding falls back to y, which the protected constructor sets to -1;
        // a positive value enables constructed (block) encoding of the sequence and content.
        if (encoding <= 0) {
            encoding = y;
        }

        if (u == null) {
            throw new NullPointerException("Encapsulated content type not set.");
        }
        // Encoding needs at least one recipient, since the MAC key is delivered only through the
        // RecipientInfos.
        if ((e == null) || (e.size() == 0)) {
            throw new NullPointerException("No recipients specified.");
        }

        if (o == null) {
            throw new NullPointerException("No Mac algorithm specified.");
        }
        if (ab != null) {
            // p marks a freshly generated key that still has to be wrapped for each recipient; it
            // is cleared afterwards so repeated encodings do not encrypt the key again.
            if (p) {
                //encrypt the mac key for all recipients
                Enumeration en = e.elements();
                while (en.hasMoreElements()) {
                    ((RecipientInfo) en.nextElement()).encryptKey(ab);
                }
                p = false;
            }
        }

        SEQUENCE authData = new SEQUENCE(encoding > 0);
        authData.addComponent(new INTEGER(version));
        if (g != null && !g.isEmpty()) {
            authData.addComponent(new CON_SPEC(0, g.toASN1Object(), true));
        }
        authData.addComponent(RecipientInfo.createRecipientInfos(e));//RecipientInfos(SET OF)
        // With no parameters the MAC AlgorithmIdentifier is encoded without a NULL parameters
        // field.
        if (o.getParameter() == null) {
            o.encodeAbsentParametersAsNull(false);
        }
        authData.addComponent(o.toASN1Object());//MACAlgorithmIdentifier
        if (t != null) {
            authData.addComponent(new CON_SPEC(1, t.toASN1Object(), true));
        }

        // Only implicit mode with content present embeds the content; otherwise the
        // EncapsulatedContentInfo carries just the type, and the content must reach the receiver
        // separately.
        if (h == CMSConstants.IMPLICIT && content != null) {
            r = new EncapsulatedContentInfo(content, u);
            ((EncapsulatedContentInfo) r).setBlockSize(encoding);
        } else {
            r = new EncapsulatedContentInfo(u);
        }

        authData.addComponent(r.toASN1Object());//EncapsulatedContentInfo

        SET encodedAuthenticatedAttributes = null;

        if(z.size() > 0){
            if(t == null){
                throw new NullPointerException("Digest algorithm not allowed to be null when auth attributes are present!");
            }
            // A messageDigest attribute is added only if absent, so a caller-supplied digest is
            // kept untouched; this also makes a second encoding reuse the attribute added by the
            // first.
            if(z.getAttribute(ObjectID.messageDigest) == null) {
                try {
                    // The digest is taken over the raw content bytes even in explicit mode, so
                    // content must be set before encoding whenever authenticated attributes exist.
                    byte[] contentDigest = sp.getHash(t, content);
                    Attribute ma = new Attribute(new CMSMessageDigest(contentDigest));
                    z.addAttribute(ma);
                } catch (NoSuchAlgorithmException ex) {
                    throw new CMSException("Cannot calculate MessageDigest attribute! Algorithm " + t.getAlgorithm().getName() + " not supported!");
                } catch (CodingException ex) {
                    throw new CMSException("Cannot create MessageDigest attribute: " + ex.getMessage());
                } 
            }
            try {
                // Passing true yields the DER-sorted SET; the same SET object is both placed in
                // the structure and MAC'ed below, so the sent bytes and the authenticated bytes
                // always agree.
                encodedAuthenticatedAttributes = z.toAsn1SET(true);
            }
            catch (CodingException ex) {
                throw new CMSException("Cannot create ASN.1 set of authenticated attributes: " + ex.getMessage());
            }

            authData.addComponent(new CON_SPEC(2, encodedAuthenticatedAttributes, true)); //authattrs
        }

        //mac
        if (i == null) {
            try {
                byte[] toBeAuthenticated = null;
                if(encodedAuthenticatedAttributes != null){
                    toBeAuthenticated = DerCoder.encode(encodedAuthenticatedAttributes);
                }
                else {
                    toBeAuthenticated = content;
                }
                i = sp.calculateMac(o,
                    ab, d, toBeAuthenticated);
            } catch (Exception e) {
                throw new CMSException("Mac calculation error: " + e.toString());
            }
        }
        authData.addComponent(new OCTET_STRING(i));//mac

        if (b.size() > 0) {
            try {
                authData.addComponent(new CON_SPEC(3, b.toAsn1SET(), true));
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
        ab = key;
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
        c = true;

        DerInputStream authData = (authDataStream instanceof DerInputStream) ? (DerInputStream) authDataStream : 
                                                                               new DerInputStream(authDataStream);

        DerInputStream authenticatedData = authData.readSequence();

        // 6: OBJECT IDENTIFIER tag of an enclosing ContentInfo
        if (authenticatedData.nextTag() == 6) {
            ObjectID contentType = authenticatedData.readObjectID();
            if (!contentType.equals(ObjectID.cms_authData)) {
                throw new CMSParsingException("Content type not AutheticatedData!");
            }
            n = authenticatedData.readContextSpecific().readSequence();
        }
        else {
            n = authenticatedData;
        }

        //CMSVersion ::= INTEGER
        version = n.readInteger().intValue();
        //optional OriginatorInfo [0]
        if (n.nextIsContextSpecific()) {
            int tag = n.readContextSpecific(16);
            if (tag == 0) {
                g = new OriginatorInfo(n);
            } else {
                throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag
                    + "(Expected 0)");

            }
        }
        //RecipientInfos  (SET OF)
        RecipientInfo[] recipientInfos = RecipientInfo.parseRecipientInfos(n, x);
        e = Util.getVector(recipientInfos);

        // For key-agree recipients the originator public key is looked up from the certificates in
        // OriginatorInfo; key id type 4 is excluded from this lookup, and any failure just leaves
        // the recipient without that key.
        if (g != null  &&  !g.isEmpty()) {
            for (int i = 0; i < recipientInfos.length; i++) {
                if (recipientInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
                    KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo) recipientInfos[i];
                    KeyIdentifier originator = kari.getOriginator();
                    if ((originator != null) && (originator.getKeyIdType() != 4)) {
                        try {
                            X509Certificate cert = g.getCertificate((CertificateIdentifier)originator);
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
        o = new AlgorithmID(n);
        //DigestAlgorithmIdentifier ::= AlgorithmIdentifier
        if (n.nextIsContextSpecific()) {
            int tag = n.readContextSpecific(16);
            if (tag == 1) {
                t = new AlgorithmID(n);
            } else {
                throw new CMSParsingException("Invalid digestAlgorithm tag: " + tag
                    + "(Expected 1)");
            }
        }
        //EncapsulatedContentInfo
        r = new EncapsulatedContentInfo(n);
        u = r.getContentType();

        // Without embedded content the object switches to explicit mode; content then has to be
        // supplied through setContent or setInputStream before verifyMac.
        if (!r.hasContent()) {
            h = CMSConstants.EXPLICIT;
        } else {
            content = ((EncapsulatedContentInfo) r).getContent();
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
        this.x = sp;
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
     * @param a the mac algorithm.
     * @param mac the contained mac value
     * @param digestAlgorithm
     *             The digest algorithm.
     * @param hashInputType
     *             the mode, implicit or explicit.
     */
    public AuthenticatedData(ObjectID ct,
            byte[] content,
            AlgorithmID a,
            byte[] mac,
            AlgorithmID digestAlgorithm,
            int hashInputType)
    throws NoSuchAlgorithmException {
        this();

        if (ct == null) {
            throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
        }

        if(a == null){
            throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
        }

        // Only IMPLICIT or EXPLICIT are accepted; any other mode value fails here before any field
        // is set.
        if ((hashInputType != CMSConstants.IMPLICIT) && (hashInputType != CMSConstants.EXPLICIT)) {
            throw new IllegalArgumentException("Illegal mode specification: " + hashInputType + "! Expected " +
                        CMSConstants.IMPLICIT + " (implicit) or " + CMSConstants.EXPLICIT + " (explicit)");
        }

        u = ct;
        this.content = content;
        o = a;
        i = mac;
        t = digestAlgorithm;
        // The MAC is given precomputed and no key is generated, so there is nothing to wrap; p
        // stays false and an existing mac is emitted as is.
        p = false;
        h = hashInputType;

    }


    /**
     * Create a new AuthenticatedData object to send.
     *
     * @param ct the encapsulated content type.
     * @param content the content to authenticate.
     * @param a the mac algorithm.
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
            AlgorithmID a,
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

        if(a == null){
            throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
        }

        u = ct;
        this.content = content;
        o = a;
        m = keyLength;
        d = ps;
        t = digestAlgorithm;
        x = sp;
        h = hashInputType;

        //generate mac key
        SecurityProvider securityProvider = (this.x != null) ? this.x : SecurityProvider.getSecurityProvider();
        // A fresh MAC key of keyLength is generated at construction; it is wrapped for recipients
        // on the first encoding (p true below).
        ab = securityProvider.generateKey(this.o, this.m);

        p = true;

    }

    public AuthenticatedData(ObjectID ct,
            byte[] content,
            AlgorithmID a,
            int keyLength,
            AlgorithmParameterSpec ps,
            AlgorithmID digestAlgorithm,
            int hashInputType)
    throws NoSuchAlgorithmException {
        this(ct, content, a, keyLength, ps, digestAlgorithm,
            hashInputType, null);
    }


    public AuthenticatedData(ObjectID ct,
            byte[] content,
            AlgorithmID a,
            int keyLength,
            AlgorithmParameterSpec ps,
            int hashInputType,
            SecurityProvider sp)
    throws NoSuchAlgorithmException {
        // Without a digest algorithm, adding any authenticated attribute later makes encoding fail
        // with a NullPointerException.
        this(ct, content, a, keyLength, ps, null, hashInputType, sp);
    }

    public AuthenticatedData(ObjectID ct,
            byte[] content,
            AlgorithmID a,
            int keyLength,
            AlgorithmParameterSpec ps,
            int hashInputType)
    throws NoSuchAlgorithmException {
        this(ct, content, a, keyLength, ps, null, hashInputType, null);
    }

    protected AuthenticatedData() {
        super();
        // -1 makes a non-positive encoding request default to a definite-length, non-blocked
        // structure.
        this.y = -1;
    }
}
