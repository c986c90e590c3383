// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime;

public class SMimeRuntimeException extends RuntimeException {

	public SMimeRuntimeException(String message) {
		super(message);
	}

	public SMimeRuntimeException(String message, Exception cause) {
		super(message, cause);
	}
}
