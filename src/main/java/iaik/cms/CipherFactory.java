package iaik.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

class CipherFactory {
    private static Class implClass;
    static Class ownClass;
    
    static {
        try {
            // The java.version string is compared as text, not as a number.
            String versionStr = ((String) System.getProperties().get("java.version"));
            // The IaikJCECipher implementation is chosen only with a newer runtime and provider
            // version 3.17 or higher; anything else uses this class.
            if (versionStr.compareTo("1.2") > 0 && Utils.getIaikProviderVersion() >= 3.17) {
                // java version newer than 1.2 and IAIK provider 3.17 or higher
                implClass = Class.forName("iaik.cms.IaikJCECipher");
            } else {
                implClass = ownClass != null ? ownClass :
                    (ownClass = loadClass("iaik.cms.CipherFactory"));
            }
        } catch (Throwable ex) {
            // fall back to this class
            implClass = ownClass != null ? ownClass :
                (ownClass = loadClass("iaik.cms.CipherFactory"));
        }
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Get a new instance of <code>Cipher</code>.
     *
     * @param algorithm The transformation to use
     * @param securityProviderName the name of the provider to use, or <code>null</code> for the default
     * @return the <code>Cipher</code> instance
     * @exception NoSuchProviderException if the specified provider is not available
     * @exception NoSuchAlgorithmException if the specified algorithm is not available
     * @exception NoSuchPaddingException if padding is requested, but not available
     */
    public Cipher getCipher(String algorithm, String securityProviderName) throws NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException {
        // A null provider name lets the JCA search all installed providers in order of preference.
        if (securityProviderName == null) {
            return Cipher.getInstance(algorithm);
        }
        return Cipher.getInstance(algorithm, securityProviderName);
    }

    /**
     * If the chosen class cannot be created, a plain CipherFactory is returned, so this method
     * never returns null.
     */
    static CipherFactory create() {
        CipherFactory result = null;
        try {
            result = (CipherFactory) implClass.newInstance();
        } catch (Throwable ex) {
            result = new CipherFactory();
        }
        return result;
    }

    public CipherFactory() {
    }
}
