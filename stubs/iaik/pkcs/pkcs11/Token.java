// Stand-in for the IAIK PKCS#11 wrapper's Token, over the served low-level wrapper.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Token {

	public interface SessionType {
		boolean SERIAL_SESSION = true;
	}

	public interface SessionReadWriteBehavior {
		boolean RO_SESSION = false;
		boolean RW_SESSION = true;
	}

	private final PKCS11 pkcs11;
	private final long slotID;

	Token(PKCS11 pkcs11, long slotID) {
		this.pkcs11 = pkcs11;
		this.slotID = slotID;
	}

	public TokenInfo getTokenInfo() throws TokenException {
		return new TokenInfo(TokenException.call(() -> pkcs11.C_GetTokenInfo(slotID)));
	}

	public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
			throws TokenException {
		long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0)
				| (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0);
		// The notify argument is ignored and null is passed, unlike IAIK's Token, which hands the
		// given notify on to C_OpenSession.
		return new Session(pkcs11, TokenException.call(() -> pkcs11.C_OpenSession(slotID, flags, application, null)));
	}
}
