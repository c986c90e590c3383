package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

class EncryptedContentOutputStream extends OutputStream {
    private OutputStream out;
    private OutputStream encryptedOut;
    private AlgorithmID contentEncryptionAlgorithm;
    private Cipher cipher;
    private SecurityProvider securityProvider;
    private boolean passThroughClose = true;
    private ObjectID contentType;
    private boolean headerWritten;
    private AuthCipherEngine authCipherEngine;
    private byte[] additionalAuthData;
    boolean authenticated;

    // debug flag
    private static boolean debug;
    static {
        debug = DebugCMS.getDebugMode() && debug;
    }

    /**
     * Every write path starts by emitting the SEQUENCE header, so the content type and algorithm
     * must be known before the first byte is written.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        writeHeader();
        // The cipher must already be set up by one of the setupCipher methods; with no cipher this
        // call fails.
        byte[] result = cipher.update(b, off, len);
        // A block cipher may hold input back until a full block is available, so an empty or null
        // result is normal and is skipped.
        if (result != null && result.length > 0) encryptedOut.write(result);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(int b) throws IOException {
        byte[] arr = new byte[1];
        // Only the low 8 bits are kept, as the OutputStream contract requires; for example 0x1FF
        // is written as 0xFF.
        arr[0] = (byte) (b & 255);
        write(arr, 0, 1);
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("ContentType: " + contentType.getName() + "\n");
        result.append("ContentEncryptionAlgorithm: "
		      + contentEncryptionAlgorithm + "\n");
        return result.toString();
    }

    /**
     * Setup the underlying cipher.
     *
     * @param encryptionAlgorithm the encryption algorithm to be used for 
     * creating the ciphertext.
     * @param cek the content encryption key to be used for creating the ciphertext.
     * @param params the parameters to initialize the underlying cipher.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */ 
    public void setupCipher(AlgorithmID encryptionAlgorithm, Key cek,
			    AlgorithmParameterSpec params) 
	throws InvalidAlgorithmParameterException, InvalidKeyException, 
	    NoSuchAlgorithmException {
	// A null provider field means the default SecurityProvider is used, and the field itself stays
	// null.
	SecurityProvider securityProvider = this.securityProvider;
	if (securityProvider == null) {
	    securityProvider = SecurityProvider.getSecurityProvider();
	}
	
        // Kept as a copy, because writeHeader later encodes this algorithm, possibly with
        // parameters the provider sets during cipher setup.
        contentEncryptionAlgorithm = (AlgorithmID) encryptionAlgorithm.clone();
	// setAuthenticated and any additional authenticated data must be set before this call, or a
	// plain cipher is created instead of an authenticated one.
	if (authenticated) {
            authCipherEngine = securityProvider.
		getAuthCipherEngine(contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, cek, params, additionalAuthData);
	    cipher = authCipherEngine.getCipher();

	} else {
	    cipher = securityProvider.
		getCipher(contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, cek, params);
	}

    }

