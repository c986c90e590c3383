// Stand-in for the CM service: issues certificates for CSRs and keeps each card's PUK, on loopback only.
package cm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Answers POST /getrequest, /sendpuk and /complaterequest/{issueCode} with JSON like the CM
 * service. Issue codes come from a properties file (code = holder name;TC number). All state is
 * kept in memory: a new CA key on every start, PUKs and certificate serials until it stops.
 * Run: java -cp ... cm.CmStandIn port [issue-codes file, default stubs/cm/issue-codes.properties]
 */
public class CmStandIn {

	private static final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final Properties issueCodes = new Properties();
	private final Map<String, String> pukByCard = new HashMap<>();
	private final Map<String, String> cardByCaKey = new HashMap<>();
	private final Map<String, String> requestStatus = new HashMap<>();
	private final X500Name caName = new X500Name("CN=CM Stand-in CA, C=TR");
	private final KeyPair caKeyPair;
	private final HttpServer server;

	public static void main(String[] args) throws Exception {
		Path codes = Path.of(args.length > 1 ? args[1] : "stubs/cm/issue-codes.properties");
		System.out.println("CM stand-in listening on " + start(Integer.parseInt(args[0]), codes).url());
	}

	public static CmStandIn start(int port, Path issueCodeFile) throws Exception {
		return new CmStandIn(port, issueCodeFile);
	}

	private CmStandIn(int port, Path issueCodeFile) throws Exception {
		try (Reader reader = Files.newBufferedReader(issueCodeFile, StandardCharsets.UTF_8)) {
			issueCodes.load(reader);
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKeyPair = generator.generateKeyPair();
		// The default executor runs one exchange at a time, so the maps need no locking.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/getrequest", exchange -> handle(exchange, this::getRequest));
		server.createContext("/sendpuk", exchange -> handle(exchange, this::sendPuk));
		server.createContext("/complaterequest/", exchange -> handle(exchange, this::completeRequest));
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange, Function<HttpExchange, Map<String, Object>> answer) throws IOException {
		int status = 200;
		Map<String, Object> body;
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				body = answer.apply(exchange);
			} else {
				status = 405;
				body = Map.of("Message", "POST only");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			status = 500;
			body = Map.of("Message", String.valueOf(ex.getMessage()));
		}
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JsonObject json(HttpExchange exchange) {
		try {
			return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static String text(JsonObject request, String key) {
		JsonElement element = request.get(key);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private Map<String, Object> getRequest(HttpExchange exchange) {
		JsonObject request = json(exchange);
		String issueCode = text(request, "IssueCode");
		String holder = issueCode == null ? null : issueCodes.getProperty(issueCode);
		if (holder == null) {
			return Map.of("ResultCode", 1, "Message", "Başvuru kodu bulunamadı: " + issueCode);
		}
		try {
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(text(request, "CSR")));
			if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
				return Map.of("ResultCode", 1, "Message", "CSR imzası geçersiz");
			}
			String[] nameAndTc = holder.split(";");
			X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "TR")
					.addRDN(BCStyle.SERIALNUMBER, nameAndTc[1].trim()).addRDN(BCStyle.CN, nameAndTc[0].trim()).build();
			BigInteger serial = new BigInteger(64, random).add(BigInteger.ONE);
			long now = System.currentTimeMillis();
			X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName, serial, new Date(now - 60000L),
					new Date(now + 2L * 365 * 24 * 3600 * 1000), subject, csr.getSubjectPublicKeyInfo());
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeyPair.getPrivate())).getEncoded();

			String card = text(request, "HardtokenSN");
			boolean renewal = text(request, "RenewCAKey") != null && pukByCard.containsKey(card);
			if (!renewal) {
				pukByCard.put(card, String.format("%06d", random.nextInt(1000000)));
			}
			// The key is the serial as SmartCard.getCertInfo writes caKey: lowercase hex of toByteArray().
			String caKey = HexFormat.of().formatHex(serial.toByteArray());
			cardByCaKey.put(caKey, card);
			requestStatus.put(issueCode, "Active");
			System.out.println("Issued certificate (CAKey " + caKey + ") to " + subject + " for card " + card
					+ (renewal ? " (renewal, PUK kept)" : ""));
			String pem = "-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
					+ "\n-----END CERTIFICATE-----\n";
			return Map.of("ResultCode", 0, "Status", "Active", "CertificateB64", pem, "PUK", pukByCard.get(card));
		} catch (Exception ex) {
			return Map.of("ResultCode", 1, "Message", "CSR okunamadı: " + ex.getMessage());
		}
	}

	private Map<String, Object> sendPuk(HttpExchange exchange) {
		JsonObject request = json(exchange);
		String caKey = text(request, "CAKey");
		String card = caKey == null ? null : cardByCaKey.get(caKey.toLowerCase());
		if (card == null) {
			return Map.of("ResultCode", 1);
		}
		String puk = pukByCard.get(card);
		System.out.println("PUK of card " + card + " sent by " + text(request, "CodeType") + ": " + puk);
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(puk.getBytes(StandardCharsets.UTF_8));
			// Same text as SecurityUtil.getMd5: lowercase hex, zero-padded to 32 digits.
			return Map.of("ResultCode", 0, "EncrypedPUK", HexFormat.of().formatHex(md5));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private Map<String, Object> completeRequest(HttpExchange exchange) {
		String issueCode = exchange.getRequestURI().getPath().substring("/complaterequest/".length());
		if (!requestStatus.containsKey(issueCode)) {
			return Map.of("ResultCode", 1);
		}
		requestStatus.put(issueCode, "Completed");
		System.out.println("Request " + issueCode + " completed");
		return Map.of("ResultCode", 0);
	}
}
