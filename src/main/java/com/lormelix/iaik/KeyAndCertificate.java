package com.lormelix.iaik;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

/**
 * Just a helper class for easy handling of certificates and their private keys.
 */
public class KeyAndCertificate {

  /**
   * The key.
   */
  protected Key key_;

  /**
   * The certificate.
   */
  protected X509PublicKeyCertificate certificate_;

  /**
   * Constructor.
   * 
   * @param key
   *          the key
   * @param certificate
   *          the certificate
   */
  public KeyAndCertificate(Key key, X509PublicKeyCertificate certificate) {
    // Both references are stored as given, with no null check and no copy, so either may be null
    // and callers share the same objects.
    key_ = key;
    certificate_ = certificate;
  }

  /**
   * Gets the certificate.
   * 
   * @return the certificate
   */
  public X509PublicKeyCertificate getCertificate() {
    return certificate_;
  }

  /**
   * Gets the key.
   * 
   * @return the key
   */
  public Key getKey() {
    return key_;
  }

  /**
   * Sets the certificate.
   * 
   * @param certificate
   *          the certificate to set
   */
  public void setCertificate(X509PublicKeyCertificate certificate) {
    // The certificate can be replaced independently of the key, so nothing here keeps the pair
    // matching.
    certificate_ = certificate;
  }

  /**
   * Sets the key.
   * 
   * @param key
   *          the key to set
   */
  public void setKey(Key key) {
    key_ = key;
  }

}
