// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public class CMSParsingException extends CMSException {

	public CMSParsingException(String message) {
		super(message);
	}
}