    /**
     * Setup the underlying cipher.
     *
     * @param encryptionAlgorithm the encryption algorithm to be used for 
     * creating the ciphertext.
     * @param secret the secret to be used for the cipher.
     * @param params the parameters to be used to initialize the underlying cipher.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public void setupCipher(AlgorithmID encryptionAlgorithm, Key secret,
			    AlgorithmParameters params) 
	throws InvalidAlgorithmParameterException, InvalidKeyException, 
	    NoSuchAlgorithmException {
	SecurityProvider securityProvider = this.securityProvider;
	if (securityProvider == null) {
	    securityProvider = SecurityProvider.getSecurityProvider();
	}
	
        // Same as the AlgorithmParameterSpec variant; only the parameter type passed to the
        // provider differs.
        contentEncryptionAlgorithm = (AlgorithmID) encryptionAlgorithm.clone();
	
	if (authenticated) {
            authCipherEngine = securityProvider.
		getAuthCipherEngine(contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, secret, params, additionalAuthData);
	    cipher = authCipherEngine.getCipher();

	} else {
	    cipher = securityProvider.getCipher(contentEncryptionAlgorithm, 
						Cipher.ENCRYPT_MODE, 
						secret, 
						params);
	}

	
    }

    /**
     * Setup the underlying cipher.
     * <p>
     * A content encryption key is generated by the used
     * security provider.
     *
     * @param encryptionAlgorithm the encryption algorithm to be used for 
     * creating the ciphertext.
     * @param keysize the length of the content encryption key in bits or -1 if a default
     * keysize should be used.
     * @param params the parameters to be used to initialize the underlying cipher.
     * @return the content encryption key generated by the used security provider.
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    public SecretKey setupCipher(AlgorithmID encryptionAlgorithm, int keysize, 
				    AlgorithmParameterSpec params) 
	throws InvalidAlgorithmParameterException, NoSuchAlgorithmException { 
	SecurityProvider securityProvider = this.securityProvider;
	if (securityProvider == null) {
	    securityProvider = SecurityProvider.getSecurityProvider();
	}
		
	// A keysize of -1 lets the provider pick its default length.
	SecretKey cek = securityProvider.generateKey(encryptionAlgorithm, keysize);
	try {
	    setupCipher(encryptionAlgorithm, cek, params);
	    return cek;
	
	} catch (InvalidKeyException ex) {
	    // Key and parameter failures are reported as NoSuchAlgorithmException, so a caller that
	    // only supplies an algorithm sees a single exception type.
	    throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
	} catch (InvalidAlgorithmParameterException ex) {
	    throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
	}
	
    }

    /**
     * Setup the underlying cipher.
     * <p>
     * A content encryption key is generated by the used
     * security provider.
     *
     * @param encryptionAlgorithm the encryption algorithm to be used for 
     * creating the ciphertext.
     * @param keysize the length of the content encryption key in bits or -1 if a default
     * keysize should be used.
     * @param params the parameters to be used to initialize the underlying cipher.
     * @return the content encryption key generated by the used security provider.
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    public SecretKey setupCipher(AlgorithmID encryptionAlgorithm, int keysize, 
				    AlgorithmParameters params) 
	throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
	SecurityProvider securityProvider = this.securityProvider;
	if (securityProvider == null) {
	    securityProvider = SecurityProvider.getSecurityProvider();
	}
	
	SecretKey cek = securityProvider.generateKey(encryptionAlgorithm, keysize);
	try {
	    setupCipher(encryptionAlgorithm, cek, params);
	    return cek;
	} catch (InvalidKeyException ex) {
	    throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
	} catch (InvalidAlgorithmParameterException ex) {
	    throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
	}			    						
	
    }

    /**
     * Setup the underlying cipher.
     * <p>
     * A content encryption key is generated by the used
     * security provider and initialized for the cipher.
     *
     * @param encryptionAlgorithm the encryption algorithm to be used for 
     * creating the ciphertext.
     * @param keysize the length of the content encryption key in bits or -1 if a default
     * keysize should be used.
     * @return the content encryption key generated by the used security provider.
     * @throws NoSuchAlgorithmException
     */
    public SecretKey setupCipher(AlgorithmID encryptionAlgorithm, 
				    int keysize) 
	throws NoSuchAlgorithmException { 
        try {
	    // The cast picks the AlgorithmParameterSpec overload; a plain null would be ambiguous
	    // between the two overloads.
	    return setupCipher(encryptionAlgorithm, keysize, (AlgorithmParameterSpec) null);
	} catch (InvalidAlgorithmParameterException ex) {
	    throw new NoSuchAlgorithmException(ex.toString());
	}
	
    }

