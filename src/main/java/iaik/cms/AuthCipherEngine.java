package iaik.cms;

import javax.crypto.Cipher;

/**
 * Interface shared by all AEAD cipher engines.
 *
 */
public interface AuthCipherEngine extends MacAADEngine, CipherEngine {

  /**
   * Get the cipher used by this engine.
   * 
   * @return the Cipher
   */
  Cipher getCipher();

}
