package com.lormelix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lormelix.blo.CreateCsrBLO;
import com.lormelix.cardmanager.CardKeyPairGeneration;
import com.lormelix.context.EtugramContext;
import com.lormelix.enums.CardType;
import com.lormelix.utils.SecurityUtil;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Wipe and initialise through CardOperations on a blank SoftHSM token (SOFTHSM2_CONF from surefire). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CardOperationsTest {

	private static final String PIN = "123456";

	@BeforeAll
	static void blankToken() throws Exception {
		// The token is made blank once; the tests then share it in order.
		assertEquals(0, new ProcessBuilder("bash", "stubs/setup.sh", "token").inheritIO().start().waitFor());
	}

	/** The context as CardOperations.main leaves it for a card of this type. */
	private static Session start(int cardType) throws Exception {
		// Any system whose name does not contain windows runs as mac.
		EtugramContext.setOperatingSystem(System.getProperty("os.name").toLowerCase().contains("windows") ? "windows" : "mac");
		EtugramContext.setCardType(cardType);
		SecurityUtil.initSecurityModules();
		// a started program is not logged in yet; this JVM may still be from an earlier test
		SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
		return EtugramContext.getPkcs11Session();
	}

	// first, so the SafeSign card's key pair is generated on the blank token
	@Test
	@Order(1)
	void safeSignInitMakesCsr() throws Exception {
		start(CardType.SAFESIGN);
		String csr = new CreateCsrBLO().createCsr(PIN);
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr));
		// The CSR must verify with the public key it carries.
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
	}

	@Test
	@Order(2)
	void wipeLeavesNoCertificateOrKey() throws Exception {
		Session session = start(CardType.SAFESIGN);
		// Initialisation first, then a certificate, so the wipe has a certificate, a private and a
		// public key to remove.
		CardOperations.initializeCard(PIN);
		SecurityUtil.loginSession(session, PIN.toCharArray(), true);
		storeCertificate();
		assertTrue(SecurityUtil.finX509Certs(session).length > 0);
		assertTrue(SecurityUtil.findPrivateKeys(session).length > 0);
		assertTrue(SecurityUtil.findPublicKeys(session).length > 0);

		CardOperations.wipeCard(PIN);

		// The session logs in again before the counts are read.
		SecurityUtil.loginSession(session, PIN.toCharArray(), true);
		assertEquals(0, SecurityUtil.finX509Certs(session).length);
		assertEquals(0, SecurityUtil.findPrivateKeys(session).length);
		assertEquals(0, SecurityUtil.findPublicKeys(session).length);
	}

	@Test
	@Order(3)
	void akisInitWritesKeyObjects() throws Exception {
		Session session = start(CardType.AKIS);
		// Initialised as an AKIS card, which writes its key objects under fixed labels.
		CardOperations.initializeCard(PIN);
		SecurityUtil.loginSession(session, PIN.toCharArray(), true);
		// the public key is written only after the private one was
		assertTrue(hasKey(SecurityUtil.findPrivateKeys(session), "RSA2048prvkey"));
		assertTrue(hasKey(SecurityUtil.findPublicKeys(session), "RSA2048pubkey"));
		// each card gets a key of its own, not one the program carries
		BigInteger modulus = Arrays.stream(SecurityUtil.findPublicKeys(session)).map(RSAPublicKey.class::cast)
				.map(key -> new BigInteger(1, key.getModulus().getByteArrayValue())).findFirst().get();
		assertNotEquals(new BigInteger(1, new CardKeyPairGeneration().RSA2048mod), modulus);
	}

	/** A key object whose label and ID are both the given text, as CardKeyPairGeneration's templates give them. */
	private static boolean hasKey(iaik.pkcs.pkcs11.objects.Object[] keys, String labelAndId) {
		// The label is compared as characters, the ID as the text's bytes in the platform charset.
		return Arrays.stream(keys).map(Key.class::cast).anyMatch(key -> Arrays.equals(labelAndId.toCharArray(), key.getLabel().getCharArrayValue())
				&& Arrays.equals(labelAndId.getBytes(), key.getId().getByteArrayValue()));
	}

	/** A self-signed certificate stored as the program stores the CM's certificate. */
	private static void storeCertificate() throws Exception {
		// A fresh RSA-2048 key of its own; the wipe check needs no match with the card's key.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Wipe Test,C=TR");
		// Self-signed with serial 1 and valid for 24 hours: 86400000 ms.
		byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
				keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
		// Stored the same way the program stores the CM's certificate.
		SecurityUtil.storeX509Cert(der, EtugramContext.getPkcs11Session());
	}
}
