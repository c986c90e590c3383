// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public class CMSSignatureException extends Exception {

	public CMSSignatureException(String message) {
		super(message);
	}

	public CMSSignatureException(Exception cause) {
		super(cause);
	}

	public CMSSignatureException(String message, Exception cause, CertificateIdentifier signer) {
		super(message, cause);
	}

	public CMSSignatureException(Exception cause, CertificateIdentifier signer) {
		super(cause);
	}
}
