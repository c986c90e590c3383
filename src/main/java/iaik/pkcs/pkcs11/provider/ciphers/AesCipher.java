/*
 * Fills in the AES-specific hooks of BlockCipher: the PKCS#11 mechanisms the cipher may use and
 * the encrypt/decrypt features paired with each, a table that turns a lower-case "mode/padding"
 * string into a mechanism, ECB as the default, a 16-byte block size, and checks and sizes for
 * keys. The mechanism array, feature matrix, mode table and mode list are each built on first
 * request and then reused, so later calls return the same objects. A key is accepted only as an
 * IAIKPKCS11SecretKey wrapping an AESSecretKey; other types raise InvalidKeyException, while null
 * raises NullPointerException.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements all needed things to support AES based ciphers.
 */
public class AesCipher extends BlockCipher {

  /**
   * The name of this cipher.
   */
  protected final static String CIPHER_NAME = "AES";

  /**
   * The default mechanism to use with this cipher (CKM_AES_ECB).
   */
  protected final static Mechanism DEFAULT_MECHANISM = Mechanism.get(PKCS11Constants.CKM_AES_ECB);

  /**
   * The instance of a Vector containing the supported modes.
   */
  protected static Vector supportedModes_;

  /**
   * The instance of the Hashtable that keeps the mappings from modes to PKCS#11 padding Mechanisms.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * {@inheritDoc}
   */
  protected Mechanism[] getUsedMechanisms() {
    // Built once on the first call; the five mechanisms here line up with the five feature rows of
    // getUsedMechanismFeatures.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {Mechanism.get(PKCS11Constants.CKM_AES_CBC_PAD),
          Mechanism.get(PKCS11Constants.CKM_AES_ECB),
          Mechanism.get(PKCS11Constants.CKM_AES_CBC),
          Mechanism.get(PKCS11Constants.CKM_AES_GCM),
          Mechanism.get(PKCS11Constants.CKM_AES_CCM)};
    }
    return usedMechanisms_;
  }

  /**
   * {@inheritDoc}
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      // Each row reuses these two objects, one marking encrypt support and one marking decrypt
      // support, so every mechanism is paired with both an encrypt and a decrypt requirement.
      MechanismInfo encryptInfo = new MechanismInfo();
      encryptInfo.setEncrypt(true);
      MechanismInfo decryptInfo = new MechanismInfo();
      decryptInfo.setDecrypt(true);

      usedMechanismInfos_ = new MechanismInfo[][] {{encryptInfo, decryptInfo}, {encryptInfo, decryptInfo},
          {encryptInfo, decryptInfo}, {encryptInfo, decryptInfo}, {encryptInfo, decryptInfo}};
    }
    return usedMechanismInfos_;
  }

  /**
   * {@inheritDoc}
   */
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    // Null is reported as the unchecked NullPointerException, not InvalidKeyException, so a caller
    // catching only the checked exception will not handle it.
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }

    if (!(keyObject instanceof AESSecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be " + "of type AESSecretKey");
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
      // Hashtable matches String keys exactly, so "CBC/PKCS5Padding" finds nothing unless the
      // caller lower-cases it first; CBC is the only mode with a padded variant.
      Hashtable mechTable = new Hashtable(5);
      mechTable.put("ecb/nopadding", Mechanism.get(PKCS11Constants.CKM_AES_ECB));
      mechTable.put("cbc/nopadding", Mechanism.get(PKCS11Constants.CKM_AES_CBC));
      mechTable.put("cbc/pkcs5padding", Mechanism.get(PKCS11Constants.CKM_AES_CBC_PAD));
      mechTable.put("gcm/nopadding", Mechanism.get(PKCS11Constants.CKM_AES_GCM));
      mechTable.put("ccm/nopadding", Mechanism.get(PKCS11Constants.CKM_AES_CCM));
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
  protected int getOutputSize(int inputLen) {
    // Returns -1 for a negative length. Otherwise it leaves room for up to one extra block of
    // padding or a GCM tag, e.g. 32 input bytes give 48.
    int size = -1;
    if (inputLen >= 0) {
      size = inputLen + 16;
    }
    return size;
  }

  /**
   * @inheritDoc
   */
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    // The cast to SecretKey throws ClassCastException if the wrapper holds some other kind of
    // PKCS#11 key object.
    if (key instanceof IAIKPKCS11SecretKey) {
      SecretKey keyObject = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
      if (keyObject instanceof AESSecretKey) {
        // A value length of 32 bytes shifted left by three gives 256 bits; 16 bytes give 128.
        AESSecretKey aesKey = (AESSecretKey) keyObject;
        // value length is in bytes, the key size in bits
        return aesKey.getValueLen().getLongValue().intValue() << 3;
      } else {
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a AES secret key but contains: " +
            keyObject.toString());
      }
    } else {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
    }
  }

  /**
   * @inheritDoc
   */
  protected int pkcs11GetBlockSize() {
    // The block size is 16 bytes whatever the key length.
    return 16;
  }

  /**
   * {@inheritDoc}
   */
  protected boolean isModeSupported(String mode) {
    boolean supported = false;
    // A null mode gives false without building the list.
    if (mode != null) {
      if (supportedModes_ == null) {
        Vector modes = new Vector(4);
        modes.add("ecb");
        modes.add("cbc");
        modes.add("gcm");
        modes.add("ccm");
        supportedModes_ = modes;
      }
      // The mode is lower-cased before the lookup, so "GCM" and "gcm" both match; padding names
      // play no part in this check.
      supported = supportedModes_.contains(mode.toLowerCase());
    }
    return supported;
  }
}
