/*
 * Finds the smart-card type from its ATR, loads the matching PKCS#11 library, and then works on
 * the token through the PKCS#11 session kept in EtugramContext. On that session it logs in, looks
 * up keys and certificates, signs, builds PKCS#10 requests, writes and deletes objects, decrypts
 * delivered certificates and PUK values, and changes the PIN or PUK. The expected order is
 * findCardTypes, then initSecurityModules, then loginSession, then the key and certificate
 * operations. The card type, library path, session, login flag, token password, public key ID and
 * hard-token serial are shared through EtugramContext. Every search helper opens and ends its own
 * PKCS#11 find operation.
 */
package com.lormelix.utils;

import com.lormelix.context.EtugramContext;
import com.lormelix.enums.CardType;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.pkcs11.P11Module;
import com.lormelix.pkcs11.Pkcs11ModuleService;
import com.lormelix.pkcs11.SlotHome;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class SecurityUtil {
	/**
	 * Hex ATR values that findCardTypes maps to CardType.AKIS; each entry is compared with the
	 * whole uppercase ATR string.
	 */
	private static String[] akisAtrlList = null;
	/**
	 * Hex ATR values that findCardTypes maps to CardType.SAFESIGN; the AKIS list is searched
	 * first, so an ATR in both lists is treated as AKIS.
	 */
	private static String[] safeAtrList = null;

	/**
	 * Akıllı Kartlara ait ATR Kodlarını Set eder.
	 * 
	 * @throws EtugramCardException
	 */
	private static void setATRList() throws EtugramCardException {
		// Rebuilds both ATR arrays on every call, so findCardTypes always compares against these
		// literals and never against a list left from an earlier run.
		try {
			// Akıllı kartların atr kodlarını statik olarak veriyoruz
			akisAtrlList = new String[] { "3BBA11008131FE4D55454B41452056312E30AE","3B9F968131FE45806755454B41451112318073B3A180E9",
					"3B9F968131FE45806755454B41451212318073B3A180EA","3B9F968131FE45806755454B41451213318073B3A180EB",
					"3B9F968131FE45806755454B41451252318073B3A180AA","3B9F968131FE45806755454B41451253318073B3A180AB",
					"3B9F158131FE45806755454B41451221318073B3A1805A","3B9F968131FE45806755454B41451221318073B3A180D9",
					"3B9F138131FE45806755454B41451221318073B3A1805C","3B9F138131FE45806755454B41451261318073B3A1801C",
					"3B9F158131FE45806755454B41451261318073B3A1801A","3B9F968131FE45806755454B41451261318073B3A18099",
					"3B9F968131FE458065544320201231C073F621808105B3","3B9F968131FE45806755454B41451292318073B3A1806A",
					"3B9F968131FE45806755454B41451293318073B3A1806B","3B9F968131FE45806755454B41451312318073B3A180EB",
					"3B9F968131FE45806755454B414512A4318073B3A1805C","3B9F968131FE45806755454B414512A5318073B3A1805D",
					"B9F978131FE458065544312210031C073F62180810593", "3B9F978131FE4580655443D2210831C073F6218081035D",
					"3B9F978131FE4580655443D2210831C073F6218081055B"};
			safeAtrList = new String[] { "3BF2180002C10A31FE58C80874", "3BBB1800C01031FE4580670412B00303000081053C",
					"3BFA1800FF8131FE454A434F5032315632333165", "3BF81800FF8131FE454A434F507632343143", };

		} catch (Exception ex) {
			// A failure while filling the lists is reported with the CARD_SET_ATRCODE_LIST code,
			// and findCardTypes stops before it scans any reader.
			throw new EtugramCardException(EtugramCardException.CARD_SET_ATRCODE_LIST, "Can't be set ATR code list caused by : " + ex.getMessage());
		}
	}

	/**
	 * Kart Bilgileri okundu mu ?
	 * 
	 * @throws EtugramCardException
	 */
	public static void findCardTypes() throws EtugramCardException {
		// Scans every PC/SC reader, connects to each reader that holds a card, and matches the ATR
		// of the last connected card against the two lists. The result is written to
		// EtugramContext.setCardType. Three cases throw: no readers at all gives
		// ANY_CARD_INSERTED, a failed presence check gives CARD_PRESENT_ERROR, and no successful
		// connection gives CARD_CANT_CONNECTED. An unknown ATR only logs, and the method then
		// returns normally with the card type unchanged.
		setATRList();
		List<CardTerminal> terminals = null;
		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			// If the reader list cannot be read, the error is only logged; terminals stays null
			// and the else branch below reports that no card is inserted.
			terminals = factory.terminals().list();
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR, "Terminal can't be operation caused by : " + ex.getMessage());
		}

		if (terminals != null && !terminals.isEmpty()) {

			if (terminals.size() > 0) {
				// Takılan kart sayısı
				int insertedCardCount = 0;

				// Yuvaya takılan kartlar içerisinde bir kart bulmaya çalışalım
				Card insertedCard = null;

				// Bütün akıllı kart yuvaları okundu
				for (int i = 0; i < terminals.size(); i++) {
					CardTerminal terminal = terminals.get(i);

					// Terminalin içinde kart takılı mı?
					boolean isCardPresent = false;
					try {
						isCardPresent = terminal.isCardPresent();

					} catch (CardException ex) {
						// A CardException from any single reader aborts the whole scan, even when
						// other readers could still be read.
						throw new EtugramCardException(EtugramCardException.CARD_PRESENT_ERROR, "Kart ATR Durum Bilgisi Alınırken Hata!");
					}

					// Kart takılıysa işleme devam
					if (isCardPresent) {
						// Kart proceed olabiliyor mu ?
						BaseUtil.printLog(LogType.INFO, terminal.getName() + " is present");
						// Tries to connect up to five times with any protocol ("*"). Each failed
						// attempt sleeps 1200 ms before the next try, so a reader that never
						// connects adds about 6 s.
						for (int j = 0; j < 5; j++) {
							try {
								insertedCard = terminal.connect("*"); // * TO Record all
								BaseUtil.printLog(LogType.INFO, "Connected to Terminal " + terminal.getName());
							} catch (Exception ex) {
								BaseUtil.printLog(LogType.ERROR,
										"Connect fail to Terminal " + terminal.getName() + " " + ex.getMessage());
								try {
									Thread.sleep(1200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
							break;
						}

						// Takılan yuvada kart varsa bilgileri parse edilir
						if (insertedCard != null) {
							insertedCardCount++;
						} else {
							BaseUtil.printLog(LogType.WARN, "Token not present in inserted Card!");
						}
					}
				}

				if (insertedCardCount > 0) {
					// The ATR comes from the card held in insertedCard, which is the last one
					// connected. With two cards present, only the card in the later reader decides
					// the type.
					byte[] smartCardAtr = insertedCard.getATR().getBytes();
					String atrCode = BaseUtil.bin2hex(smartCardAtr).toUpperCase();

					// ATR kodundan (Answer to Reset) verilen karttın tipini bulabiliriz :)
					for (String item : akisAtrlList) {
						if (item.equals(atrCode)) {
							// Tutumlu sistemi
							EtugramContext.setCardType(CardType.AKIS);
							try {
								// disconnect(true) resets the card when the connection is
								// released; the AKIS path does this before it returns.
								insertedCard.disconnect(true);
							} catch (CardException e) {
								e.printStackTrace();
							}
							return;
						}
					}

					for (String item : safeAtrList) {
						if (item.equals(atrCode)) {
							// Güvenli Sistem
							EtugramContext.setCardType(CardType.SAFESIGN);
							return;
						}
					}

					// Reached when the ATR is in neither list; EtugramContext keeps whatever card
					// type it already had.
					BaseUtil.printLog(LogType.INFO, "70: Kart Tipi Tesbit Edilemedi!");

				} else if (insertedCardCount == 0) {
					// Every present card failed all of its connection attempts, or no reader
					// reported a card.
					throw new EtugramCardException(EtugramCardException.CARD_CANT_CONNECTED, "İmza SimCard ile Bağlantı Sağlanamadı!");
				}
			}

		} else {
			// Eğer sistemde kart yoksa veya terminal sistemi ile kart okuyucularını alamıyorsa
			String errorMessage = "Bilgisayarınıza takılı herhangi bir e-imza bulunamadı. Lütfen kontrol ediniz.";
			throw new EtugramCardException(EtugramCardException.ANY_CARD_INSERTED, errorMessage);
		}
	}

	/**
	 * Basit bilgilendirme mesajı
	 * 
	 * @param errorMessage
	 */
	public static void showDialogBox(String errorMessage) {
		// custom title, no icon
		String title = "Örnek Yazılım Ltd.";
		// A single custom option replaces the buttons implied by YES_NO_OPTION, so the dialog
		// shows one button and blocks until it is closed. The owner component comes from
		// EtugramContext.
		Object[] newOptions = { "Tamam" };
		JOptionPane.showOptionDialog(EtugramContext.getParentComponent(), errorMessage, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, newOptions, newOptions[0]);
	}

	/**
	 * Verilen font ile bir etiket oluşturur
	 * 
	 * @param text
	 * @param font
	 * @return
	 */
	private static JLabel createLabel(String text, Font font) {
		JLabel l = new JLabel(text);
		l.setFont(font);
		return l;
	}

	/**
	 * Akıllı kartları pkcs11 moduller için dll eşleyici sistemi
	 * 
	 * @throws EtugramCardException
	 */
	public static void initSecurityModules() throws EtugramCardException {
		// Picks the PKCS#11 library file from the card type set by findCardTypes and the operating
		// system name, initializes the module service, and stores the ID of the first readable RSA
		// public key in the context. Every failure, including a missing card type, is rethrown as
		// SECURITY_MODULE_NOT_INITIALIZED, and the original message is dropped.
		Pkcs11ModuleService pkcs11ModuleService = new Pkcs11ModuleService();

		try {
			// KartTipine Göre PKCS11 kütüphanesini belirler
			switch (EtugramContext.getCardType()) {

			case CardType.SAFESIGN: // - Güvenli İmza
				// The OS name must equal "windows" apart from letter case; any other value, such
				// as "Windows 10", takes the absolute /usr/local/lib path.
				if (EtugramContext.getOperatingSystem().equalsIgnoreCase("windows")) {
					EtugramContext.setPkcs11Lib("aetpkss1.dll");
				} else {
					EtugramContext.setPkcs11Lib("/usr/local/lib/libaetpkss1.dylib");
				}
				break;
			default: // - Akıllı İmza - Akış
				if (EtugramContext.getOperatingSystem().equalsIgnoreCase("windows")) {
					EtugramContext.setPkcs11Lib("akisp11.dll");
				} else {
					EtugramContext.setPkcs11Lib("/usr/local/lib/libakisp11.dylib");
				}
			}
			// The chosen library name is also stored as the path, so on Windows the bare DLL name
			// is used and the library is found through the normal library search.
			EtugramContext.setPkcs11Path(EtugramContext.getPkcs11Lib());

			// Pkcs11 Modullerini initilizasyonu yapıyoruz.
			pkcs11ModuleService.initialize();

			// Kartlara ait public anahtarlara bakıyoruz
			RSAPublicKey pubKey = null;
			String publicKeyID = null;
			// The search runs on the session from EtugramContext after initialize. The loop keeps
			// the first object whose cast and ID read succeed, logs and skips any that fail, and
			// sets a null ID in the context when none succeeds.
			Object[] pubs = findPublicKeys(EtugramContext.getPkcs11Session());
			for (Object publicKey : pubs) {
				try {
					pubKey = (RSAPublicKey) publicKey;
					publicKeyID = BaseUtil.bin2hex(pubKey.getId().getByteArrayValue());
					BaseUtil.printLog(LogType.INFO, "Public Key ID: " + publicKeyID);
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Bulunan publicKey ID context'e set edilir.
			EtugramContext.setPublicKeyId(publicKeyID);

		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.SECURITY_MODULE_NOT_INITIALIZED, "Akıllı Kart Modülü Başlatılamadı!");
		}
	}

	/**
	 * Sertifikanın nitelikli sertifika olup olmadığını kontrol eder.
	 * 
	 * @param cert
	 * @return
	 */
	public static boolean isQualifiedCertificate(X509Certificate cert) {
		boolean isQualified = false;
		// Returns true as soon as the qcStatements extension is read through this chain without an
		// exception. A certificate with no extensions or without qcStatements makes one of these
		// calls throw, so the method prints the trace and returns false.
		try {
			// X509CertificateHolder is a Bouncy Castle class that represents a holder for a certificate.
			X509CertificateHolder certHolder = new JcaX509CertificateHolder(cert);

			// Sertifikanın extension vs niteliğini aldık
			Extensions extensions = certHolder.getExtensions();
			Extension qualifiedExtension = extensions.getExtension(Extension.qCStatements);
			ASN1Encodable extensionValue = qualifiedExtension.getExtnValue().parser();
			byte[] extensionBytes = ASN1OctetString.getInstance(extensionValue).getOctets();
			String extensionString = new String(extensionBytes, StandardCharsets.UTF_8);

			BaseUtil.printLog(LogType.INFO, "Qualified Certificate: " + (extensionString != null));
			isQualified = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isQualified;
	}

	/**
	 * jar içindeki dllleri dışarı çıkarma işlemi için
	 * 
	 * @param dllFileName
	 * @throws IOException
	 */
	private static void extractDLLFromJar(String dllFileName) throws IOException {
		// Get the path of the JAR file
		String jarPath = SecurityUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// Get the parent directory of the JAR file
		String jarFolder = new File(jarPath).getParent();
		// Construct the path for the DLL file in the parent directory of the JAR file
		String dllFilePath = jarFolder + File.separator + dllFileName;

		// Copies the /wrapper/<name> classpath resource next to the jar, or next to the classes
		// directory when not running from a jar, and overwrites any file already there. If the
		// resource is missing the stream is null and the first read throws NullPointerException;
		// the output file may already have been created at that point.
		try (InputStream in = SecurityUtil.class.getResourceAsStream("/wrapper/" + dllFileName);
				FileOutputStream out = new FileOutputStream(dllFilePath)) {
			byte[] buffer = new byte[4096];
			int bytesRead;
			// Copies in 4096-byte chunks until read returns -1, writing only bytesRead bytes so
			// the last short chunk is not padded.
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		}
	}
	
	/**
	 * Logs in to the given session and, on success, records the login flag and the password array
	 * itself in EtugramContext. Token errors are matched by message: the PIN codes map to their
	 * own exception codes, an existing login counts as success, an invalid session handle triggers
	 * a full module restart and a second login on the new context session, and any other message
	 * becomes LOGIN_FAILED.
	 */
	public static void loginSession(Session pkcs11Session, char[] tokenPassword, boolean userType)
			throws EtugramCardException {
		try {
			pkcs11Session.login(userType, tokenPassword);
			EtugramContext.setLogged(true);
			EtugramContext.setTokenPassword(tokenPassword);
			BaseUtil.printLog(LogType.INFO, "Pkcs11 session logged in");
		} catch (TokenException ex) {
			// The three PIN codes must match the whole message exactly, while the two checks below
			// only need the code to appear somewhere in the message.
			if (ex.getMessage().equals("CKR_PIN_LOCKED")) {
				// Pin sayısı fazla yazıldı.
				throw new EtugramCardException(EtugramCardException.PIN_LOCKED, "PIN kilitli!");
			}
			if (ex.getMessage().equals("CKR_PIN_INCORRECT")) {
				// PIN yanlış yazıldı
				throw new EtugramCardException(EtugramCardException.PIN_INCORRECT, "Hatalı PIN!");
			}
			if (ex.getMessage().equals("CKR_PIN_LEN_RANGE")) {
				throw new EtugramCardException(EtugramCardException.PIN_INVALID_LEN_RENGE, "Şifre Geçersiz Uzunlukta ve Uygun Değil!");
			}
			if (ex.getMessage().contains("ALREADY_LOGGED_IN")) {
				BaseUtil.printLog(LogType.INFO, "Already Logged in ");
				return;
			}
			if (ex.getMessage().contains("CKR_SESSION_HANDLE_INVALID")) {
				// Re-runs the whole library selection and initialization, so EtugramContext must
				// still hold the card type and OS set earlier.
				initSecurityModules();
				try {
					// The modules opened a new session; the old handle stays invalid.
					EtugramContext.getPkcs11Session().login(userType, tokenPassword);
					EtugramContext.setLogged(true);
					EtugramContext.setTokenPassword(tokenPassword);
					return;
				} catch (Exception rex) {
					// If the second login also fails, the reported cause is the text of the first
					// error, not of the retry's error.
					throw new EtugramCardException(EtugramCardException.LOGIN_FAILED, "Login İşlemi Başarısız Oldu! Sebep: " + ex.getMessage());
				}
			}
			throw new EtugramCardException(EtugramCardException.LOGIN_FAILED, "Login İşlemi Başarısız Oldu! Sebep: " + ex.getMessage());
		}
	}

	/**
	 * MD5 encrytor
	 * 
	 * @param input
	 * @return
	 */
	public static String getMd5(String input) {
		// Hashes the input's bytes in the platform default charset and returns lowercase hex. A
		// null input throws NullPointerException before hashing.
		try {
			// Static getInstance method is called with hashing MD5
			MessageDigest md = MessageDigest.getInstance("MD5");

			// digest() method is called to calculate message digest
			// of an input digest() return array of byte
			byte[] messageDigest = md.digest(input.getBytes());

			// Convert byte array into signum representation
			BigInteger no = new BigInteger(1, messageDigest);

			// Convert message digest into hex value
			String hashtext = no.toString(16);
			// BigInteger drops leading zero nibbles, so a digest whose first byte is 0x0a gives 31
			// hex digits and needs one "0" in front to reach 32.
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
			return hashtext;
		}

		// For specifying wrong message digest algorithms
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Karttan logout yap
	 * 
	 * @param pkcs11Session
	 * @throws EtugramCardException
	 */
	public static void logoutSession(Session pkcs11Session) throws EtugramCardException {
		try {
			// Ends the login state of the session; the session itself stays open for closeSession.
			pkcs11Session.logout();
			BaseUtil.printLog(LogType.INFO, "Pkcs11 session  logged out");
		} catch (TokenException ex) {
			new EtugramCardException(EtugramCardException.LOGOUT_FAILED, "Logout İşlemi Sırasında bir hata Oluştu! Sebep: " + ex.getMessage());
		}
	}

	/**
	 * Karta bağlantıyı kapat.
	 * 
	 * @param pkcs11Session
	 * @throws EtugramCardException
	 */
	public static void closeSession(Session pkcs11Session) throws EtugramCardException {
		try {
			// Closes the PKCS#11 session handle; any later use of this Session object needs a new
			// session.
			pkcs11Session.closeSession();
			BaseUtil.printLog(LogType.INFO, "Pkcs11 session  logged out");
		} catch (TokenException ex) {
			new EtugramCardException(EtugramCardException.SESSION_CLOSE_FAILED, "Kart Oturum Kapanması  Sırasında bir hata Oluştu! Sebep: " + ex.getMessage());
		}
	}

	/**
	 * X509Certs verilerini karttan bul
	 * 
	 * @param pkcs11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static iaik.pkcs.pkcs11.objects.Object[] finX509Certs(Session pkcs11Session) throws EtugramCardException {
		// Returns up to 20 certificate objects from the token, or an empty array when there are
		// none. A token error is rethrown as CERTIFICATE_SEARCHING_FAILED.
		iaik.pkcs.pkcs11.objects.Object[] certs = null;
		try {
			BaseUtil.printLog(LogType.INFO, "X509PublicCert finding started");
			X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
			pkcs11Session.findObjectsInit(templCert);
			certs = pkcs11Session.findObjects(20);
			BaseUtil.printLog(LogType.INFO, "X509Certs count : " + certs.length);
			// PKCS#11 allows only one active find operation per session, so the search is ended
			// here before any other helper starts a new one.
			pkcs11Session.findObjectsFinal();
			BaseUtil.printLog(LogType.INFO, "X509PublicCert finding completed");

		} catch (TokenException ex) {
			throw new EtugramCardException(EtugramCardException.CERTIFICATE_SEARCHING_FAILED, "Sertifika Bulunması Sırasında Hata Oluştu Sebep: " + ex.getMessage());
		}
		return certs;
	}

	/**
	 * Private Key verilerini karttan Bul
	 * 
	 * @param pkcs11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static iaik.pkcs.pkcs11.objects.Object[] findPrivateKeys(Session pkcs11Session) throws EtugramCardException {
		// Same pattern as finX509Certs, for up to 20 RSA private key objects; the caller must be
		// logged in, because private objects are not visible otherwise.
		iaik.pkcs.pkcs11.objects.Object[] privateObjects = null;
		try {
			BaseUtil.printLog(LogType.INFO, "PrivateKey finding started");
			RSAPrivateKey privateKeyTemplete = new RSAPrivateKey();
			pkcs11Session.findObjectsInit(privateKeyTemplete);
			privateObjects = pkcs11Session.findObjects(20);
			// Sonuçların sayısı ne kadar?
			BaseUtil.printLog(LogType.INFO, "PrivateObjects count :" + privateObjects.length);
			// Arama işlemini kapat
			pkcs11Session.findObjectsFinal();
			BaseUtil.printLog(LogType.INFO, "PrivateKey finding completed");
		} catch (TokenException ex) {
			throw new EtugramCardException(EtugramCardException.PRIVATEKEY_SEARCHING_FAILED, "Private Key Bulunması Sırasında Hata Oluştu Sebep: " + ex.getMessage());
		}
		return privateObjects;
	}

	/**
	 * Publiç key template bul
	 * 
	 * @param pkcs11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static iaik.pkcs.pkcs11.objects.Object[] findPublicKeys(Session pkcs11Session) throws EtugramCardException {
		// Same pattern for up to 20 RSA public key objects; errors become
		// PUBLICKEY_SEARCHING_FAILED.
		iaik.pkcs.pkcs11.objects.Object[] publicObjects = null;
		try {
			BaseUtil.printLog(LogType.INFO, "PublicKey finding started");
			RSAPublicKey publicKeyTemplate = new RSAPublicKey();
			pkcs11Session.findObjectsInit(publicKeyTemplate);
			publicObjects = pkcs11Session.findObjects(20);
			// Sonuçların sayısı ne kadar?
			BaseUtil.printLog(LogType.INFO, "PublicObjects count: " + publicObjects.length);
			// Arama işlemini kapat
			pkcs11Session.findObjectsFinal();
			BaseUtil.printLog(LogType.INFO, "PublicKey finding completed");
		} catch (TokenException ex) {
			throw new EtugramCardException(EtugramCardException.PUBLICKEY_SEARCHING_FAILED, "Public Key Bulunması Sırasında Hata Oluştu Sebep: " + ex.getMessage());
		}
		return publicObjects;
	}

	/**
	 * Private Key bulmamızı yarayan araç
	 * 
	 * @param p11Session
	 * @return
	 */
	public static iaik.pkcs.pkcs11.objects.Object findX509PrivateKey(Session p11Session) {
		// Returns the first RSA private key among at most 10 found, or null. When nothing is
		// found, indexing the empty array throws, and the catch only logs it. The find operation
		// has already been ended at that point, so later searches still work.
		iaik.pkcs.pkcs11.objects.Object findObject = null;
		try {
			RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
			p11Session.findObjectsInit(privateKeyTemplate);
			BaseUtil.printLog(LogType.INFO, "Start to Find PrivateKey Templete");
			iaik.pkcs.pkcs11.objects.Object[] privateObjects = p11Session.findObjects(10);
			BaseUtil.printLog(LogType.INFO, "PrivateKey Temp Count : " + privateObjects.length);
			p11Session.findObjectsFinal();
			findObject = privateObjects[0];
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR, ex.toString() + " can't X509PrivateKey caused by : " + ex.getMessage());
		}
		return findObject;
	}

	/**
	 * Public Key bulmamızı yarayan araç
	 * 
	 * @param p11Session
	 * @return
	 * @throws Exception
	 */
	public static iaik.pkcs.pkcs11.objects.Object findX509PublicKey(Session p11Session) throws Exception {
		// Returns the first RSA public key among at most 10 found, or null when there is none or
		// the search fails; errors are logged and not rethrown.
		iaik.pkcs.pkcs11.objects.Object findObject = null;
		try {
			RSAPublicKey publicKeyTemplate = new RSAPublicKey();
			p11Session.findObjectsInit(publicKeyTemplate);
			BaseUtil.printLog(LogType.INFO, "Start to Find PublicKey Template");
			iaik.pkcs.pkcs11.objects.Object[] publicObjects = p11Session.findObjects(10);
			BaseUtil.printLog(LogType.INFO, "PublicKey Temp Count : " + publicObjects.length);
			// The length check avoids an index error, so an empty token simply yields null.
			if (publicObjects.length > 0) {
				findObject = publicObjects[0];
			}
			p11Session.findObjectsFinal();
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR,
					ex.toString() + " can't be  found PublicKey  any Template Object  caused by : " + ex.getMessage());
		}
		return findObject;
	}

	/**
	 * Karttaki son sertifika nesnesini buluyoruz
	 * 
	 * @param p11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static iaik.pkcs.pkcs11.objects.Object findX509Cert(Session p11Session) throws EtugramCardException {
		// Returns the last certificate object in the search result, at most the tenth. An empty
		// result makes the index below throw, and it is reported as PUBLICKEY_SEARCHING_FAILED.
		iaik.pkcs.pkcs11.objects.Object findObject = null;
		try {
			X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
			p11Session.findObjectsInit(templCert);
			BaseUtil.printLog(LogType.INFO, "Start to Find PublicKey Template");
			iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);
			BaseUtil.printLog(LogType.INFO, "PublicKey Temp Count : " + certs.length);
			// Son index'teki sertifika alınıyor
			findObject = certs[certs.length - 1];
			p11Session.findObjectsFinal();
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.PUBLICKEY_SEARCHING_FAILED, "Public Key Bulunması Sırasında Hata Oluştu Sebep: " + ex.getMessage());
		}
		return findObject;
	}

	/**
	 * Karttan Alınan Public Key Bilgisi İle Pkcs10 Dönüyoruz
	 * 
	 * @param pkcs11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static byte[] genPKCS10WithPublicKey(Session pkcs11Session, String cName) throws EtugramCardException {
		// Builds a PKCS#10 request for subject cName from the first public key and the first
		// private key found, without checking that the two belong together. The request info is
		// hashed with SHA-256 and signed on the card through signHash. The verify result is only
		// logged; the DER bytes are returned either way.
		byte[] pkcs10Req = null;
		try {
			BaseUtil.printLog(LogType.INFO, "PKCS10 will be prepared with PublicKey");
			RSAPublicKey rsaPublicKey = (RSAPublicKey) findX509PublicKey(pkcs11Session);
			RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) findX509PrivateKey(pkcs11Session);
			// PublicKey information
			BigInteger modulus = new BigInteger(1, rsaPublicKey.getModulus().getByteArrayValue());
			// Both values are read as unsigned (signum 1), so a modulus whose top bit is set is
			// not read as negative.
			BigInteger exponent = new BigInteger(1, rsaPublicKey.getPublicExponent().getByteArrayValue());

			// RSA PublicKey
			PublicKey publicKey = new iaik.security.rsa.RSAPublicKey(new RSAPublicKeySpec(modulus, exponent));
			// Create pkcs10Request
			CertificateRequest pkcs10Request = new CertificateRequest(publicKey, new Name(cName));

			// Calculate SHA-256 Digest
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(pkcs10Request.getCertificateRequestInfo());

			// Sign with RSA
			byte[] signedValue = signHash(pkcs11Session, rsaPrivateKey, digest);
			// The algorithm ID written into the request must match the 19-byte prefix that the
			// three-argument signHash puts in front of the digest.
			pkcs10Request.setSignature(AlgorithmID.sha256WithRSAEncryption, signedValue);

			// Checks the card's signature against the public key placed in the request; a false
			// result shows the two keys found above do not form a pair.
			boolean verify = pkcs10Request.verify();

			if (verify) {
				BaseUtil.printLog(LogType.INFO, "PKCS10 Prepared as valid");
			} else {
				BaseUtil.printLog(LogType.INFO, "PKCS10 Request inValid");
			}
			pkcs10Req = pkcs10Request.toByteArray();
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.PKCS10REQUEST_CANTBE_CREATED_PUBLICKEY, "Pkcs10Request cant be created with PublicKey caused by : "
					+ ex.getMessage());
		}
		return pkcs10Req;
	}

	/*
	 * X509PublicSertifika ile req üretiyoruz
	 */
	public static byte[] genPKCS10WithX509Cert(Session pkcs11Session, String cName) throws EtugramCardException {
		// Pairs each certificate on the card with the private key whose CKA_ID has the same hex
		// value, then builds and signs the request with the certificate's public key. Only the
		// first matching pair is used. Throws PKCS10REQUEST_NOTMATCH_PRIVATEKEY when no
		// certificate has a matching key, after any exception inside the loop has already been
		// rethrown with its own code.
		byte[] pkcs10Req = null;
		try {
			BaseUtil.printLog(LogType.INFO, "PKCS10 will be prepared with X509Cert");
			iaik.pkcs.pkcs11.objects.Object[] x509PublicKeyObjects = finX509Certs(pkcs11Session);
			boolean isFinished = false;
			// A certificate that fails to parse, or whose key is not RSA, throws and ends the
			// whole method; later certificates are not tried.
			for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : x509PublicKeyObjects) {
				X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) x509PublicKeyObject;
				CertificateFactory certFact = CertificateFactory.getInstance("X.509");
				X509Certificate x509Cert = (X509Certificate) certFact.generateCertificate(new ByteArrayInputStream(
						x509PublicKeyCert.getValue().getByteArrayValue()));

				// RSA PubliKey
				java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey) x509Cert
						.getPublicKey();
				String publicKeyID = BaseUtil.bin2hex(x509PublicKeyCert.getId().getByteArrayValue());

				// Runs the private key search again for every certificate; each search is complete
				// and ended, so the repeated calls do not overlap.
				iaik.pkcs.pkcs11.objects.Object[] rsaPrivateKeyObjects = findPrivateKeys(pkcs11Session);
				boolean willChecOtherItems = true;
				for (iaik.pkcs.pkcs11.objects.Object rsaPrivateKeyObject : rsaPrivateKeyObjects) {
					// Once a pair is found, this flag skips signing with any further keys that
					// share the same ID.
					if (willChecOtherItems) {
						RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) rsaPrivateKeyObject;
						byte[] privateIDKeyEncode = rsaPrivateKey.getId().getByteArrayValue();
						if (privateIDKeyEncode != null) {
							String privateKeyID = BaseUtil.bin2hex(privateIDKeyEncode);
							if (privateKeyID.equals(publicKeyID)) {
								PublicKey publicKey = new iaik.security.rsa.RSAPublicKey(new RSAPublicKeySpec(
										rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent()));
								CertificateRequest pkcs10Request = new CertificateRequest(publicKey, new Name(cName));
								// Calculate SHA-256 Digest
								byte[] digest = MessageDigest.getInstance("SHA-256").digest(
										pkcs10Request.getCertificateRequestInfo());
								byte[] signedValue = signHash(pkcs11Session, rsaPrivateKey, digest);
								pkcs10Request.setSignature(AlgorithmID.sha256WithRSAEncryption, signedValue);
								boolean verify = pkcs10Request.verify();
								if (verify) {
									BaseUtil.printLog(LogType.INFO, "PKCS10 Prepared as valid");
								} else {
									BaseUtil.printLog(LogType.INFO, "PKCS10 Request inValid");
								}
								pkcs10Req = pkcs10Request.toByteArray();
								willChecOtherItems = false;
								isFinished = true;
							}
						}
					}
				}

				// Finisihng Check over
				if (isFinished) {
					// Leaves the certificate loop after the first successful request, so a second
					// matching certificate is ignored.
					break;
				}
			}
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.PKCS10REQUEST_CANTBE_CREATED_X509CERT, "Pkcs10Request cant be created with x509Cert caused by : "
					+ ex.getMessage());
		}
		if (pkcs10Req == null) {
			throw new EtugramCardException(EtugramCardException.PKCS10REQUEST_NOTMATCH_PRIVATEKEY, "X509Cert not match privatekey PKCS10Request");
		}
		return pkcs10Req;
	}

	private static final byte[] sha1AlgPrefix = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
			0x05, 0x00, 0x04, 0x14 };
	/**
	 * A 19-byte block that signHash places in front of the digest; with a 32-byte SHA-256 digest
	 * the data signed by the card is 51 bytes.
	 */
	private static final byte[] sha256AlgPrefix = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
			0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	/**
	 * Builds prefix plus digest and signs it with CKM_RSA_PKCS, which only adds PKCS#1 v1.5
	 * padding, so the caller must pass a digest that is already computed. The prefix is used
	 * whatever the digest length.
	 */
	public static byte[] signHash(Session pkcs11Session, RSAPrivateKey rsaPrivateKey, byte[] digest)
			throws EtugramCardException {
		try {
			// with Add SHA256_ALGORITHM prefix
			byte[] ddata = new byte[sha256AlgPrefix.length + digest.length];
			// The prefix goes first and the digest follows at offset 19, so the two copies fill
			// the array with no gap.
			System.arraycopy(sha256AlgPrefix, 0, ddata, 0, sha256AlgPrefix.length);
			System.arraycopy(digest, 0, ddata, sha256AlgPrefix.length, digest.length);

			// Set Mechanism
			Mechanism signatureMechanism = Mechanism.RSA_PKCS;

			// Signer init
			pkcs11Session.signInit(signatureMechanism, rsaPrivateKey);

			// signing
			byte[] signedValue = pkcs11Session.sign(ddata);
			// Logs the array's identity string, not the signature bytes.
			BaseUtil.printLog(LogType.INFO, "Returned String Object : " + signedValue.toString());
			return signedValue;

		} catch (TokenException ex) {
			throw new EtugramCardException(EtugramCardException.CORE_SIGNING_ERROR, "İmzalama İşlemi Sırasında Hata Oluştu Sebep: " + ex.getMessage());
		}
	}

	/**
	 * Hashes the bytes passed as digest with hashAlgorithm, wraps the result in a DER DigestInfo
	 * carrying that algorithm's OID, and signs it with CKM_RSA_PKCS. The name must be one of the
	 * exact switch labels such as "SHA256"; a name like "SHA-256" hashes fine but then throws
	 * IllegalArgumentException, which is not caught here.
	 */
	public static byte[] signHash(Session pkcs11Session, RSAPrivateKey rsaPrivateKey, byte[] digest,
			String hashAlgorithm) throws EtugramCardException {
		try {
			BaseUtil.printLog(LogType.INFO, "Calculating hash value using hash algorithm: " + hashAlgorithm);
			// The input is hashed again here, so a caller that passes data that was already hashed
			// gets a signature over the hash of that hash.
			byte[] hashValue = calculateHashValue(digest, hashAlgorithm);

			BaseUtil.printLog(LogType.INFO, "Creating digest info for signing");
			byte[] digestInfo = createDigestInfo(hashValue, hashAlgorithm);

			// Same mechanism as Mechanism.RSA_PKCS in the three-argument version; the DigestInfo
			// built here replaces the fixed prefix.
			Mechanism signatureMechanism = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
			pkcs11Session.signInit(signatureMechanism, rsaPrivateKey);

			BaseUtil.printLog(LogType.INFO, "Signing the data");
			byte[] signatureValue = pkcs11Session.sign(digestInfo);
			BaseUtil.printLog(LogType.INFO, "Returned String Object : " + signatureValue.toString());

			return signatureValue;
		} catch (TokenException ex) {
			throw new EtugramCardException(EtugramCardException.CORE_SIGNING_ERROR, "İmzalama İşlemi  Sırasında Beklenmedik Bir Hata Oluştu! Sebep : "
					+ ex.getMessage());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new EtugramCardException(EtugramCardException.CORE_SIGNING_ERROR, "İmzalama İşlemi  Sırasında Beklenmedik Bir Hata Oluştu! Sebep : "
					+ e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new EtugramCardException(EtugramCardException.CORE_SIGNING_ERROR, "İmzalama İşlemi  Sırasında Beklenmedik Bir Hata Oluştu! Sebep : "
					+ e.getMessage());
		}
	}

	/**
	 * Tries the name as given first. If that lookup throws, a dash is inserted after the third
	 * character and the lookup is tried once more, so "SHA256" becomes "SHA-256". A name shorter
	 * than three characters makes substring throw.
	 */
	private static byte[] calculateHashValue(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			return digest.digest(data);
		} catch (Exception ex) {
			MessageDigest digest = MessageDigest.getInstance(algorithm.substring(0, 3) + '-' + algorithm.substring(3));
			return digest.digest(data);
		}
	}

	/**
	 * Builds the DigestInfo with no algorithm parameters, using the OID from the table below, and
	 * returns its DER encoding; this is exactly what CKM_RSA_PKCS then pads and signs.
	 */
	private static byte[] createDigestInfo(byte[] hashValue, String algorithm) throws IOException {
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(new ASN1ObjectIdentifier(
				getOIDForHashingAlgorithm(algorithm)), null);
		return new DigestInfo(algorithmIdentifier, hashValue).getEncoded();
	}

	/**
	 * Maps the accepted names to dotted OID strings by exact, case-sensitive match. "sha256" or
	 * "SHA-256" reaches the default branch and throws.
	 */
	private static String getOIDForHashingAlgorithm(String algorithm) {
		switch (algorithm) {
		case "SHA1":
			return "1.3.14.3.2.26";
		case "SHA224":
			return "2.16.840.1.101.3.4.2.4";
		case "SHA256":
			return "2.16.840.1.101.3.4.2.1";
		case "SHA384":
			return "2.16.840.1.101.3.4.2.2";
		case "SHA512":
			return "2.16.840.1.101.3.4.2.3";
		case "SHA3-224":
			return "2.16.840.1.101.3.4.2.7";
		case "SHA3-256":
			return "2.16.840.1.101.3.4.2.8";
		case "SHA3-384":
			return "2.16.840.1.101.3.4.2.9";
		case "SHA3-512":
			return "2.16.840.1.101.3.4.2.10";
		default:
			throw new IllegalArgumentException("Unsupported hashing algorithm: " + algorithm);
		}
	}

	/**
	 * X509Certiifacted karta aktarıyoruz
	 * 
	 * @param userCert
	 * @param p11Session
	 * @throws EtugramCardException
	 */
	public static void storeX509Cert(byte[] userCert, Session p11Session) throws EtugramCardException {
		// Writes the given DER certificate to the token as a public, persistent certificate object
		// linked to the first private key by CKA_ID. If a certificate with the same serial number
		// is already on the token, nothing is written and no error is raised. Any failure,
		// including a missing key or a changed hard-token serial, is rethrown as
		// CERTIFICATE_CANNOT_STORE_CARD.
		BaseUtil.printLog(LogType.INFO, "CardType : " + EtugramContext.getCardType());

		try {
			// Uses the first private key found, so on a token with several keys the certificate is
			// linked to whichever key the token lists first.
			iaik.pkcs.pkcs11.objects.Object privateKeyObject = findX509PrivateKey(p11Session);

			if (privateKeyObject == null) {
				BaseUtil.printLog(LogType.INFO, "Private key not found in card");
				throw new Exception("PrivateKey can't be handle to store X509Certificate!");
			}

			RSAPrivateKey rsaPKey = (RSAPrivateKey) privateKeyObject;
			X509PublicKeyCertificate x509Cert = new X509PublicKeyCertificate();
			// Token true makes the object persist on the card, and private false lets it be read
			// without a login.
			x509Cert.getToken().setBooleanValue(true);
			x509Cert.getPrivate().setBooleanValue(false);
			x509Cert.getLabel().setCharArrayValue("Non Repudiction".toCharArray());
			x509Cert.getValue().setByteArrayValue(userCert);
			// PKCS#11 requires the subject of an X.509 certificate object when it is created
			x509Cert.getSubject().setByteArrayValue(((X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(userCert))).getSubjectX500Principal().getEncoded());

			// Copying the private key's CKA_ID is what lets checkCryptoSign and
			// genPKCS10WithX509Cert pair this certificate with the key later.
			x509Cert.getId().setByteArrayValue(rsaPKey.getId().getByteArrayValue());
			BaseUtil.printLog(LogType.INFO, "RSA Private Key ID: " + rsaPKey.getId().toString());

			// isCertificateExist runs and ends its own find operation, so createObject below does
			// not collide with an active search.
			if (!SecurityUtil.isCertificateExist(p11Session, userCert)) {
				// Verify HardToken SN
				if (SecurityUtil.isHardTokenSNSame()) {
					BaseUtil.printLog(LogType.INFO, "Going to create object");
					p11Session.createObject(x509Cert);
				} else {
					throw new Exception("HardTokenSN of the card has changed");
				}
			}

		} catch (Exception ex) {
			// Kayıt işlemi başarısız
			ex.printStackTrace();
			throw new EtugramCardException(EtugramCardException.CERTIFICATE_CANNOT_STORE_CARD,
					"Sertifika Kart'a yüklenmesi Sırasında Hata Oluştu Sebep: " + ex.getMessage());
		}
	}

	/*
	 * Kartın imzalama işlemini kontrol eder.
	 */
	public static boolean checkCoreSign(Session p11Session) throws EtugramCardException {
		// Test-signs a fixed 32-byte block with the private key whose ID matches the first
		// certificate on the card, then verifies it with the first public key found. Returns true
		// when both steps finish. It returns false when there is no certificate or no key with a
		// matching ID. A signing or verification error throws CERTIFICATE_NOT_CONTROLED.
		try {
			BaseUtil.printLog(LogType.INFO, "Control CoreSigning is started");
			// A new byte array is zero-filled, so the test data is the same on every call and
			// needs no hashing.
			byte[] controlDigest = new byte[32];
			iaik.pkcs.pkcs11.objects.Object[] x509PublicKeyObjects = finX509Certs(p11Session);
			iaik.pkcs.pkcs11.objects.Object[] rsaPrivateKeyObjects = findPrivateKeys(p11Session);

			// Only the first certificate returned is checked; later certificates are never paired.
			if (x509PublicKeyObjects.length > 0) {
				X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) x509PublicKeyObjects[0];
				String publicKeyID = BaseUtil.bin2hex(x509PublicKeyCert.getId().getByteArrayValue());

				for (iaik.pkcs.pkcs11.objects.Object rsaPrivateKeyObject : rsaPrivateKeyObjects) {
					RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) rsaPrivateKeyObject;
					if (publicKeyID.equals(BaseUtil.bin2hex(rsaPrivateKey.getId().getByteArrayValue()))) {

						// with Add SHA256_ALGORITHM prefix
						byte[] ddata = new byte[sha256AlgPrefix.length + controlDigest.length];
						System.arraycopy(sha256AlgPrefix, 0, ddata, 0, sha256AlgPrefix.length);
						System.arraycopy(controlDigest, 0, ddata, sha256AlgPrefix.length, controlDigest.length);

						// Set Mechanism
						Mechanism signatureMechanism = Mechanism.RSA_PKCS;
						// Signer init
						p11Session.signInit(signatureMechanism, rsaPrivateKey);

						// signing
						byte[] signatureValue = p11Session.sign(ddata);

						// Verify
						iaik.pkcs.pkcs11.objects.Object publicKeyObject = findX509PublicKey(p11Session);
						// The public key is the first one found and not the one matching the
						// certificate's ID. The PKCS#11 verify call reports a mismatch as a token
						// error, which is caught below and becomes CERTIFICATE_NOT_CONTROLED.
						p11Session.verifyInit(signatureMechanism, (Key) publicKeyObject);
						p11Session.verify(ddata, signatureValue);

						BaseUtil.printLog(LogType.INFO, "Control CoreSigning is completed");
						return true;
					}

				}
			}
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.CERTIFICATE_NOT_CONTROLED, "Produce Certificate can't control caused by :" + ex.getMessage());
		}
		// Reached only when the loop found no key whose ID matches the first certificate.
		BaseUtil.printLog(LogType.INFO, "Control CoreSigning is Failed");
		return false;
	}

	/**
	 * Kartın crypto imzalama servisini kontrol ediyoruz.
	 * 
	 * @param pkcs11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static boolean checkCryptoSign(Session pkcs11Session) throws EtugramCardException {
		// Returns true when any certificate's CKA_ID equals any private key's CKA_ID in hex; no
		// signing is done. Search errors from the two finders propagate as their own exception
		// codes.
		BaseUtil.printLog(LogType.INFO, "CryptoSign Control started");

		iaik.pkcs.pkcs11.objects.Object[] x509PublicKeyObjects = finX509Certs(pkcs11Session);
		iaik.pkcs.pkcs11.objects.Object[] rsaPrivateKeyObjects = findPrivateKeys(pkcs11Session);

		for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : x509PublicKeyObjects) {
			X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) x509PublicKeyObject;
			// Sertifika ID'si ile private key ID'leri karşılaştırılıyor
			String publicKeyID = BaseUtil.bin2hex(x509PublicKeyCert.getId().getByteArrayValue());

			for (iaik.pkcs.pkcs11.objects.Object rsaPrivateKeyObject : rsaPrivateKeyObjects) {
				RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) rsaPrivateKeyObject;
				byte[] privateIDKeyEncode = rsaPrivateKey.getId().getByteArrayValue();
				// Keys without an ID are skipped, so they can never match a certificate.
				if (privateIDKeyEncode != null) {
					String privateKeyID = BaseUtil.bin2hex(privateIDKeyEncode);

					if (privateKeyID.equals(publicKeyID)) {
						BaseUtil.printLog(LogType.INFO, "Crypto Control is ok ");
						return true;
					}
				}
			}
		}
		BaseUtil.printLog(LogType.INFO, "Crypto Control is fail ");
		return false;
	}

	/**
	 * Kart çıkarıldımı ?
	 * 
	 * @param pkcs11Session
	 * @return
	 */
	public static boolean checkCardConnectivity(Session pkcs11Session) throws EtugramCardException {
		// Probes the token by running a certificate search on the session kept in EtugramContext.
		// If the search fails, the method logs out, closes the session and finalizes the PKCS#11
		// items through the context before returning false. The same context session must then be
		// set up again before further use.
		boolean cardConnected = false;
		try {
			finX509Certs(EtugramContext.getPkcs11Session());
			cardConnected = true;
		} catch (EtugramCardException e) {
			SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
			SecurityUtil.closeSession(EtugramContext.getPkcs11Session());
			// Pkcs11 bağlantısını finalize yaparak ayır
			EtugramContext.finalizeItems();
		}
		return cardConnected;
	}

	/**
	 * Karttan handle to private and publickeys
	 * 
	 * @param pkcs11Session
	 * @throws EtugramCardException
	 */
	public static boolean checkKeyModulus(Session pkcs11Session, JProgressBar jProgressBar, int incValue)
			throws EtugramCardException {
		// Takes the RSA modulus from the certificate whose nonRepudiation key-usage bit is set. It
		// then destroys every private or public key whose modulus differs, and every private key
		// without an ID. Returns true when at least one object was destroyed. Without such a
		// certificate nothing is changed and the result is false. The progress bar, if given,
		// moves by incValue at up to four points.
		boolean isEdited = false;

		try {

			// The bar is moved directly from the calling thread; a null bar skips every progress
			// step.
			if (jProgressBar != null) {
				jProgressBar.setValue(jProgressBar.getValue() + incValue);
			}

			BaseUtil.printLog(LogType.INFO, "Keys Control started");

			// x509Certs from card
			iaik.pkcs.pkcs11.objects.Object[] x509PublicKeyObjects = finX509Certs(pkcs11Session);

			if (jProgressBar != null) {
				jProgressBar.setValue(jProgressBar.getValue() + incValue);
			}

			byte[] x509PublicModulus = null;
			for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : x509PublicKeyObjects) {
				X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) x509PublicKeyObject;
				CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
				X509Certificate x509Cert;
				x509Cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(
						x509PublicKeyCert.getValue().getByteArrayValue()));
				// nonRepudiation
				boolean[] keyUsages = x509Cert.getKeyUsage();
				// Index 1 of X.509 keyUsage is nonRepudiation. If several certificates have it,
				// the one listed last provides the reference modulus.
				if (keyUsages != null && keyUsages.length > 2) {
					if (keyUsages[1]) {
						java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey) x509Cert
								.getPublicKey();
						x509PublicModulus = rsaPublicKey.getModulus().toByteArray();
					}
				}
			}
			// The key searches below run directly on the session instead of through
			// findPrivateKeys and findPublicKeys, because objects are destroyed while the results
			// are walked.
			if (x509PublicModulus != null) {
				// private key der alınıyor
				pkcs11Session.findObjectsInit(new RSAPrivateKey());
				iaik.pkcs.pkcs11.objects.Object[] rsaPrivateKeyObjects = pkcs11Session.findObjects(20);
				BaseUtil.printLog(LogType.INFO, "RSAPrivateKey Count : " + rsaPrivateKeyObjects.length);
				if (rsaPrivateKeyObjects.length == 0) {
					// A token that has the certificate but no private key is treated as an error;
					// the outer catch rewraps it as KEYPAIR_CANT_CHECK.
					throw new EtugramCardException(87, "SmartCard RSAPrivateKey not exist");
				}
				if (jProgressBar != null) {
					jProgressBar.setValue(jProgressBar.getValue() + incValue);
				}
				for (iaik.pkcs.pkcs11.objects.Object rsaPrivateKeyObject : rsaPrivateKeyObjects) {
					RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) rsaPrivateKeyObject;
					// A private key without CKA_ID cannot be paired with any certificate, so it is
					// removed whatever its modulus.
					if (rsaPrivateKey.getId().getByteArrayValue() == null) {
						pkcs11Session.destroyObject(rsaPrivateKeyObject);
						isEdited = true;
						BaseUtil.printLog(LogType.INFO, "PrivateKey Edited caused by  RSAPrivateKeyID Encode is not null!");
					} else {

						if (rsaPrivateKey.getModulus().getByteArrayValue() != null) {
							BigInteger modulus = new BigInteger(1, rsaPrivateKey.getModulus().getByteArrayValue());
							// Both sides are hex of BigInteger.toByteArray, so equal values encode
							// the same way. For example, a 2048-bit modulus with its top bit set
							// gives 257 bytes, a leading 0x00 plus 256, on both sides.
							if (!BaseUtil.bin2hex(modulus.toByteArray()).equals(BaseUtil.bin2hex(x509PublicModulus))) {
								// patch case
								pkcs11Session.destroyObject(rsaPrivateKeyObject);
								isEdited = true;
								BaseUtil.printLog(LogType.INFO, "RSAPrivateKey Item Control is success and edited.");
							}
						}

					}
				}
				// Ends the private key search before the public key search starts, since a session
				// can run only one find operation at a time.
				pkcs11Session.findObjectsFinal();
				BaseUtil.printLog(LogType.INFO, "RSAPrivateKey Finalize");
				// public key der alınıyor
				pkcs11Session.findObjectsInit(new RSAPublicKey());
				iaik.pkcs.pkcs11.objects.Object[] rsaPublicKeyObjects = pkcs11Session.findObjects(20);
				BaseUtil.printLog(LogType.INFO, "RSAPublicKey Count : " + rsaPublicKeyObjects.length);
				if (rsaPublicKeyObjects.length > 0) {
					if (jProgressBar != null) {
						jProgressBar.setValue(jProgressBar.getValue() + incValue);
					}
					for (iaik.pkcs.pkcs11.objects.Object rsaPublicKeyObject : rsaPublicKeyObjects) {
						RSAPublicKey rsaPublicKey = (RSAPublicKey) rsaPublicKeyObject;
						rsaPublicKey.getId().getByteArrayValue();
						BigInteger modulus = new BigInteger(1, rsaPublicKey.getModulus().getByteArrayValue());
						// Public keys are compared by modulus only, so a public key with no ID but
						// the right modulus is kept.
						if (!BaseUtil.bin2hex(modulus.toByteArray()).equals(BaseUtil.bin2hex(x509PublicModulus))) {
							// patch case
							pkcs11Session.destroyObject(rsaPublicKeyObject);
							isEdited = true;
							BaseUtil.printLog(LogType.INFO, "RSAPublicKey Item Control is success and edited.");
						}
					}
				}
				pkcs11Session.findObjectsFinal();
				BaseUtil.printLog(LogType.INFO, "RSAPublicKey Finalize");
			}
			// The success log means objects were removed; a token that was already consistent logs
			// the "failed" message and returns false.
			if (isEdited) {
				BaseUtil.printLog(LogType.INFO, "Card Modulus check successful");
			} else {
				BaseUtil.printLog(LogType.INFO, "Card Modulus check failed!");
			}
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.KEYPAIR_CANT_CHECK, "Anahtar Çifti Kontrolü Yapılamadı! : " + ex.getMessage());
		}

		return isEdited;
	}

	/**
	 * Verilen pkcs11 kütüphanesi ve slot ID ile slot bilgisini döner
	 * 
	 * @param pkcsk11Lib
	 * @param slotID
	 * @return
	 * @throws EtugramCardException
	 */
	public static SlotHome getSlotHome(String pkcsk11Lib, long slotID, char[] tokenPassword) throws EtugramCardException {
		// Opens the given PKCS#11 library through a new P11Module and returns the slot for slotID.
		// Login uses a callback that hands over tokenPassword, or prompts on the console when it
		// is empty. Failures are reported with the KEYPAIR_NOT_CREATED code.
		SlotHome slot = null;
		try {
			P11Module p11Module = new P11Module(false, pkcsk11Lib, false, false);
			slot = p11Module.getSlot(slotID, new MyCallBackHandler(tokenPassword));
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.KEYPAIR_NOT_CREATED, "Anahtar OluSebep: " + ex.getMessage());
		}
		return slot;
	}

	/**
	 * P11Module üzerinden kartta 2048 bit anahtar çifti üretir
	 * 
	 * @param pkcsk11Lib
	 * @param slotID
	 * @param tokenPassword
	 * @throws EtugramCardException
	 */
	public static void genKeyPairWithJCE(String pkcsk11Lib, long slotID, char[] tokenPassword)
			throws EtugramCardException {
		try {
			// Each call builds its own P11Module instead of using the module service set up by
			// initSecurityModules.
			P11Module p11Module = new P11Module(false, pkcsk11Lib, false, false);
			SlotHome slot = p11Module.getSlot(slotID, new MyCallBackHandler(tokenPassword));
			// Asks the slot to create a 2048-bit key pair on the token; any failure becomes
			// KEYPAIR_NOT_CREATED.
			slot.generate(2048);
			BaseUtil.printLog(LogType.INFO, "KeyPair is created");
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.KEYPAIR_NOT_CREATED, "Anahtar Çİfti Oluşturulamadı! Sebep: " + ex.getMessage());
		}
	}

	/**
	 * Karttan son sertifikayı almamızı sağlıyoruz.
	 * 
	 * @param p11Session
	 * @return
	 * @throws Exception
	 */
	public static X509Certificate getLatestCertificate(Session p11Session) throws Exception {
		// Returns the certificate with the latest notAfter date among at most 10 on the token, or
		// null when there are none. A parse or token error becomes CERTIFICATE_NOT_FOUND.
		X509Certificate lastestCertificate;
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			X509PublicKeyCertificate tempFindCert = new X509PublicKeyCertificate();
			p11Session.findObjectsInit(tempFindCert);
			iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);
			lastestCertificate = null;
			// The first certificate seeds the comparison. The loop then checks it against itself
			// too, which changes nothing because after is strict; with equal end dates the earlier
			// one is kept.
			if (certs.length > 0) {
				// first option
				lastestCertificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(
						((X509PublicKeyCertificate) certs[0]).getValue().getByteArrayValue()));
			}
			BaseUtil.printLog(LogType.INFO, "X509Certificate Count: " + certs.length);
			for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : certs) {
				X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) x509PublicKeyObject;
				X509Certificate x509Cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(
						x509PublicKeyCert.getValue().getByteArrayValue()));
				// Only a strictly later end date replaces the current choice, so a certificate is
				// picked by expiry alone, whatever its issue date or serial.
				if (x509Cert.getNotAfter().after(lastestCertificate.getNotAfter())) {
					lastestCertificate = x509Cert;
					BaseUtil.printLog(LogType.INFO, "toRemoved Certificate  EndDate : " + x509Cert.getNotAfter());
				}
			}
			p11Session.findObjectsFinal();
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.CERTIFICATE_NOT_FOUND, "Sertifika Bulunamadı Sebep: " + ex.getMessage());
		}
		return lastestCertificate;
	}

	/**
	 * Yenilenen sertifika dışındaki sertifikaları karttan siliyoruz
	 * 
	 * @param p11Session
	 * @param renewCert
	 * @throws EtugramCardException
	 */
	public static void clearsOldX509Certs(Session p11Session, byte[] renewCert) throws EtugramCardException {
		try {
			// Destroys every certificate on the token, at most 10 read, whose serial number
			// differs from the renewed one. Certificates are matched on serial alone, so a
			// certificate from another issuer with the same serial would be kept.
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			X509Certificate renewX509Cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(
					renewCert));
			X509PublicKeyCertificate tempFindCert = new X509PublicKeyCertificate();
			p11Session.findObjectsInit(tempFindCert);
			iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);
			BaseUtil.printLog(LogType.INFO, "X509Certificate Count: " + certs.length);
			for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : certs) {
				X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) x509PublicKeyObject;
				X509Certificate x509Cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(
						x509PublicKeyCert.getValue().getByteArrayValue()));
				String cardCertSerialNum = BaseUtil.bin2hex(x509Cert.getSerialNumber().toByteArray());
				String renewCertSerialNum = BaseUtil.bin2hex(renewX509Cert.getSerialNumber().toByteArray());
				// The serials are compared as hex of BigInteger.toByteArray with case ignored;
				// both sides use the same encoding, so equal serials always match.
				if (!renewCertSerialNum.equalsIgnoreCase(cardCertSerialNum)) {
					BaseUtil.printLog(LogType.INFO, "toRemoved Certificate  EndDate : " + x509Cert.getNotAfter());
					p11Session.destroyObject(x509PublicKeyObject);
					BaseUtil.printLog(LogType.INFO, x509PublicKeyObject + " .index destroyed");
				}
			}
			p11Session.findObjectsFinal();
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.CERTIFICATE_OLD_CLEAR_FAILED, "Süresi Bitmiş Sertifka Karttan Silinirken Hata Oluştu! Sebep: "
					+ ex.getMessage());
		}
	}

	/**
	 * Kart içinde var mı ?
	 * 
	 * @param p11Session
	 * @param renewCert
	 * @return
	 * @throws EtugramCardException
	 */
	public static boolean isCertificateExist(Session p11Session, byte[] renewCert) throws EtugramCardException {
		// Returns true when any certificate on the token, at most 10 read, has the same serial
		// number as renewCert. The loop keeps running after a match, so the search is always
		// ended. Errors are rethrown with code 34.
		boolean certificateExist = false;
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			X509Certificate renewX509Cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(
					renewCert));
			X509PublicKeyCertificate tempFindCert = new X509PublicKeyCertificate();
			p11Session.findObjectsInit(tempFindCert);
			iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);
			BaseUtil.printLog(LogType.INFO, "X509Certificate Count: " + certs.length);
			for (iaik.pkcs.pkcs11.objects.Object x509PublicKeyObject : certs) {
				X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate) x509PublicKeyObject;
				X509Certificate x509Cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(
						x509PublicKeyCert.getValue().getByteArrayValue()));
				String cardCertSerialNum = BaseUtil.bin2hex(x509Cert.getSerialNumber().toByteArray());
				String renewCertSerialNum = BaseUtil.bin2hex(renewX509Cert.getSerialNumber().toByteArray());
				// Serial match only: issuer and content are not compared.
				if (renewCertSerialNum.equalsIgnoreCase(cardCertSerialNum)) {
					certificateExist = true;
				}
			}
			p11Session.findObjectsFinal();
		} catch (Exception ex) {
			throw new EtugramCardException(34, "Süresi Bitmiş Sertifka Karttan Silinirken Hata Oluştu! Sebep: "
					+ ex.getMessage());
		}
		return certificateExist;
	}

	/**
	 * Karttan X509Certs verilerini Temizliyoruz
	 * 
	 * @param p11Session
	 * @throws Exception
	 */
	public static void clearsX509Certs(Session p11Session) throws Exception {
		// Destroys every certificate object found, at most 10 in one pass. Errors are only logged,
		// so a partial delete returns normally.
		try {
			X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
			p11Session.findObjectsInit(templCert);
			BaseUtil.printLog(LogType.INFO, "Start to Find X509Certificate Templete");
			iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);
			BaseUtil.printLog(LogType.INFO, "x509Cert Temp Count : " + certs.length);
			for (int j = 0; j < certs.length; ++j) {
				p11Session.destroyObject(certs[j]);
				BaseUtil.printLog(LogType.INFO, certs[j] + " .index destroyed");
			}
			p11Session.findObjectsFinal();
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR, ex.toString() + " can't find X509 Template  caused by : " + ex.getMessage());
		}
	}

	/**
	 * Karttan X509PrivateKey içeriklerini siliyoruz
	 * 
	 * @param p11Session
	 * @throws Exception
	 */
	public static void clearsX509PrivateKey(Session p11Session) throws Exception {
		// Destroys up to 10 RSA private keys on the token; a logged-in session is needed for them
		// to be found. Errors are logged and not rethrown.
		try {
			RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
			p11Session.findObjectsInit(privateKeyTemplate);
			BaseUtil.printLog(LogType.INFO, "Start to Find PrivateKey Templete");
			iaik.pkcs.pkcs11.objects.Object[] privateObjects = p11Session.findObjects(10);
			BaseUtil.printLog(LogType.INFO, "PrivateKey Temp Count : " + privateObjects.length);
			for (int j = 0; j < privateObjects.length; ++j) {
				p11Session.destroyObject(privateObjects[j]);
				BaseUtil.printLog(LogType.INFO, privateObjects[j] + " .index destroyed");
			}
			p11Session.findObjectsFinal();
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR, ex.toString() + " can't X509PrivateKey caused by : " + ex.getMessage());
		}
	}

	/**
	 * Karttan publicKey bilgisini siliyoruz
	 * 
	 * @param p11Session
	 * @throws Exception
	 */
	public static void clearsX509PublicKey(Session p11Session) throws Exception {
		// Destroys up to 10 RSA public keys; errors are logged and not rethrown.
		try {
			RSAPublicKey publicKeyTemplate = new RSAPublicKey();
			p11Session.findObjectsInit(publicKeyTemplate);
			BaseUtil.printLog(LogType.INFO, "Start to Find PublicKey Templete");
			iaik.pkcs.pkcs11.objects.Object[] publicObjects = p11Session.findObjects(10);
			BaseUtil.printLog(LogType.INFO, "PublicKey Temp Count : " + publicObjects.length);
			for (int j = 0; j < publicObjects.length; ++j) {
				p11Session.destroyObject(publicObjects[j]);
				BaseUtil.printLog(LogType.INFO, publicObjects[j] + " .index destroyed");
			}
			p11Session.findObjectsFinal();
		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR, ex.toString() + " can't findTokenCerts caused by : " + ex.getMessage());
		}
	}

	/**
	 * Karttan alınan token seri numarası, uygulamada set edilen hardTokenSN ile aynı mı kontrol eder
	 * 
	 * @return
	 */
	public static boolean isHardTokenSNSame() {
		// Compares the serial reported by the module service with the hard-token serial held in
		// EtugramContext, ignoring case. A mismatch is thrown and caught here and returns false.
		// An EtugramCardException from the serial lookup also returns false, while a null serial
		// throws NullPointerException to the caller.
		String tokenSN;
		boolean hardTokenSNSame = false;

		try {
			tokenSN = Pkcs11ModuleService.checkTokenSN();
			BaseUtil.printLog(LogType.INFO, "Attached Token SN: " + tokenSN);

			// The serial read from the card is the receiver, so a null value in the context simply
			// does not match.
			if (!tokenSN.equalsIgnoreCase(EtugramContext.getHardTokenSN())) {
				throw new EtugramCardException(EtugramCardException.CARD_HARDTOKENSN_NOT_SAME, "Card HardTokenSN are not same");
			}

			hardTokenSNSame = true;
		} catch (EtugramCardException ex) {
			ex.printStackTrace();
		}

		return hardTokenSNSame;
	}

	/**
	 * Kartta 2048 bit RSA anahtar çifti üretir
	 * 
	 * @throws TokenException
	 */
	public static boolean genKeyPair(Session p11Session) throws TokenException, EtugramCardException {
		// Generates a 2048-bit RSA pair on the token with CKM_RSA_PKCS_KEY_PAIR_GEN, using
		// persistent templates. The private key is marked sensitive and never extractable. Returns
		// true on success; any error is logged and rethrown as KEYPAIR_NOT_CREATED.
		try {
			BaseUtil.printLog(LogType.INFO, "KeyPair ");
			// Set Mechanism
			Mechanism keyPairGenerationMechanism = Mechanism.RSA_PKCS_KEY_PAIR_GEN;
			// CKA_CLASS = CKO_PUBLIC_KEY;
			RSAPublicKey rsaPublicKeyTemplate = new RSAPublicKey();
			// The public key gets ID "1" and the private key gets ID "2", so ID-based pairing
			// links a stored certificate to the private key's ID and not to this public key.
			rsaPublicKeyTemplate.getId().setByteArrayValue(BaseUtil.stringToByte("1"));

			// KEY Characteristic things are here
			rsaPublicKeyTemplate.getLabel().setCharArrayValue("PUBLIC".toCharArray());
			rsaPublicKeyTemplate.getObjectClass().setLongValue(Long.valueOf(PKCS11Constants.CKO_PUBLIC_KEY));
			rsaPublicKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
			rsaPublicKeyTemplate.getWrap().setBooleanValue(Boolean.TRUE);
			rsaPublicKeyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
			rsaPublicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
			// BigInteger(65537).toByteArray() gives three bytes, 01 00 01, the usual public
			// exponent.
			rsaPublicKeyTemplate.getPublicExponent().setByteArrayValue(new BigInteger("65537", 10).toByteArray());
			rsaPublicKeyTemplate.getModulusBits().setLongValue(new Long(2048));
			rsaPublicKeyTemplate.getKeyGenMechanism().setMechanism(keyPairGenerationMechanism);
			rsaPublicKeyTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
			rsaPublicKeyTemplate.getKeyType().setPresent(true);
			rsaPublicKeyTemplate.getLocal().setBooleanValue(Boolean.TRUE);
			rsaPublicKeyTemplate.getVerifyRecover().setBooleanValue(Boolean.TRUE);

			// CKA_CLASS = CKO_PRIVATE_KEY;
			RSAPrivateKey rsaPrivateKeyTemplate = new RSAPrivateKey();
			rsaPrivateKeyTemplate.getId().setByteArrayValue(BaseUtil.stringToByte("2"));
			rsaPrivateKeyTemplate.getObjectClass().setLongValue(Long.valueOf(PKCS11Constants.CKO_PRIVATE_KEY));
			rsaPrivateKeyTemplate.getLabel().setCharArrayValue("PRIVATE".toCharArray());
			rsaPrivateKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);

			rsaPrivateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);

			rsaPrivateKeyTemplate.getKeyType().setPresent(true);
			rsaPrivateKeyTemplate.getLocal().setBooleanValue(Boolean.TRUE);
			rsaPrivateKeyTemplate.getKeyGenMechanism().setMechanism(keyPairGenerationMechanism);

			// Sensitive plus non-extractable keeps the private key's value inside the token; it
			// can only be used through the token's sign and decrypt operations.
			rsaPrivateKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
			rsaPrivateKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
			rsaPrivateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
			rsaPrivateKeyTemplate.getSignRecover().setBooleanValue(Boolean.TRUE);
			rsaPrivateKeyTemplate.getUnwrap().setBooleanValue(Boolean.TRUE);
			rsaPrivateKeyTemplate.getExtractable().setBooleanValue(Boolean.FALSE);
			rsaPrivateKeyTemplate.getAlwaysSensitive().setBooleanValue(Boolean.TRUE);
			rsaPrivateKeyTemplate.getNeverExtractable().setBooleanValue(Boolean.TRUE);
			rsaPrivateKeyTemplate.getPublicExponent().setByteArrayValue(new BigInteger("65537", 10).toByteArray());

			p11Session.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, rsaPublicKeyTemplate, rsaPrivateKeyTemplate);

			BaseUtil.printLog(LogType.INFO, "KeyPair is generated as success");

			return true;

		} catch (Exception ex) {
			BaseUtil.printLog(LogType.ERROR, "KeyPair Creation Failed Caused By : " + ex.getMessage());
			throw new EtugramCardException(EtugramCardException.KEYPAIR_NOT_CREATED, "KeyPair can't be created! Caused By " + ex.getMessage());
		}
	}

	/**
	 * First Step secretKey will be decrypted by Private Key
	 * <p>
	 * Second Step Decrypted SecretKey will be used for decryption of certificate to get real Certificate
	 * 
	 * @param encryptedSecretKey
	 * @param encryptedX509Cert
	 * @param p11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static byte[] decryptCert(byte[] encryptedSecretKey, byte[] encryptedX509Cert, Session p11Session)
			throws EtugramCardException {
		// Decrypts the RSA-wrapped secret key with the first private key on the token, then
		// decrypts the certificate bytes with AES using the provider's default mode and padding
		// for the bare "AES" name. The result is returned without being parsed. Any failure
		// becomes CERTIFICATE_CANNOT_DEYCYRPTED.
		try {
			// Private Key seçimi
			RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) findX509PrivateKey(p11Session);
			p11Session.decryptInit(Mechanism.RSA_PKCS, rsaPrivateKey);
			// PrivateKey ile SecretKey ı decrypt ediyoruz.
			byte[] decryptedSecretKey = p11Session.decrypt(encryptedSecretKey);
			// çözülen değerden AES secret key üretiliyor
			SecretKey sc = new iaik.security.cipher.SecretKey(decryptedSecretKey, "AES");
			// SecretKey ile AES cipher hazırlanıyor
			Cipher dcipher = Cipher.getInstance("AES");
			// Uses no IV, so this only works for data encrypted in a mode that needs none under
			// the same provider default.
			dcipher.init(Cipher.DECRYPT_MODE, sc);
			// Şifreli sertifika çözülüyor
			byte[] decyrptedCert = dcipher.doFinal(encryptedX509Cert);
			// return certificate to renew
			return decyrptedCert;
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.CERTIFICATE_CANNOT_DEYCYRPTED, "x509Certificate can't be decrypted ! Caused By " + ex.getMessage());
		}
	}

	/**
	 * Kartın PUK'unu değiştiriyoruz
	 * 
	 * @param oldPUK
	 * @param newPUK
	 * @param p11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static Boolean changePUK(String oldPUK, String newPUK, Session p11Session) throws EtugramCardException {
		// Logs out, logs in with the old PUK, then calls setPIN with the old and new PUK. setPIN
		// changes the secret of whoever is currently logged in, so the login here decides which
		// secret changes. The session ends logged out. Failures become PUK_CHANGE_FAILED.
		try {
			try {
				// Errors are ignored so that a session that is not logged in can still proceed to
				// the login below.
				p11Session.logout();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				// An ALREADY_LOGGED_IN error is accepted, other token errors are rethrown, and any
				// other exception is wrapped with a new message.
				p11Session.login(false, oldPUK.toCharArray());
				BaseUtil.printLog(LogType.INFO, "Pkcs11 session  logged in");
			} catch (TokenException ex) {
				if (!ex.getMessage().contains("ALREADY_LOGGED_IN")) {
					throw ex;
				}
				BaseUtil.printLog(LogType.INFO, "Already Logged in ");
			} catch (Exception ex) {
				throw new Exception("Slot can 't be logged in  caused by " + ex.getMessage());
			}
			// PKCS#11 setPIN needs the current value as its first argument; a wrong old PUK fails
			// here.
			p11Session.setPIN(oldPUK.toCharArray(), newPUK.toCharArray());
			p11Session.logout();
			BaseUtil.printLog(LogType.INFO, "Puk is defined");
			return true;
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.PUK_CHANGE_FAILED, "Kart PUK Tanımlanırken Bir Hata Oluştu! Sebep: " + ex.getMessage());
		}
	}

	/**
	 * Karın PIN'i değişiyoruz
	 * 
	 * @param oldPIN
	 * @param newPIN
	 * @param p11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static Boolean changePIN(String oldPIN, String newPIN, Session p11Session) throws EtugramCardException {
		// Changes the secret of the user currently logged in, with no logout or login first; the
		// caller must already be logged in as that user.
		try {
			p11Session.setPIN(oldPIN.toCharArray(), newPIN.toCharArray());
			BaseUtil.printLog(LogType.INFO, "Pin is defined");
			return true;
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.PIN_CHANGE_FAILED, "Pin Tanımlanırken Hata Oluştu! Sebep: " + ex.getMessage());
		}
	}

	/**
	 * Base64 kodlu şifreli PUK değerini karttaki private key ile çözer
	 * 
	 * @param encryptedPUk
	 * @param p11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static String decryptPUK(byte[] encryptedPUk, Session p11Session) throws EtugramCardException {
		// Reverses encryptPUK: the bytes are read as Base64 text, decoded, and decrypted with the
		// first private key, and the plaintext bytes are turned back into a string. A missing
		// private key or bad Base64 becomes PUK_CANNOT_DEYCYRPTED.
		try {
			// Private Key seçimi
			iaik.pkcs.pkcs11.objects.Object privateKeyObject = findX509PrivateKey(p11Session);

			if (privateKeyObject == null) {
				BaseUtil.printLog(LogType.INFO, "Private key not found in card");
				throw new Exception("PrivateKey can't be handle to store X509Certificate!");
			}

			RSAPrivateKey rsaPKey = (RSAPrivateKey) privateKeyObject;

			p11Session.decryptInit(Mechanism.RSA_PKCS, rsaPKey);
			BaseUtil.printLog(LogType.INFO, "decrypt init");

			// The input holds Base64 text, not raw ciphertext, so it must be decoded before it
			// goes to the token.
			String encodedKey = BaseUtil.byteToString(encryptedPUk);
			BaseUtil.printLog(LogType.INFO, "Convert encryptedPUK to string");

			byte[] decodedData = Base64.getDecoder().decode(encodedKey);
			BaseUtil.printLog(LogType.INFO, "Decoded : " + decodedData.length);

			// CKM_RSA_PKCS strips the PKCS#1 v1.5 padding, so only the original PUK bytes come
			// back.
			byte[] decryptedPuk = p11Session.decrypt(decodedData);
			BaseUtil.printLog(LogType.INFO, "Puk is Decrypted.");

			return BaseUtil.byteToString(decryptedPuk);
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.PUK_CANNOT_DEYCYRPTED, "PukValue can't be decrypted ! Caused By " + ex.getMessage());
		}
	}

	/**
	 * Karta yazılacak PUK bilgisi public key ile şifreleniyor
	 * 
	 * @param puk
	 * @param p11Session
	 * @return
	 * @throws EtugramCardException
	 */
	public static String encryptPUK(String puk, Session p11Session) throws EtugramCardException {
		// Encrypts the PUK with the first public key on the token using CKM_RSA_PKCS and returns
		// Base64 text. That text, as bytes, is the input decryptPUK expects. A missing public key
		// makes the calls fail and gives PUK_CANNOT_ENCRYPT.
		try {
			// Public Key seçimi
			RSAPublicKey rsaPublicKey = (RSAPublicKey) findX509PublicKey(p11Session);

			p11Session.encryptInit(Mechanism.RSA_PKCS, rsaPublicKey);
			BaseUtil.printLog(LogType.INFO, "encrypt init");

			// getBytes uses the platform default charset, so decryption must run with a matching
			// charset to get the same string back.
			byte[] encryptedPUK = p11Session.encrypt(puk.getBytes());
			BaseUtil.printLog(LogType.INFO, "Puk is Encrypted.");

			return Base64.getEncoder().encodeToString(encryptedPUK);
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.PUK_CANNOT_ENCRYPT, "PukValue can't be encrypted ! Caused By " + ex.getMessage());
		}
	}

	/*
	 * "sertifika;secretKey" biçimindeki base64 dizisini karttaki private key ile çözer
	 */
	public static byte[] decryptCert(byte[] encryptedX509Cert, Session p11Session) throws EtugramCardException {
		// Takes text of the form "X;Y" where X is the Base64 AES-encrypted certificate and Y is
		// the Base64 RSA-encrypted AES key. The key is unwrapped on the token, the certificate is
		// decrypted with AES/CBC, and the result is parsed as X.509 and returned in its encoded
		// form. Any failure becomes CERTIFICATE_CANNOT_DEYCYRPTED.
		try {
			// Gelen base64encoded dataSequence cozumleniyor.
			String encryptedSequence = BaseUtil.byteToString(encryptedX509Cert);
			// ";" ile ayristiriyoruz
			String[] base64EncryptedValues = encryptedSequence.split(";");
			// Dizi boyu 0 sa islenecek bir sonuç yok
			if (base64EncryptedValues.length == 0) {
				// split drops trailing empty strings, so only input made of separators alone, such
				// as ";;", gives length 0. Input without a ";" gives one element and fails at
				// index 1 below.
				throw new Exception("Encoded dataSequence can't be parsed!");
			}
			// Private Key seçimi
			RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) findX509PrivateKey(p11Session);
			// privatekey ile decrypt işleminin init aşaması
			p11Session.decryptInit(Mechanism.RSA_PKCS, rsaPrivateKey);

			// base64 kodlu secretKey değerini dataSequence[1]
			// base64decode ediyoruz
			Base64Util.decode(base64EncryptedValues[1]);
			// Index 1 holds the wrapped key and index 0 the certificate; the two fields must not
			// be swapped by the sender.
			byte[] decryptedSecretKey = p11Session.decrypt(Base64Util.decode(base64EncryptedValues[1]));

			// çözülen değerden AES secret key üretiliyor
			SecretKey sc = new iaik.security.cipher.SecretKey(decryptedSecretKey, "AES");

			// AES/CBC cipher ile sertifikayı decrypt ediyoruz, IV olarak anahtarın kendisi kullanılıyor
			Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key bytes also serve as the IV. AES/CBC needs a 16-byte IV, so only a 16-byte
			// key lets init succeed; a 32-byte key fails here.
			IvParameterSpec ivParameterSpec = new IvParameterSpec(decryptedSecretKey);
			dcipher.init(Cipher.DECRYPT_MODE, sc, ivParameterSpec);
			// Şifreli sertifika çözülüyor
			byte[] decyrptedCert = dcipher.doFinal(Base64Util.decode(base64EncryptedValues[0]));

			// return certificate to renew
			CertificateFactory certFact = CertificateFactory.getInstance("X.509");
			// Parsing rejects bytes that decrypted without error but are not a certificate, and
			// getEncoded returns the certificate's DER form.
			X509Certificate x509Cert = (X509Certificate) certFact.generateCertificate(new ByteArrayInputStream(decyrptedCert));

			return x509Cert.getEncoded();
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.CERTIFICATE_CANNOT_DEYCYRPTED, "x509Certificate can't be decrypted ! Caused By " + ex.getMessage());
		}
	}

	/**
	 * Slot girişi için parola sağlayan callback handler
	 * 
	 * @see CallbackHandler
	 */
	private static class MyCallBackHandler implements CallbackHandler {
		/**
		 * Exactly one of the two fields is non-null: password when a non-empty secret was given,
		 * prompt otherwise.
		 */
		private final char[] password;
		private final char[] prompt;

		/**
		 * A null or empty password falls back to the token label. With the password-only
		 * constructor tokenInfo is null, so an empty password there throws NullPointerException.
		 */
		private MyCallBackHandler(final char[] _passWord, final CK_TOKEN_INFO tokenInfo) {
			if (_passWord != null && _passWord.length != 0) {
				this.password = _passWord;
				this.prompt = null;
			} else {
				this.password = null;
				this.prompt = tokenInfo.label;
			}
		}

		/**
		 * Used by getSlotHome and genKeyPairWithJCE to supply the token password without
		 * prompting.
		 */
		MyCallBackHandler(final char[] pw) {
			this(pw, null);
		}

		MyCallBackHandler(final CK_TOKEN_INFO tokenInfo) {
			this(null, tokenInfo);
		}

		@Override
		public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			int i = 0;
			// Advances i to the first PasswordCallback; the loop body is empty on purpose, and i
			// equals the array length when there is none.
			for (; i < callbacks.length && !(callbacks[i] instanceof PasswordCallback); i++) {
				;
			}
			// No PasswordCallback is present, so no password is set and nothing is reported.
			if (callbacks.length < i + 1) {
				// no PasswordCallback included!
				return;
			}
			PasswordCallback callBack = (PasswordCallback) callbacks[i];
			if (this.password != null) {
				callBack.setPassword(this.password);
			} else {
				// Shows the token label and the callback prompt on standard error, then reads the
				// password from the console. With no console attached, System.console() returns
				// null and the read throws NullPointerException.
				System.err.print('\'' + new String(this.prompt) + "' " + callBack.getPrompt());
				System.err.flush();
				callBack.setPassword(System.console().readPassword());
			}
		}
	}
}
