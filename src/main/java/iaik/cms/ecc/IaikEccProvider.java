package iaik.cms.ecc;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IaikProvider;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.provider.ECCProvider;
import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class extends <code>IaikProvider</code> by methods for using elliptic curve cryptography. It replaces method
 * with ECC to those implemented by <code>IaikProvider</code> whenever they are about to be used on elliptic curve key
 * pairs.
 * 
 */
public class IaikEccProvider extends IaikProvider {
    private static final String NAME = "";

    /**
     * Constructor
     */
    public IaikEccProvider() {
        /* Add ECC provider in case that it is not added as a provider. */
        if (Security.getProvider("") == null) {
            ECCProvider.addAsProvider();
        }
        /* Problem with loading ECCProvider ... do not continue! */
        if (Security.getProvider("") == null) {
            String message = "Could not add ECC provider! IAIK-ECC crypto provider not installed!";
            System.err.println(message);
            throw new RuntimeException(message);
        }
    }

    public PublicKey getOriginatorPublicKey(ASN1Object publicKey) throws CMSException {
        PublicKey result = null;
        try {
            result = new ECPublicKeyInfo(publicKey);
        } catch (Throwable ignore) {
            result = super.getOriginatorPublicKey(publicKey);
        }
        return result;
    }

    public int getKeyLength(PublicKey publicKey) {
        int length = -1;
        if (publicKey instanceof ECPublicKey) {
            length = ((ECPublicKey) publicKey).getParameter().getR().bitLength();
        } else {
            length = super.getKeyLength(publicKey);
        }
        return length;
    }

    public int getKeyLength(PrivateKey privateKey) {
        int length = -1;
        if (privateKey instanceof ECPrivateKey) {
            length = ((ECPrivateKey) privateKey).getParameter().getR().bitLength();
        } else {
            length = super.getKeyLength(privateKey);
        }
        return length;
    }

