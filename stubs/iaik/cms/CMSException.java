// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public class CMSException extends Exception {

	public CMSException(String message) {
		super(message);
	}
}
