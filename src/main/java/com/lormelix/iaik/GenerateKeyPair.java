package com.lormelix.iaik;

import com.lormelix.context.EtugramContext;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.utils.SecurityUtil;

/**
 * Generates the card's RSA-2048 key pair through the PKCS#11 provider (SecurityUtil.genKeyPairWithJCE)
 * on the slot in use.
 */
public class GenerateKeyPair {

	/**
	 * The slot is the one EtugramContext holds; the PIN reaches the provider as a char array.
	 */
	public void generateKeyPair(String pkcs11lib, String pin, String publicKeyLabel, String privateKeyLabel)
			throws EtugramCardException {
		SecurityUtil.genKeyPairWithJCE(pkcs11lib, EtugramContext.getSlotID(), pin.toCharArray());
	}
}
