/*
 * Checks the PKCS#11 layer on one blank SoftHSM token opened as an AKIS card: what the context
 * holds after the modules start, how login reacts to a wrong PIN and to a closed session, PIN and
 * PUK changes, a PIN reset by PUK, and setHardToken writing a PUK that was encrypted to the card's
 * key. The tests run in order and share the token. Tests 2 and 3 end with TestToken's PIN and PUK
 * back in place and the session logged out, so each later test starts from the same state. Test 4
 * generates the key pair it encrypts to and leaves the token's PUK changed.
 */
package com.lormelix.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lormelix.TestToken;
import com.lormelix.blo.ImportToCardBLO;
import com.lormelix.blo.InitializePinBLO;
import com.lormelix.cardmanager.SmartCard;
import com.lormelix.context.EtugramContext;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.iaik.GenerateKeyPair;
import com.lormelix.utils.SecurityUtil;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Pkcs11ModuleServiceTest {

	@BeforeAll
	static void blankCard() throws Exception {
		TestToken.openBlankAkisCard();
	}

	private static Session session() {
		return EtugramContext.getPkcs11Session();
	}

	@Test
	@Order(1)
	void moduleStartReadsTheToken() throws Exception {
		// The serial is read as 16 lowercase hexadecimal characters.
		assertTrue(EtugramContext.getHardTokenSN().matches("[0-9a-f]{16}"));
		assertTrue(EtugramContext.getHardTokenModel().contains("SoftHSM"));
		assertEquals("SoftHSM project", EtugramContext.getManufacturerId());
		assertNull(EtugramContext.getSignerCert());
		// With no certificate on the token, getCertificate returns this fixed text rather than
		// base64.
		assertEquals("Aktivasyon", new SmartCard().getCertificate());
		JSONObject tokens = new JSONObject(new SmartCard().getTokenList());
		assertEquals(0, tokens.getInt("errorCode"));
		assertEquals("LORMELIX", tokens.getJSONArray("Tokens").getString(0));
	}

	@Test
	@Order(2)
	void loginTakesOnlyTheRightPin() throws Exception {
		EtugramCardException wrong = assertThrows(EtugramCardException.class,
				() -> SecurityUtil.loginSession(session(), "9999".toCharArray(), true));
		// The code of a wrong-PIN exception is 60.
		assertEquals(60, wrong.getCode());
		SecurityUtil.loginSession(session(), TestToken.PIN.toCharArray(), true);
		assertTrue(EtugramContext.isLogged());
		// After a login the context keeps the PIN given to it.
		assertEquals(TestToken.PIN, new String(EtugramContext.getTokenPassword()));
		SecurityUtil.logoutSession(session());

		// a session whose handle went invalid: the modules start again and the new session logs in
		Session closed = session();
		// The context still holds this handle after it is closed.
		closed.closeSession();
		EtugramContext.setLogged(false);
		// The closed session is passed in, yet the checks read session(), the context's current
		// session.
		SecurityUtil.loginSession(closed, TestToken.PIN.toCharArray(), true);
		assertTrue(EtugramContext.isLogged());
		SecurityUtil.logoutSession(session());
	}

	@Test
	@Order(3)
	void pinAndPukChangeAndPinResetByPuk() throws Exception {
		ImportToCardBLO blo = new ImportToCardBLO();
		SecurityUtil.loginSession(session(), TestToken.PIN.toCharArray(), true);
		blo.changePin(TestToken.PIN, "1357");
		blo.changePuk(TestToken.PUK, "24680");
		new InitializePinBLO().initializePin("24680", "8642");
		// After the reset by PUK the earlier PIN 1357 no longer logs in.
		assertThrows(EtugramCardException.class, () -> SecurityUtil.loginSession(session(), "1357".toCharArray(), true));
		SecurityUtil.loginSession(session(), "8642".toCharArray(), true);
		// PIN and PUK are set back to TestToken's values so later tests can log in with them.
		blo.changePin("8642", TestToken.PIN);
		blo.changePuk("24680", TestToken.PUK);
		SecurityUtil.loginSession(session(), TestToken.PIN.toCharArray(), true);
		SecurityUtil.logoutSession(session());
	}

	@Test
	@Order(4)
	void setHardTokenTakesThePukEncryptedToTheCardKey() throws Exception {
		new GenerateKeyPair().generateKeyPair(EtugramContext.getPkcs11Lib(), TestToken.PIN, "rsaPubKey", "rsaPrivKey");
		RSAPublicKey key = (RSAPublicKey) SecurityUtil.findX509PublicKey(session());
		// Modulus and exponent are read as unsigned bytes to rebuild a JCA key from the token's
		// public key.
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, key.getModulus().getByteArrayValue()),
				new BigInteger(1, key.getPublicExponent().getByteArrayValue())));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// PKCS#1 v1.5 encryption of the new PUK "97531" to the token's key.
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("97531".getBytes()));
		// setHardToken reads base64 text whose bytes are again base64 (decryptPUK decodes it once more)
		String encryptedPuk = Base64.getEncoder().encodeToString(encrypted.getBytes(StandardCharsets.UTF_8));

		SecurityUtil.loginSession(session(), TestToken.PIN.toCharArray(), true);
		JSONObject result = new JSONObject(new SmartCard().setHardToken(encryptedPuk));
		assertEquals(0, result.getInt("errorCode"), result.optString("error"));
		// The modules are restarted so the PUK is checked on a new session.
		SecurityUtil.initSecurityModules();
		// In IAIK's wrapper login(false, ...) logs in as security officer, so a successful login
		// shows that the PUK is now 97531.
		session().login(false, "97531".toCharArray());
		session().logout();
	}
}
