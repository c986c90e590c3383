// Stand-in for the IAIK PKCS#11 wrapper's Module, over the served low-level wrapper (org.xipki ipkcs11wrapper).
package iaik.pkcs.pkcs11;

import java.io.IOException;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Implementation;

public class Module {

	private static boolean wrapperLoaded = false;

	private final PKCS11 pkcs11;

	private Module(PKCS11 pkcs11) {
		this.pkcs11 = pkcs11;
	}

	public static Module getInstance(String pkcs11ModulePath) throws IOException {
		return getInstance(pkcs11ModulePath, null);
	}

	/** Loads the native wrapper once (from java.library.path when no path is given), then the PKCS#11 module. */
	public static synchronized Module getInstance(String pkcs11ModulePath, String pkcs11WrapperPath) throws IOException {
		if (!wrapperLoaded) {
			if (pkcs11WrapperPath == null) {
				System.loadLibrary("pkcs11wrapper");
			} else {
				System.load(pkcs11WrapperPath);
			}
			PKCS11Implementation.initializeLibrary();
			wrapperLoaded = true;
		}
		return new Module(new PKCS11Implementation(pkcs11ModulePath));
	}

	public PKCS11 getPKCS11Module() {
		return pkcs11;
	}

	public void initialize(Object initArgs) throws TokenException {
		TokenException.call(() -> {
			pkcs11.C_Initialize(initArgs, true);
			return null;
		});
	}

	public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
		long[] ids = TokenException.call(() -> pkcs11.C_GetSlotList(tokenPresent));
		Slot[] slots = new Slot[ids.length];
		for (int i = 0; i < ids.length; i++) {
			slots[i] = new Slot(pkcs11, ids[i]);
		}
		return slots;
	}
}
