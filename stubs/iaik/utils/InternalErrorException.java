// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.utils;

public class InternalErrorException extends RuntimeException {

	public InternalErrorException(Exception cause) {
		super(cause);
	}
}
