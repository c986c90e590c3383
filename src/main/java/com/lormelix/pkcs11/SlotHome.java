/*
 * Wraps a PKCS#11 AuthProvider: the constructor registers it with java.security.Security,
 * getKeyStore lazily builds one cached "PKCS11" KeyStore from it, and the generate, store, get and
 * delete methods all go through that cached store. The same callback-based protection parameter
 * serves both the KeyStore.Builder and every setEntry/getEntry call, so the handler is asked for
 * credentials whenever the token needs them. initTLS logs in and points the JSSE default key store
 * at the provider; addCert runs it before rewriting an entry's chain. removeProvider or destroy
 * unregisters the provider by name.
 */
package com.lormelix.pkcs11;

import com.lormelix.exception.EtugramCardException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class SlotHome {

    /**
     * Null until the first getKeyStore call, then reused for every later operation; nothing in
     * this class resets it.
     */
    private KeyStore keyStore;
    private final KeyStore.ProtectionParameter protectionParameter;
    /**
     * Also handed straight to provider.login in initTLS, besides being wrapped in
     * protectionParameter.
     */
    final CallbackHandler callbackHandler;

    /**
     * PKCS#11 attribute templates that pair an attribute type such as CKA_CLASS or CKA_TOKEN with
     * the value an object must have.
     */
    private static final CK_ATTRIBUTE ATTR_CLASS_CERT = new CK_ATTRIBUTE(
            PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE);
    private static final CK_ATTRIBUTE ATTR_CLASS_PKEY = new CK_ATTRIBUTE(
            PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY);
    private static final CK_ATTRIBUTE ATTR_CLASS_SKEY = new CK_ATTRIBUTE(
            PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY);
    private static final CK_ATTRIBUTE ATTR_X509_CERT_TYPE =
            new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, 
            PKCS11Constants.CKC_X_509);
    private static final CK_ATTRIBUTE ATTR_TOKEN_TRUE =
            new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
    private static CK_ATTRIBUTE ATTR_SKEY_TOKEN_TRUE = ATTR_TOKEN_TRUE;
    private static final CK_ATTRIBUTE ATTR_TRUSTED_TRUE =
            new CK_ATTRIBUTE(PKCS11Constants.CKA_TRUSTED, true);
    private static final CK_ATTRIBUTE ATTR_PRIVATE_TRUE =
            new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true);
    private static final long NO_HANDLE = -1L;
    private static final long FINDOBJECTS_MAX = 100L;
    private static final String ALIAS_SEP = "/";
    private static final boolean NSS_TEST = false;
    private static boolean CKA_TRUSTED_SUPPORTED = true;
    public final AuthProvider provider;

    /**
     * If a provider with the same name is already installed, Security.addProvider leaves the
     * provider list unchanged.
     */
    SlotHome(CallbackHandler cbh, AuthProvider provider) {
        this.protectionParameter = new KeyStore.CallbackHandlerProtection(cbh);
        this.callbackHandler = cbh;
        this.provider = provider;
        Security.addProvider(provider);
    }

    public void removeProvider() {
        Security.removeProvider(provider.getName());
    }

    /**
     * The first call builds the store with KeyStore.Builder, which loads it from the token through
     * the provider; builder failures surface as KeyStoreException.
     */
    public KeyStore getKeyStore() throws KeyStoreException {
        if (keyStore != null) {
            return keyStore;
        }
        KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11",
                provider, protectionParameter);
        keyStore = builder.getKeyStore();
        return keyStore;
    }

    /**
     * Creates an RSA pair of the given modulus size on the token's provider. Any failure goes to
     * handleException with code 1, and null is returned if that call returns normally.
     */
    public KeyPair generate(int keysize) throws KeyStoreException, EtugramCardException {
        try {
            KeyStore ks = getKeyStore();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", provider);
            kpg.initialize(keysize);
            return kpg.generateKeyPair();
        } catch (Exception ex) {
            EtugramCardException.handleException(ex, 1);
            return null;
        }
    }

    /**
     * PrivateKeyEntry rejects a null key or an empty chain; those errors, like KeyStore failures,
     * are caught and reported with code 12.
     */
    public void store(PrivateKey privateKey, Certificate[] chain, String label)
            throws KeyStoreException, EtugramCardException {
        try {
            KeyStore.Entry entry = new KeyStore.PrivateKeyEntry(privateKey, chain);
            KeyStore kst = getKeyStore();
            kst.setEntry(label, entry, protectionParameter);
        } catch (Exception ex) {
            EtugramCardException.handleException(ex, 12);
        }
    }

    /**
     * Only KeyStoreException is mapped, here to code 13; runtime exceptions propagate unchanged.
     */
    public void delete(String label) throws EtugramCardException {
        try {
            KeyStore kst = getKeyStore();
            kst.deleteEntry(label);
        } catch (KeyStoreException ex) {
            EtugramCardException.handleException(ex, 13);
        }
    }

    /**
     * Passes the key with a fixed password to setKeyEntry; KeyStore errors propagate without
     * error-code mapping.
     */
    public void store(PublicKey publicKey, Certificate[] chain, String label)
            throws KeyStoreException {
        KeyStore kst = getKeyStore();
        kst.setKeyEntry(label, publicKey, "1234".toCharArray(), chain);
    }

    /**
     * Stores any entry type directly, so its exceptions reach the caller unmapped.
     */
    public void store(KeyStore.Entry entry, String label)
            throws KeyStoreException {
        getKeyStore().setEntry(label, entry, protectionParameter);
    }

    public void store(PrivateKey privateKey, CertPath certPath, String label)
            throws KeyStoreException, EtugramCardException {
        // Keeps the path's order, so its first certificate lands at chain[0], the position the
        // private key is paired with.
        Certificate[] chain = certPath.getCertificates().toArray(new Certificate[0]);
        store(privateKey, chain, label);
    }

    /**
     * Returns null when the alias is absent; the entry type depends on what the token holds.
     */
    public KeyStore.Entry getEntry(String alias) throws NoSuchAlgorithmException,
            UnrecoverableEntryException, KeyStoreException {
        return getKeyStore()
                .getEntry(alias, protectionParameter);
    }

    // Replaces the first certificate of the alias' chain and stores the entry again.
    public void addCert(String alias, Certificate cert) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, Exception {
        this.initTLS();
        KeyStore keyStr;
        KeyStore.PrivateKeyEntry keyEntr;
        Certificate chain[];
        keyStr = this.getKeyStore();
        keyStr.aliases();

        keyEntr = (KeyStore.PrivateKeyEntry) keyStr.getEntry(alias,
                protectionParameter);
        chain = keyStr.getCertificateChain(alias);
        // Only the leaf is replaced: a chain [leaf, CA] becomes [cert, CA].
        chain[0] = cert;
        // Goes through the private-key overload, so failures are reported with code 12.
        this.store(keyEntr.getPrivateKey(), chain, alias);
    }

    /**
     * A missing alias gives null; an entry of another type makes the cast throw
     * ClassCastException.
     */
    public KeyStore.PrivateKeyEntry GetPrivateKeyEntry(String alias) throws NoSuchAlgorithmException,
            UnrecoverableEntryException, KeyStoreException {
        return (KeyStore.PrivateKeyEntry) getKeyStore()
                .getEntry(alias, protectionParameter);
    }

    // Logs in and points the default JSSE key store at this PKCS#11 provider.
    public void initTLS() throws LoginException {
        final String providerName = provider.getName();
        // The subject is null, so the handler alone supplies the PIN.
        provider.login(null, callbackHandler);
        System.setProperty("javax.net.ssl.keyStoreType", "pkcs11");
        System.setProperty("javax.net.ssl.keyStoreProvider", providerName);
        // JSSE reads "NONE" as a store that is not loaded from a file, which lets the PKCS#11
        // store be used.
        System.setProperty("javax.net.ssl.keyStore", "NONE");
        System.setProperty("javax.net.ssl.trustStore", "NONE");
    }

    /**
     * Does the same as removeProvider but is package-private.
     */
    void destroy() {
        Security.removeProvider(provider.getName());
    }

    /**
     * Returns null for an unreadable file or content that is not an X.509 certificate;
     * try-with-resources closes the stream on every path.
     */
    public Certificate importCertificate(File file) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificate(inputStream);
        } catch (CertificateException | IOException e) {
            return null;
        }
    }

    /**
     * Joins alias, canonical issuer name and serial with "/", e.g. alias "key1", issuer "cn=ca",
     * serial 42 gives "key1/cn=ca/42".
     */
    private String getID(String alias, X509Certificate cert) {
        X500Principal issuer = cert.getIssuerX500Principal();
        BigInteger serialNum = cert.getSerialNumber();
        return alias + ALIAS_SEP + issuer.getName(X500Principal.CANONICAL)
                + ALIAS_SEP + serialNum.toString();
    }
}
