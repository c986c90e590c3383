/*
 * Fills in the CAST-128 hooks of BlockCipher: three CAST128 mechanisms (ECB, CBC and padded CBC),
 * a table from lower-case "mode/padding" strings to those mechanisms, ECB as the default, an
 * 8-byte block size, and key checks. The mechanism array and the mode table are built on first
 * request and reused afterwards. A key passes only as an IAIKPKCS11SecretKey wrapping either a
 * CAST5SecretKey or a CAST128SecretKey; both types are accepted wherever a key is examined, and
 * both report their size the same way.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST5SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class implements all needed things to support CAST5 based ciphers.
 */
public class Cast128Cipher extends BlockCipher {

  /**
   * The name of this cipher.
   */
  protected final static String CIPHER_NAME = "CAST128";

  /**
   * The default mechanism to use with this cipher (CKM_CAST5_ECB).
   */
  protected final static Mechanism DEFAULT_MECHANISM = Mechanism.get(PKCS11Constants.CKM_CAST128_ECB);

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
      usedMechanisms_ = new Mechanism[] {Mechanism.get(PKCS11Constants.CKM_CAST128_CBC_PAD),
          Mechanism.get(PKCS11Constants.CKM_CAST128_ECB),
          Mechanism.get(PKCS11Constants.CKM_CAST128_CBC)};
    }
    return usedMechanisms_;
  }

  /**
   * {@inheritDoc}
   */
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }

    // Objects of either key type are accepted; any other PKCS#11 key object is rejected with
    // InvalidKeyException.
    if (!(keyObject instanceof CAST5SecretKey) && !(keyObject instanceof CAST128SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be " +
          "of type CAST5SecretKey or CAST128SecretKey");
    }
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
  protected Hashtable getModePaddingMechanisms() {
    if (cipherModePaddingMechansims_ == null) {
      // Lookups must use these lower-case keys exactly; "ecb/pkcs5padding" has no entry, so CBC is
      // the only mode that can be used with padding.
      Hashtable mechTable = new Hashtable(128);
      mechTable.put("ecb/nopadding", Mechanism.get(PKCS11Constants.CKM_CAST128_ECB));
      mechTable.put("cbc/nopadding", Mechanism.get(PKCS11Constants.CKM_CAST128_CBC));
      mechTable.put("cbc/pkcs5padding", Mechanism.get(PKCS11Constants.CKM_CAST128_CBC_PAD));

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
    // A negative length gives -1; otherwise 15 bytes are added, so 10 input bytes give 25.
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
      // value length is in bytes, the key size in bits
      if (keyObject instanceof CAST5SecretKey) {
        // Both key types convert in the same way: a value length of 16 bytes shifted left by three
        // gives 128 bits.
        CAST5SecretKey cast5Key = (CAST5SecretKey) keyObject;
        keySize = cast5Key.getValueLen().getLongValue().intValue() << 3;
      } else if (keyObject instanceof CAST128SecretKey) {
        CAST128SecretKey cast128Key = (CAST128SecretKey) keyObject;
        keySize = cast128Key.getValueLen().getLongValue().intValue() << 3;
      } else {
        // Reached when the wrapper holds a secret key of some other algorithm; the message
        // includes that object's string form.
        throw new InvalidKeyException(
            "The provided IAIKPKCS11SecretKey must contain a CAST128 secret key but contains: " +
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
    // CAST-128 works on 8-byte blocks.
    return 8;
  }
}
