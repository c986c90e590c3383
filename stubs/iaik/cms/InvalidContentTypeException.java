// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public class InvalidContentTypeException extends CMSSignatureException {

	public InvalidContentTypeException() {
		super((String) null);
	}
}
