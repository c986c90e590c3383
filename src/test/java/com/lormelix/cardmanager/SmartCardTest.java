package com.lormelix.cardmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lormelix.LormeLixMainApplication;
import com.lormelix.TestToken;
import com.lormelix.blo.ImportToCardBLO;
import com.lormelix.blo.InitializePinBLO;
import com.lormelix.context.EtugramContext;
import com.lormelix.dto.CompleteRequestDTO;
import com.lormelix.dto.GetRequestDTO;
import com.lormelix.dto.SendPukRequestDTO;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.model.CompleteRequestResponseModel;
import com.lormelix.model.GetResponseModel;
import com.lormelix.model.SendPukResponseModel;
import com.lormelix.service.CMService;
import com.lormelix.utils.SecurityUtil;

import cm.CmStandIn;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.swing.JTextField;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The card jobs through SmartCard and the CM service, below the screens' dialogs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmartCardTest {

	private static final String NEW_PIN = "1357";
	private static CmStandIn cm;
	/**
	 * Set from the CM's answer in test 2 after the token's PUK has been changed to it.
	 */
	private static String puk;
	/**
	 * Always the token's current PIN; each test that changes the PIN updates it.
	 */
	private static String pin = TestToken.PIN;
	private final SmartCard smartCard = new SmartCard();
	private final CMService cmService = new CMService();

	@BeforeAll
	static void blankCardAndCm() throws Exception {
		cm = CmStandIn.start(0, Path.of("stubs/cm/issue-codes.properties"));
		// fetchDataFromApi reads cm.url on each call, so setting it here before any request is
		// enough.
		System.setProperty("cm.url", cm.url());
		TestToken.openBlankAkisCard();
	}

	@AfterAll
	static void stopCm() {
		cm.stop();
	}

	/** The request executeImportCertificate posts, then the certificate the CM answers. */
	private GetResponseModel getRequest(String csr, String issueCode) throws Exception {
		GetRequestDTO request = new GetRequestDTO();
		request.setHardTokenSN(EtugramContext.getHardTokenSN());
		// Only the first word of the model is sent: a model "A B" is posted as "A".
		request.setHardTokenModel(EtugramContext.getHardTokenModel().split(" ")[0]);
		request.setCsr(csr);
		request.setIssueCode(issueCode);
		request.setCaKey(EtugramContext.getCaKey());
		// The cast holds because CMService maps "/getrequest" to GetResponseModel.
		return (GetResponseModel) cmService.fetchDataFromApi("/getrequest", "POST", request);
	}

	private static BigInteger tokenModulus() throws Exception {
		SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
		RSAPublicKey key = (RSAPublicKey) SecurityUtil.findX509PublicKey(EtugramContext.getPkcs11Session());
		// The signum 1 reads the modulus bytes as unsigned, so a leading byte of 0x80 or more does
		// not make the number negative.
		return new BigInteger(1, key.getModulus().getByteArrayValue());
	}

	private static PKCS10CertificationRequest csr(JSONObject json) throws Exception {
		// errorCode 0 is success; on failure the JSON's error text becomes the assertion message.
		assertEquals(0, json.getInt("errorCode"), json.optString("error"));
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(json.getString("csr")));
		// Verified with the CSR's own public key, which shows the token's matching private key
		// signed it.
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
		return csr;
	}

	private static BigInteger modulus(PKCS10CertificationRequest csr) throws Exception {
		return org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(csr.getSubjectPublicKeyInfo().parsePublicKey())
				.getModulus();
	}

	@Test
	@Order(1)
	void csrOnBlankCardGeneratesTheKeyPair() throws Exception {
		PKCS10CertificationRequest csr = csr(smartCard.getCSR(pin));
		assertEquals(new X500Name("CN=,C=TR"), csr.getSubject());
		// The CSR's key equals the token's public key, so getCSR generated the key pair on the
		// blank token.
		assertEquals(tokenModulus(), modulus(csr));
		// Logged out so the wrong-PIN call below starts from a logged-out session.
		SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());

		JSONObject wrongPin = smartCard.getCSR("9999");
		assertEquals(1, wrongPin.getInt("errorCode"));
		assertEquals("Hatalı PIN!", wrongPin.getString("error"));
	}

	@Test
	@Order(2)
	void blankCardInitialisationImportsTheCertificate() throws Exception {
		GetResponseModel issued = getRequest(smartCard.getCSR(pin).getString("csr"), "TR1001");
		assertEquals(0, issued.getResultCode());
		// This PUK is written to the token below and must match what tests 4 and 5 receive.
		puk = issued.getPuk();
		// SmartCard.importCard on a blank card, with the new PIN its form would ask for
		SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
		ImportToCardBLO blo = new ImportToCardBLO();
		// a card that is not the one read at the start takes no certificate
		String tokenSN = EtugramContext.getHardTokenSN();
		// With a serial other than the one read at start, importToCard throws with code 27; the
		// real serial is restored before the import that must succeed.
		EtugramContext.setHardTokenSN("0000000000000000");
		assertEquals(27, assertThrows(EtugramCardException.class,
				() -> blo.importToCard(issued.getCertificateB64(), EtugramContext.getPkcs11Path(), pin, false)).getCode());
		EtugramContext.setHardTokenSN(tokenSN);
		blo.importToCard(issued.getCertificateB64(), EtugramContext.getPkcs11Path(), pin, false);
		blo.changePin(pin, NEW_PIN);
		// Kept in step with the token, and used for the login on the next line before changePuk.
		pin = NEW_PIN;
		SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
		// From here on the token's PUK is the CM's value, which the reset by security code in test
		// 4 relies on.
		blo.changePuk(TestToken.PUK, puk);
		// The issue code is the path's trailing segment, which modelOf matches by prefix.
		CompleteRequestResponseModel completed = (CompleteRequestResponseModel) cmService
				.fetchDataFromApi("/complaterequest/TR1001", "POST", new CompleteRequestDTO());
		assertEquals(0, completed.getResultCode());

		// Reread so the context's signer certificate is the one just imported.
		SecurityUtil.initSecurityModules();
		X509Certificate cert = EtugramContext.getSignerCert();
		assertEquals(tokenModulus(), ((RSAKey) cert.getPublicKey()).getModulus());
		// Exactly one certificate, so the import added no second one.
		assertEquals(1, SecurityUtil.finX509Certs(EtugramContext.getPkcs11Session()).length);
	}

	@Test
	@Order(3)
	void welcomeScreenShowsTheCertificate() throws Exception {
		SecurityUtil.initSecurityModules();
		JSONObject certInfo = smartCard.getCertInfo();
		List<String> shown = new ArrayList<>();
		// Only text fields are collected, in component order; positions 0, 1 and 3 are checked and
		// six fields are expected.
		for (java.awt.Component field : LormeLixMainApplication.certInfoPanel(certInfo).getComponents()) {
			if (field instanceof JTextField) {
				shown.add(((JTextField) field).getText());
			}
		}
		assertEquals("10000000146", shown.get(0));
		assertEquals("Ayşe Yılmaz", shown.get(1));
		// The fourth field shows the serial number in hexadecimal, hence radix 16.
		assertEquals(EtugramContext.getSignerCert().getSerialNumber(), new BigInteger(shown.get(3), 16));
		assertEquals(6, shown.size());
		assertTrue(EtugramContext.isRenew());
	}

	@Test
	@Order(4)
	void pinResetBySecurityCode() throws Exception {
		SendPukRequestDTO request = new SendPukRequestDTO();
		request.setCaKey(EtugramContext.getCaKey());
		request.setCodeType("MOBILE");
		SendPukResponseModel sent = (SendPukResponseModel) cmService.fetchDataFromApi("/sendpuk", "POST", request);
		// SmartCard.showPinDialog takes the code only when its MD5 is the one the CM sent
		assertTrue(SecurityUtil.getMd5(puk).equalsIgnoreCase(sent.getEncryptedPUK()));
		// The MD5 of another code must differ, so the match above is not a trivial one.
		assertNotEquals(SecurityUtil.getMd5("000000"), sent.getEncryptedPUK());
		new InitializePinBLO().initializePin(puk, "2468");
		// Kept in step with the PIN set by initializePin.
		pin = "2468";
		SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
	}

	@Test
	@Order(5)
	void renewalReplacesTheCertificate() throws Exception {
		SecurityUtil.initSecurityModules();
		smartCard.getCertInfo();
		// Kept so the assertion after the import can show that the certificate was replaced.
		BigInteger oldSerial = EtugramContext.getSignerCert().getSerialNumber();
		SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
		PKCS10CertificationRequest csr = csr(smartCard.getCSR(pin));
		// The renewal CSR carries the key of the existing certificate, so renewal keeps the key
		// pair.
		assertEquals(((RSAKey) EtugramContext.getSignerCert().getPublicKey()).getModulus(), modulus(csr));
		// getRequest takes base64 text, so the parsed CSR is encoded again.
		GetResponseModel renewed = getRequest(Base64.getEncoder().encodeToString(csr.getEncoded()), "TR1001");
		assertEquals(0, renewed.getResultCode());
		// Renewal returns the PUK issued in test 2 rather than a new one.
		assertEquals(puk, renewed.getPuk());
		JSONObject imported = smartCard.importCard(renewed.getCertificateB64(), pin, renewed.getPuk());
		assertEquals(0, imported.getInt("errorCode"), imported.optString("error"));

		SecurityUtil.initSecurityModules();
		assertNotEquals(oldSerial, EtugramContext.getSignerCert().getSerialNumber());
		SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
		// Still one certificate after the renewal, so the old one did not stay next to the new
		// one.
		assertEquals(1, SecurityUtil.finX509Certs(EtugramContext.getPkcs11Session()).length);
	}

	@Test
	@Order(6)
	void facadeCallsForAnEmbeddingCaller() throws Exception {
		SecurityUtil.initSecurityModules();
		X509Certificate cert = EtugramContext.getSignerCert();
		// The returned base64 is decoded with the MIME decoder, which also accepts text broken
		// into lines.
		assertArrayEquals(cert.getEncoded(), Base64.getMimeDecoder().decode(smartCard.getCertificate()));

		// Logged out so each login call below starts from the same state.
		SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
		// An empty PIN gives code 95 and a wrong one 60, the same code SecurityUtil.loginSession
		// throws in Pkcs11ModuleServiceTest.
		assertEquals(95, new JSONObject(smartCard.login("")).getInt("errorCode"));
		assertEquals(60, new JSONObject(smartCard.login("0000")).getInt("errorCode"));
		assertEquals("true", new JSONObject(smartCard.login(pin)).getString("login"));

		// SmartCard.sign below its PIN dialog: the hash value is hashed and signed as PKCS#1 v1.5 DigestInfo
		byte[] data = "belge".getBytes();
		RSAPrivateKey key = (RSAPrivateKey) SecurityUtil.findX509PrivateKey(EtugramContext.getPkcs11Session());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Applying the public key undoes the private-key operation and leaves the padded
		// DigestInfo for the check below.
		rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
		// Each pair holds the name signHash takes and the JCA name of the same digest.
		for (String[] algorithm : new String[][] { { "SHA256", "SHA-256" }, { "SHA1", "SHA-1" } }) {
			byte[] signature = SecurityUtil.signHash(EtugramContext.getPkcs11Session(), key, data, algorithm[0]);
			DigestInfo digestInfo = DigestInfo.getInstance(rsa.doFinal(signature));
			assertArrayEquals(MessageDigest.getInstance(algorithm[1]).digest(data), digestInfo.getDigest());
		}

		// getLogFile gives the log as base64; the entry written by the import in test 5 must be in
		// it.
		String log = new String(Base64.getMimeDecoder().decode(new JSONObject(smartCard.getLogFile()).getString("logFile")));
		assertTrue(log.contains("--Call importCard"));
	}
}
