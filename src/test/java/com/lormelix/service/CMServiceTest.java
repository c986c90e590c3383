/*
 * Drives CMService.fetchDataFromApi through the CM calls against a CmStandIn HTTP server that is
 * started once for the class and whose address goes into the cm.url system property. Every
 * certificate request carries a CSR signed by one RSA key pair generated up front. The first test
 * follows a card through its first issue, PUK delivery, a renewal that must keep the PUK, and
 * completion. The second test checks that unknown issue codes and CA keys come back with result
 * code 1. The server keeps its maps until it stops, so both tests share its state.
 */
package com.lormelix.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lormelix.dto.CompleteRequestDTO;
import com.lormelix.dto.GetRequestDTO;
import com.lormelix.dto.SendPukRequestDTO;
import com.lormelix.model.CompleteRequestResponseModel;
import com.lormelix.model.GetResponseModel;
import com.lormelix.model.SendPukResponseModel;
import com.lormelix.utils.BaseUtil;
import com.lormelix.utils.SecurityUtil;

import cm.CmStandIn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CMServiceTest {

	private static CmStandIn cm;
	private static KeyPair keyPair;
	private final CMService cmService = new CMService();

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, and url() then reports the port actually bound.
		cm = CmStandIn.start(0, Path.of("stubs/cm/issue-codes.properties"));
		System.setProperty("cm.url", cm.url());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
	}

	@AfterAll
	static void stopStandIn() {
		cm.stop();
	}

	@Test
	void issuesCertificateSendsPukRenewsAndCompletes() throws Exception {
		GetResponseModel issued = getRequest("TR1001", null);
		assertEquals(0, issued.getResultCode());
		assertEquals("Active", issued.getStatus());
		X509Certificate cert = certificate(issued);
		assertEquals(keyPair.getPublic(), cert.getPublicKey());
		// The name and number come from the issue-codes entry for TR1001, because the server does
		// not copy the CSR's own subject CN=Card.
		assertEquals("Ayşe Yılmaz", BaseUtil.getCN(cert.getSubjectDN().getName()));
		assertEquals("10000000146", BaseUtil.getSerialnumber(cert.getSubjectDN().getName()));
		// Indexes 0 and 1 are the digitalSignature and nonRepudiation bits that the server sets on
		// every certificate.
		assertTrue(cert.getKeyUsage()[0] && cert.getKeyUsage()[1]);
		assertTrue(issued.getPuk().matches("\\d{4,}"));

		// This is the hex of the serial's two's-complement bytes, so a serial with its top bit set
		// gains a leading 00 byte; the server lowercases the key before looking it up.
		String caKey = BaseUtil.bin2hex(cert.getSerialNumber().toByteArray());
		SendPukResponseModel sent = sendPuk(caKey);
		assertEquals(0, sent.getResultCode());
		assertEquals(SecurityUtil.getMd5(issued.getPuk()), sent.getEncryptedPUK());

		// This request uses the same card number CARD-1 plus the earlier key, so the server keeps
		// the card's PUK and only draws a new serial.
		GetResponseModel renewed = getRequest("TR1001", caKey);
		assertEquals(0, renewed.getResultCode());
		assertNotEquals(cert.getSerialNumber(), certificate(renewed).getSerialNumber());
		assertEquals(issued.getPuk(), renewed.getPuk());
		assertEquals(SecurityUtil.getMd5(issued.getPuk()),
				sendPuk(BaseUtil.bin2hex(certificate(renewed).getSerialNumber().toByteArray())).getEncryptedPUK());

		assertEquals(0, completeRequest("TR1001").getResultCode());
	}

	@Test
	void unknownCodesAnswerResultCodeOne() throws Exception {
		GetResponseModel rejected = getRequest("NO-SUCH-CODE", null);
		assertEquals(1, rejected.getResultCode());
		assertNotNull(rejected.getMessage());
		assertEquals(1, sendPuk("00ff00ff").getResultCode());
		assertEquals(1, completeRequest("NO-SUCH-CODE").getResultCode());
	}

	private GetResponseModel getRequest(String issueCode, String renewCaKey) throws Exception {
		byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Card"), keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
		GetRequestDTO dto = new GetRequestDTO();
		dto.setIssueCode(issueCode);
		dto.setHardTokenSN("CARD-1");
		dto.setHardTokenModel("Test");
		dto.setCsr(Base64.getEncoder().encodeToString(csr));
		dto.setCaKey(renewCaKey);
		return (GetResponseModel) cmService.fetchDataFromApi("/getrequest", "POST", dto);
	}

	private SendPukResponseModel sendPuk(String caKey) throws Exception {
		SendPukRequestDTO dto = new SendPukRequestDTO();
		dto.setCaKey(caKey);
		dto.setCodeType("EMAIL");
		return (SendPukResponseModel) cmService.fetchDataFromApi("/sendpuk", "POST", dto);
	}

	private CompleteRequestResponseModel completeRequest(String issueCode) throws Exception {
		// The issue code travels in the path, which must match the context the server registers;
		// the body is a fresh CompleteRequestDTO with nothing set.
		return (CompleteRequestResponseModel) cmService.fetchDataFromApi("/complaterequest/" + issueCode, "POST",
				new CompleteRequestDTO());
	}

	/**
	 * CertificateB64 is PEM text with BEGIN and END lines, which CertificateFactory reads
	 * directly.
	 */
	private static X509Certificate certificate(GetResponseModel response) throws Exception {
		// Read the way ImportToCardBLO reads it: the string's bytes handed to CertificateFactory.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(response.getCertificateB64().getBytes(StandardCharsets.UTF_8)));
	}
}
