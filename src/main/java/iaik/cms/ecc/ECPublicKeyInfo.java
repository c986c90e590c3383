/*
 * Holds an elliptic curve public point as raw octets under the ecdsa algorithm identifier. The
 * point constructor fills both the octets and the identifier before building the key info, while
 * decode requires the identifier to be set beforehand. getPublicKey and encode return the same
 * stored bytes.
 */
package iaik.cms.ecc;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;

/**
 * This class represents abstract elliptic curve public key info asn.1 structure.
 * 
 */
class ECPublicKeyInfo extends PublicKeyInfo {
    private OCTET_STRING publicKeyValue;

    private static final String ALGORITHM_NAME = "";

    public byte[] getPublicKey() {
        return (byte[]) publicKeyValue.getValue();
    }

    public String getAlgorithm() {
        return ALGORITHM_NAME;
    }

    public byte[] encode() {
        return (byte[]) publicKeyValue.getValue();
    }

    /**
     * Fails unless public_key_algorithm already equals ecdsa; the bytes are stored as given,
     * without parsing the point.
     */
    public void decode(byte[] encodedPublicKey) throws InvalidKeyException {
        if (encodedPublicKey == null) {
            throw new NullPointerException("Cannot decode null public key!");
        }
        if (!AlgorithmID.ecdsa.equals(public_key_algorithm)) {
            throw new InvalidKeyException("");
        }
        publicKeyValue = new OCTET_STRING(encodedPublicKey);
    }

    /**
     * Constructor.
     * 
     * @param publicKey
     *            ECPoint
     */
    ECPublicKeyInfo(ECPoint publicKey) {
        if (publicKey == null) {
            throw new NullPointerException("Public key (ECPoint) must not be null.");
        }
        publicKeyValue = publicKey.toASN1Object();
        // Works on a clone so clearing its parameter leaves the shared ecdsa constant unchanged.
        public_key_algorithm = (AlgorithmID) AlgorithmID.ecdsa.clone();
        public_key_algorithm.setParameter(null);
        // Called last, once the key value and identifier are both set.
        createPublicKeyInfo();
    }

    /**
     * Creates the key info from its ASN.1 representation.
     */
    ECPublicKeyInfo(ASN1Object publicKey) throws InvalidKeyException {
        super(publicKey);
    }
}