    public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey) throws CMSException {
        ASN1Object result = null;
        if (publicKey instanceof ECPublicKey) {
            result = new ECPublicKeyInfo(((ECPublicKey) publicKey).getW()).toASN1Object();
        } else {
            result = super.getASN1OriginatorPublicKey(publicKey);
        }
        return result;
    }

    public KeyPair generateKeyAgreementKeyPair(AlgorithmID algorithm, PublicKey originatorPublicKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        KeyPair result = null;
        if (originatorPublicKey instanceof ECPublicKey) {
            ECDSAKeyPairGeneratorImpl gen = null;
            try {
                gen = (ECDSAKeyPairGeneratorImpl) (Object) KeyPairGenerator.getInstance("", "");
            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException("Cannot get ECDH KeyPairGenerator: No such provider: IAIK_ECC");
            }
            gen.initialize(((ECPublicKey) originatorPublicKey).getParameter(), getSecureRandom());
            result = gen.generateKeyPair();
        } else {
            result = super.generateKeyAgreementKeyPair(algorithm, originatorPublicKey);
        }
        return result;
    }

    public javax.crypto.SecretKey createSharedKeyEncryptionKey(AlgorithmID dhAlgorithm, PrivateKey keyAgreeKey,
            PublicKey originatorPublicKey, AlgorithmID keyEncryptionAlgorithm, int kekBitLength, byte[] entityInfo,
            String keyEncAlgName) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException {
        javax.crypto.SecretKey shaKey = null;
        String md = "SHA-1";
        int mdLen = 20;
        if (dhAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme)
                || dhAlgorithm.equals(CMSAlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme)
                || dhAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)
                || dhAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)) {
            if (dhAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)) {
                md = "SHA-256";
                mdLen = 32;
            }
            if (dhAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)) {
                md = "SHA-384";
                mdLen = 48;
            }
            KeyAgreement aKeyAgree = dhAlgorithm.getKeyAgreementInstance("");
            aKeyAgree.init(keyAgreeKey);
            PublicKey key = originatorPublicKey;
            if (originatorPublicKey instanceof iaik.cms.ecc.ECPublicKeyInfo) {
                /* rebuild the EC public key from the encoded point using the private key's domain parameters */
                if (!(keyAgreeKey instanceof ECPrivateKey)) {
                    throw new InvalidKeyException("Private key not an ECPrivateKey!");
                }
                try {
                    ECDSAParams params = ((ECPrivateKey) keyAgreeKey).getParameter();
                    if (params == null) {
                        throw new InvalidKeyException("Missing parameters in Private!");
                    }
                    ECPoint point = new ECPoint(((ECPublicKeyInfo) originatorPublicKey).getPublicKey(), params.getG()
                            .getCurve());
                    key = new ECPublicKey(params, point);
                } catch (ECCException ex) {
                    throw new InvalidKeyException(ex.toString());
                }
            }
            aKeyAgree.doPhase(key, true);
            byte[] z = aKeyAgree.generateSecret();
            byte[] sharedInfo = createSharedInfo(keyEncryptionAlgorithm, entityInfo, kekBitLength);
            byte[] keAKey = deriveKey(z, kekBitLength / 8, sharedInfo, md, mdLen);
                /* fall back to the raw key spec if the key factory rejects the derived key */
            SecretKeySpec keSpec = null;
            try {
                keSpec = new SecretKeySpec(keAKey, keyEncAlgName);
                SecretKeyFactory sk = SecretKeyFactory.getInstance(keyEncAlgName);
                shaKey = sk.generateSecret(keSpec);
            } catch (InvalidKeySpecException ignore) {
                shaKey = keSpec;
            }
        } else {
            shaKey = super.createSharedKeyEncryptionKey(dhAlgorithm, keyAgreeKey, originatorPublicKey,
                    keyEncryptionAlgorithm, kekBitLength, entityInfo, keyEncAlgName);
        }
        return shaKey;
    }

    private static byte[] createSharedInfo(AlgorithmID keyEncAlg, byte[] entityInfo, int kekLen) {
        if (keyEncAlg == null) {
            throw new NullPointerException("Cannot create SharedInfo. Key encryption algorithm must not be null.");
        }
        if (kekLen < 0) {
            throw new IllegalArgumentException("Cannot create SharedInfo. Kek length must not be negative.");
        }
        ConstructedType info = new SEQUENCE();

        AlgorithmID algID = null;

        if ((keyEncAlg.getParameter() == null) || keyEncAlg.getParameter().isA(ASN.NULL)) {
            algID = (AlgorithmID) keyEncAlg.clone();
        } else {
            algID = (AlgorithmID) keyEncAlg.clone();
            algID.setParameter(null);
        }
        info.addComponent(algID.toASN1Object());
        if (entityInfo != null) {
            info.addComponent(new CON_SPEC(0, new OCTET_STRING(entityInfo)));
        }
        byte[] encodedKekLen = new byte[4];
        CryptoUtils.spreadIntsToBytes(new int[] { kekLen }, 0, encodedKekLen, 0, 1);
        info.addComponent(new CON_SPEC(2, new OCTET_STRING(encodedKekLen)));
        return DerCoder.encode(info);
    }

    /**
     * Checks that both keys use the same domain parameters if both are EC keys; otherwise the check is delegated to
     * the superclass.
     * 
     * @param keyAgreeKey
     *            Your private DH key.
     * @param originatorPublicKey
     *            The originator's public key.
     * @exception InvalidParameterException
     *                Some of the key parameters are invalid.
     */

    public void checkDomainParameters(PrivateKey keyAgreeKey, PublicKey originatorPublicKey)
            throws InvalidParameterException {
        String algorithm = keyAgreeKey.getAlgorithm();

        if ((keyAgreeKey instanceof ECPrivateKey) && (originatorPublicKey instanceof ECPublicKey)) {
            ECDSAParameter privateParams = (ECDSAParameter) ((ECPrivateKey) keyAgreeKey).getParameter();
            ECDSAParameter publicParams = (ECDSAParameter) ((ECPublicKey) originatorPublicKey).getParameter();
            if (privateParams != null && publicParams != null && !privateParams.equals(publicParams)) {
                throw new InvalidParameterException("Different domain parameters for ECDH!");
            }
        } else {
            super.checkDomainParameters(keyAgreeKey, originatorPublicKey);
        }
    }

    /**
     * Derives the encryption key using a hash based KDF. The {@link MessageDigest} used in the KDF is specified by the
     * algorithm parameter. The digest size dLen depends on the digest used.
     * 
     * <p>
     * The KDF is Hash(Z || Counter (32bit) || [ otherInfo ]). Here, Hash is the digest specified by the algorithm
     * parameter, Z is the shared secret given by z and [ otherInfo ] is the otherInfo string parameter.
     * 
     * @param z
     *            The raw z byte string
     * @param keyDataLen
     *            the keyDataLen, i.e. the length of shared key to be created in bytes.
     * @param otherInfo
     *            the other info string
     * @param algorithm
     *            the digest algorithm
     * @param digestSize
     *            the digest size in byte
     * @return the derived key
     * @exception NoSuchAlgorithmException
     *                if the {@link MessageDigest} cannot be found
     */
    private byte[] deriveKey(byte[] z, int keyDataLen, byte[] otherInfo, String algorithm, int digestSize)
            throws NoSuchAlgorithmException {
        if (z == null) {
            throw new NullPointerException("Shared secret (Z) must not be null.");
        }
        if (keyDataLen < 0) {
            throw new IllegalArgumentException("Keydatalen must not be negative.");
        }
        int zLen = z.length;
        int otherInfoLen = otherInfo != null ? otherInfo.length : 0;
        int dLen = digestSize;
        long n = (keyDataLen + dLen - 1) / dLen;
        byte[] intermediateResult = new byte[(int) (n * dLen)];
        byte[] counterBlock = new byte[zLen + 4 + otherInfoLen];
        // fill: Z, counter starting at 1, otherInfo
        System.arraycopy(z, 0, counterBlock, 0, z.length);
        counterBlock[zLen + 3] = (byte) 0x01;
        if (otherInfo != null) {
            System.arraycopy(otherInfo, 0, counterBlock, zLen + 4, otherInfo.length);
        }
        MessageDigest hash = getMessageDigest(algorithm);
        for (int i = 0; i < n; i++) {
            byte[] digest = hash.digest(counterBlock);
            System.arraycopy(digest, 0, intermediateResult, i * dLen, dLen);
            incrementCounter(counterBlock, zLen, 4);
        }

        iaik.utils.CriticalObject.destroy(counterBlock);

        // Now, only the first keyDataLen data bytes are of interest.
        byte[] result = new byte[keyDataLen];
        System.arraycopy(intermediateResult, 0, result, 0, keyDataLen);
        iaik.utils.CriticalObject.destroy(intermediateResult);
        return result;
    }

    /**
     * Increments the len-byte long counter defined with offset in steps of one and rolling over when needed.
     * 
     * @param pText
     *            the Text in which the counter is to be interpreted
     * @param offset
     *            the offset in the Text, where the counter begins
     * @param len
     *            the byte length of the counter
     */

    private static void incrementCounter(byte[] pText, int offset, int len) {
        for (int i = offset + len - 1; (i >= offset) && (++pText[i] == 0); i--) {
        }
    }
}
