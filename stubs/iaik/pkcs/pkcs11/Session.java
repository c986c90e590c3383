// Stand-in for the IAIK PKCS#11 wrapper's Session, over the served low-level wrapper (org.xipki ipkcs11wrapper).
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.Object;
import iaik.pkcs.pkcs11.wrapper.PKCS11;

public class Session {

	private final PKCS11 pkcs11;
	private final long handle;

	Session(PKCS11 pkcs11, long handle) {
		this.pkcs11 = pkcs11;
		this.handle = handle;
	}

	/** userType true logs in the user, false the security officer. */
	public void login(boolean userType, char[] pin) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_Login(handle, userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin, true);
			return null;
		});
	}

	public void logout() throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_Logout(handle);
			return null;
		});
	}

	public void closeSession() throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_CloseSession(handle);
			return null;
		});
	}

	public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_SetPIN(handle, oldPin, newPin, true);
			return null;
		});
	}

	public void initPIN(char[] pin) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_InitPIN(handle, pin, true);
			return null;
		});
	}

	public void findObjectsInit(Object template) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_FindObjectsInit(handle, template.toCkAttributes(), true);
			return null;
		});
	}

	public Object[] findObjects(int maxObjectCount) throws TokenException {
		long[] found = TokenException.call(() -> pkcs11.C_FindObjects(handle, maxObjectCount));
		Object[] objects = new Object[found.length];
		for (int i = 0; i < found.length; i++) {
			objects[i] = Object.read(pkcs11, handle, found[i]);
		}
		return objects;
	}

	public void findObjectsFinal() throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_FindObjectsFinal(handle);
			return null;
		});
	}

	public Object createObject(Object template) throws TokenException {
		long created = TokenException.call(() -> pkcs11.C_CreateObject(handle, template.toCkAttributes(), true));
		return Object.read(pkcs11, handle, created);
	}

	public void destroyObject(Object object) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_DestroyObject(handle, object.getObjectHandle());
			return null;
		});
	}

	/**
	 * Returns nothing, so the handles of the new keys are lost, whereas IAIK's Session returns
	 * them as a KeyPair of key objects.
	 */
	public void generateKeyPair(Mechanism mechanism, Object publicKeyTemplate, Object privateKeyTemplate)
			throws TokenException {
		TokenException.call(() -> pkcs11.C_GenerateKeyPair(handle, mechanism.toCkMechanism(),
				publicKeyTemplate.toCkAttributes(), privateKeyTemplate.toCkAttributes(), true));
	}

	public void signInit(Mechanism mechanism, Key key) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_SignInit(handle, mechanism.toCkMechanism(), key.getObjectHandle(), true);
			return null;
		});
	}

	public byte[] sign(byte[] data) throws TokenException {
		return TokenException.call(() -> pkcs11.C_Sign(handle, data));
	}

	public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_VerifyInit(handle, mechanism.toCkMechanism(), key.getObjectHandle(), true);
			return null;
		});
	}

	public void verify(byte[] data, byte[] signature) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_Verify(handle, data, signature);
			return null;
		});
	}

	public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_EncryptInit(handle, mechanism.toCkMechanism(), key.getObjectHandle(), true);
			return null;
		});
	}

	public byte[] encrypt(byte[] data) throws TokenException {
		return TokenException.call(() -> pkcs11.C_Encrypt(handle, data));
	}

	public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_DecryptInit(handle, mechanism.toCkMechanism(), key.getObjectHandle(), true);
			return null;
		});
	}

	public byte[] decrypt(byte[] data) throws TokenException {
		return TokenException.call(() -> pkcs11.C_Decrypt(handle, data));
	}

	public Key deriveKey(Mechanism mechanism, Key baseKey, Key template) throws TokenException {
		long derived = TokenException.call(() -> pkcs11.C_DeriveKey(handle, mechanism.toCkMechanism(),
				baseKey.getObjectHandle(), template.toCkAttributes(), true));
		return (Key) Object.read(pkcs11, handle, derived);
	}
}