    /**
     * Setup the underlying cipher for content encryption.
     * <p>
     * A content encryption key is generated by the used
     * security provider and initialized for the cipher.
     * The default keysize is used.
     *
     * @param encryptionAlgorithm the encryption algorithm to be used for 
     * creating the ciphertext.
     * @return the content encryption key generated by the used security provider.
     * @throws NoSuchAlgorithmException
     */
    public SecretKey setupCipher(AlgorithmID encryptionAlgorithm) 
	throws NoSuchAlgorithmException {
	// -1 asks for the provider's default key size.
	return setupCipher(encryptionAlgorithm, -1);    
    }

    /**
     * Set a SecurityProvider to be used for setting up the content encryption cipher.
     * <p>
     * @param securityProvider the security provider to be used. A value of <code>null</code> stand for the default <code>SecurityProvider</code>.
     * @see SecurityProvider
     */
    public void setSecurityProvider(SecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }

    public void setPassThroughClose(boolean passThroughClose) {
        this.passThroughClose = passThroughClose;
    }

    void setAuthenticated(boolean authenticated) { 
	this.authenticated = authenticated; 
    }
    
    /**
     * Can be called before or after setupCipher: if the engine already exists, the data is passed
     * on at once; otherwise setupCipher uses the stored value. A null value is never forwarded to
     * an existing engine.
     */
    void setAdditionalAuthData(byte[] additionalAuthData) { 
	this.additionalAuthData = additionalAuthData;
	if (authCipherEngine != null && additionalAuthData != null) {
	    authCipherEngine.setAdditionalAuthData(additionalAuthData);
	}
    }

    public boolean isPassThroughClose() {
        return passThroughClose;
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    /**
     * Returns null when the stream is not authenticated or when getting the MAC fails; the failure
     * is only printed in debug mode. Only call this after close, once doFinal has completed the
     * cipher.
     */
    byte[] getMac() {
	byte[] mac = null;
	if (authCipherEngine != null) {
	    try {
		mac = authCipherEngine.getMac();
	    } catch (Exception ex) {
	        if (debug) {
		    ex.printStackTrace();
		}
	    }
	}
	return mac;
    }

    /**
     * Flushing before any data has been written still writes the header, so the output always
     * starts with a complete header.
     */
    public void flush() throws IOException {
        writeHeader();
        encryptedOut.flush();
    }

    /**
     * Writes the header only once: an indefinite-length SEQUENCE start (0x30 0x80), then the DER
     * content type and the algorithm identifier. The encrypted content follows it; close writes
     * the end-of-contents octets.
     */
    private void writeHeader() throws IOException {
	if (!headerWritten) {
	    // write header
	    out.write(new byte[] {(byte) 0x30, (byte) 0x80});
	    // write content type
	    out.write(DerCoder.encode(contentType));
	    // write encryption algorithm
	    out.write(DerCoder.encode(contentEncryptionAlgorithm.toASN1Object()));
	    headerWritten = true;
	}
    }

    public void close() throws IOException {
	writeHeader();
	byte[] result = null;
	try {
	    // doFinal returns any held-back block and the padding; any cipher failure is rethrown as
	    // an IOException.
	    result = cipher.doFinal();
	} catch (Exception ex) {
	    throw new IOException(ex.toString());
	}

	if (result != null && result.length > 0) {
	    encryptedOut.write(result);
	}
	// The encrypted-content stream is closed before the two end-of-contents octets, so its own
	// encoding is complete before the outer SEQUENCE is terminated.
	encryptedOut.close();
	
	 // write end of SEQUENCE
        out.write(new byte[] {(byte) 0x00, (byte) 0x00});
	

        // When pass-through close is false, the underlying stream stays open so the caller can
        // write more data after this structure.
        if (passThroughClose) {
            out.close();
        }
        
        
    }
    
    public EncryptedContentOutputStream(ObjectID contentType, OutputStream out) {
	this();
	this.contentType = contentType;
        this.out = out;
	// The encrypted data goes to the same underlying stream as the header, wrapped so it is
	// encoded as its own element.
	encryptedOut = new DataOutputStream(out, false, 0, true);
    }

    private EncryptedContentOutputStream() {
    }
    
    
}
