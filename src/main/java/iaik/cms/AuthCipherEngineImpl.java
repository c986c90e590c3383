/*
 * Holds additional authenticated data for an authenticated cipher and exposes the inherited
 * cipher_, so callers encrypt through it and then read the MAC from that same cipher.
 */
package iaik.cms;

import javax.crypto.Cipher;

class AuthCipherEngineImpl extends CipherEngineImpl implements AuthCipherEngine {
	
    private byte[] mac;
    private byte[] additionalAuthData;

    public void setMac(byte[] mac) {
	this.mac = mac;
    }

    public void setAdditionalAuthData(byte[] additionalAuthData) {
	this.additionalAuthData = additionalAuthData;
    }

    public byte[] getMac() throws CMSCryptoException {
	// The MAC comes from the cipher_ state on each call, not from the mac field.
	return db.getMac(cipher_);
    }

    public Cipher getCipher() {
	return cipher_;
    }
    
    public byte[] getAdditionalAuthData() {
	return additionalAuthData;
    }

    public AuthCipherEngineImpl() {
    }
     
}
