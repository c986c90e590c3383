// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public class CMSRuntimeException extends RuntimeException {

	public CMSRuntimeException(String message) {
		super(message);
	}

	public CMSRuntimeException(String message, Exception cause) {
		super(message, cause);
	}
}
