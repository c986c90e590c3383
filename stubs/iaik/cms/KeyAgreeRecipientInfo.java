// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import java.security.PublicKey;

public class KeyAgreeRecipientInfo extends RecipientInfo {

	public KeyIdentifier getOriginator() {
		throw new UnsupportedOperationException("KeyAgreeRecipientInfo stand-in");
	}

	public void initOriginatorKey(PublicKey key, Object parameters) {
		throw new UnsupportedOperationException("KeyAgreeRecipientInfo stand-in");
	}

	void a(PublicKey key, Object parameters) {
		throw new UnsupportedOperationException("KeyAgreeRecipientInfo stand-in");
	}
}
