/*
 * Fills in the CAST hooks of BlockCipher: three CAST mechanisms (ECB, CBC and padded CBC), a table
 * from lower-case "mode/padding" strings to those mechanisms, ECB as the default, an 8-byte block
 * size, and key checks. The mechanism array and the mode table are built on first request and
 * reused afterwards. A key is accepted only as an IAIKPKCS11SecretKey wrapping a CASTSecretKey. A
 * wrong key type raises InvalidKeyException, while a null argument raises NullPointerException.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class implements all needed things to support CAST based ciphers.
 */
public class CastCipher extends BlockCipher {

  /**
   * The name of this cipher.
   */
  protected final static String CIPHER_NAME = "CAST";

  /**
   * The default mechanism to use with this cipher (CKM_CAST_ECB).
   */
  protected final static Mechanism DEFAULT_MECHANISM = Mechanism.get(PKCS11Constants.CKM_CAST_ECB);

  /**
   * The instance of the Hashtable that keeps the mappings from modes to PKCS#11 padding Mechanisms.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * {@inheritDoc}
   */
  protected Mechanism[] getUsedMechanisms() {
    // Built once on the first call; later calls return the same array.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {Mechanism.get(PKCS11Constants.CKM_CAST_CBC_PAD),
          Mechanism.get(PKCS11Constants.CKM_CAST_ECB),
          Mechanism.get(PKCS11Constants.CKM_CAST_CBC)};
    }
    return usedMechanisms_;
  }

  /**
   * {@inheritDoc}
   */
  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  /**
   * {@inheritDoc}
   */
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }

    // Any PKCS#11 key object other than CASTSecretKey is rejected with InvalidKeyException.
    if (!(keyObject instanceof CASTSecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be " + "of type CASTSecretKey");
    }
  }

  /**
   * {@inheritDoc}
   */
  protected Hashtable getModePaddingMechanisms() {
    if (cipherModePaddingMechansims_ == null) {
      // Lookups must use these lower-case keys exactly; only CBC has a padded variant, mapped to
      // CKM_CAST_CBC_PAD.
      Hashtable mechTable = new Hashtable(3);
      mechTable.put("ecb/nopadding", Mechanism.get(PKCS11Constants.CKM_CAST_ECB));
      mechTable.put("cbc/nopadding", Mechanism.get(PKCS11Constants.CKM_CAST_CBC));
      mechTable.put("cbc/pkcs5padding", Mechanism.get(PKCS11Constants.CKM_CAST_CBC_PAD));

      cipherModePaddingMechansims_ = mechTable;
    }
    return cipherModePaddingMechansims_;
  }

  /**
   * {@inheritDoc}
   */
  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
  }

  /**
   * {@inheritDoc}
   */
  protected int pkcs11GetOutputSize(int inputLen) {
    int size = -1;
    // A negative length gives -1; otherwise 15 bytes are added, so 16 input bytes give 31.
    if (inputLen >= 0) {
      size = inputLen + 15;
    }
    return size;
  }

  /**
   * {@inheritDoc}
   */
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    int keySize;
    if (key instanceof IAIKPKCS11SecretKey) {
      SecretKey keyObject = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
      // The cast to SecretKey above throws ClassCastException if the wrapper holds a non-secret
      // key object.
      if (keyObject instanceof CASTSecretKey) {
        // A value length of 8 bytes shifted left by three gives 64 bits.
        CASTSecretKey castKey = (CASTSecretKey) keyObject;
        // value length is in bytes, the key size in bits
        keySize = castKey.getValueLen().getLongValue().intValue() << 3;
      } else {
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a CAST secret key but contains: " +
            keyObject.toString());
      }
    } else {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
    }
    return keySize;
  }

  /**
   * {@inheritDoc}
   */
  protected int pkcs11GetBlockSize() {
    // CAST works on 8-byte blocks.
    return 8;
  }

}
