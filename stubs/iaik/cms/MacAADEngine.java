// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public interface MacAADEngine {

	void setAdditionalAuthData(byte[] additionalAuthData);

	byte[] getMac() throws CMSCryptoException;
}
