// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public class InvalidContentHashException extends CMSSignatureException {

	public InvalidContentHashException() {
		this(null);
	}

	public InvalidContentHashException(String message) {
		super(message);
	}
}
