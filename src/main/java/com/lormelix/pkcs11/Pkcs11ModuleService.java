/*
 * Copies a PKCS#11 JNI wrapper native library that matches the OS and CPU from the classpath into
 * the temp directory, then builds the IAIK PKCS#11 Module from the vendor library path held in
 * EtugramContext and initializes it. Once the module exists, findTokens scans the slots that hold
 * a token. For the first token whose serial can be read, it stores a session, slot ID, serial,
 * model and manufacturer in EtugramContext, and for each token it gathers filtered certificates
 * through findTokenCerts, which also picks the signer certificate. checkTokenSN and
 * findAttachedTokens are static lookups on the same context module. The p11Session and
 * _isOpenSession fields link findTokenCerts with logout and closeSession, and initialize must run
 * first because every other method reads the module from EtugramContext.
 */
package com.lormelix.pkcs11;

import com.lormelix.context.EtugramContext;
import com.lormelix.enums.CardType;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.utils.BaseUtil;
import com.lormelix.utils.SecurityUtil;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pkcs11ModuleService {

    /**
     * True only between findTokenCerts opening its read-only session and closing it; closeSession
     * checks it before closing, so it does not close an already closed session.
     */
    public boolean _isOpenSession = false;
    private boolean m_bInitByThisLib = false;
    /**
     * Holds the most recent read-only session opened by findTokenCerts; each call replaces it.
     */
    protected Session p11Session = null;
    /**
     * An empty string means token info has not been read yet. findTokens fills it from the first
     * token whose serial read succeeds, and then skips the info block for later tokens and for
     * later calls on this instance.
     */
    public String hardTokenSn = "";

    /**
     * Reads the whole stream into memory through BaseUtil and writes it to the file; initialize
     * catches any exception from this call, including one caused by a null stream from a missing
     * resource.
     */
    public void writePkcsFile(File pkcsWrapFile, InputStream pkcsIn) throws IOException {
        byte[] wrapperFile = BaseUtil.getByteArrayFromInputStream(pkcsIn);
        BaseUtil.writeBytesToFile(pkcsWrapFile, wrapperFile);
    }

    /**
     * Copies one entry of the jar that holds this class to libPath, unless a file already exists
     * there. An IOException, including the one raised when the code source is not a jar file, is
     * printed rather than thrown, so a failed copy never stops initialize.
     */
    public void writeLibraryFile(String targetFilePath, String libPath) throws EtugramCardException {
        try {

            String jarFilePath = Pkcs11ModuleService.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            JarFile jarFile = new JarFile(jarFilePath);

            InputStream inputStream = null;

            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                // Exact, case-sensitive match on the full entry name, for example
                // "wrapper/libakisp11.dylib"; the first matching entry wins.
                if (entry.getName().equals(targetFilePath)) {
                    inputStream = jarFile.getInputStream(entry);
                    break;
                }
            }

            if (inputStream != null) {
                BaseUtil.printLog(LogType.INFO, "Library found in wrapper folder");

                File libFile = new File(libPath);
                // An existing file is kept as it is and never overwritten, whatever its contents.
                if (!libFile.exists()) {
                    this.writePkcsFile(libFile, inputStream);
                } else {
                    BaseUtil.printLog(LogType.INFO, "Library file already exist");
                }
                inputStream.close();
            } else {
                BaseUtil.printLog(LogType.INFO, "Library file not found in wrapper folder");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs in three phases: extract the wrapper, create the Module with that wrapper (or with the
     * library's default wrapper loading when extraction failed), then initialize it and scan the
     * tokens.
     */
    public void initialize() throws EtugramCardException {
        String pkcsWrapperPath = null;
        boolean isWrapperCopied = false;
        // "win" matches Windows, "mac" matches macOS and "nux" matches Linux; any other OS leaves
        // pkcsWrapperPath null, so new File(null) throws NullPointerException, the catch below
        // takes it, and isWrapperCopied stays false.
        String osName = System.getProperty("os.name").toLowerCase();
        String archName = System.getProperty("os.arch").toLowerCase();

        try {
            BaseUtil.printLog(LogType.INFO, "Pkcs11Wrapper will be checked");
            String tempPath = System.getProperty("java.io.tmpdir");
            // The GUID gives each call its own file name, so a copy written by an earlier call is
            // never overwritten.
            String guid = BaseUtil.getGuid();
            InputStream pkcsWrapInpStm = null;

            if (osName.contains("win")) {
                // On Windows the GUID names a subdirectory that holds libpkcs11wrapper.dll; on
                // macOS and Linux it is a prefix on a file placed directly in the temp directory,
                // for example tempPath + "/" + guid + "libpkcs11wrapper.so".
                new File(tempPath + guid).mkdirs();
                pkcsWrapperPath = tempPath + guid + "/libpkcs11wrapper.dll";
                // Any arch string containing "86", such as "x86", selects the 32-bit build;
                // "amd64" does not contain it and takes the x86_64 resource.
                if (archName.contains("86")) {
                    pkcsWrapInpStm = getClass().getResourceAsStream("/natives/windows/win-x86/release/pkcs11wrapper.dll");
                } else {
                    pkcsWrapInpStm = getClass().getResourceAsStream("/natives/windows/win-x86_64/release/pkcs11wrapper.dll");
                    // Prints 1 when the 64-bit resource is missing and 0 when it was found.
                    System.out.println("arch is x64: " + (pkcsWrapInpStm == null ? 1 : 0));
                }

            } else if (osName.contains("mac")) {
                pkcsWrapInpStm = getClass().getResourceAsStream("/natives/unix/macosx_universal/release/libpkcs11wrapper.jnilib");
                pkcsWrapperPath = tempPath + "/" + guid + "libpkcs11wrapper.jnilib";
            } else if (osName.contains("nux")) {
                if (archName.contains("86")) {
                    pkcsWrapInpStm = getClass().getResourceAsStream("/natives/unix/linux-x86/release/libpkcs11wrapper.so");
                    pkcsWrapperPath = tempPath + "/" + guid + "libpkcs11wrapper.so";
                } else if (archName.contains("aarch64")) {
                    pkcsWrapInpStm = getClass().getResourceAsStream("/natives/unix/linux-aarch64/release/libpkcs11wrapper.so");
                    pkcsWrapperPath = tempPath + "/" + guid + "libpkcs11wrapper.so";
                } else {
                    pkcsWrapInpStm = getClass().getResourceAsStream("/natives/unix/linux-x86_64/release/libpkcs11wrapper.so");
                    pkcsWrapperPath = tempPath + "/" + guid + "libpkcs11wrapper.so";
                }
            }

            BaseUtil.printLog(LogType.INFO, "PkcsWrapper Path : " + pkcsWrapperPath);
            writePkcsFile(new File(pkcsWrapperPath), pkcsWrapInpStm);
            BaseUtil.printLog(LogType.INFO, "Pkcs11Wrapper is copied to temp Folder as success ");
            // Set only after writePkcsFile returns, so any failure while choosing or writing the
            // file leaves it false.
            isWrapperCopied = true;

        } catch (Exception ex) {
            // Logged and swallowed so that initialize goes on to the fallback Module creation
            // below.
            BaseUtil.printLog(LogType.INFO, "EdocWrapper not loaded from temp dir casued by : " + ex.getMessage());
        }

        try {
            if (isWrapperCopied) {
                // On mac, SafeSign and AKIS cards each need their own PKCS#11 dylib extracted
                // to /usr/local/lib. Other combinations copy nothing.
                if ((EtugramContext.getCardType() == CardType.SAFESIGN) && EtugramContext.getOperatingSystem().equalsIgnoreCase("mac")) {
                    writeLibraryFile("wrapper/libaetpkss1.dylib", "/usr/local/lib/libaetpkss1.dylib");
                } else if ((EtugramContext.getCardType() == CardType.AKIS) && EtugramContext.getOperatingSystem().equalsIgnoreCase("mac")) {
                    writeLibraryFile("wrapper/libakisp11.dylib", "/usr/local/lib/libakisp11.dylib");
                }

                BaseUtil.printLog(LogType.INFO, "After wrapper is copied, setting PKCS11 Module in EtugramContext");
                // Loads the vendor library named by EtugramContext through the wrapper just
                // extracted.
                EtugramContext.setPkcs11Module(Module.getInstance(EtugramContext.getPkcs11Path(), pkcsWrapperPath));
            } else {
                // An IOException from either getInstance call becomes PKCS11MODULE_NOT_EXIST.
                EtugramContext.setPkcs11Module(Module.getInstance(EtugramContext.getPkcs11Path()));
            }
        } catch (IOException ex) {
            throw new EtugramCardException(EtugramCardException.PKCS11MODULE_NOT_EXIST, "PKCS11 lib cant be found caused by : " + ex.getMessage());
        }

        try {
            BaseUtil.printLog(LogType.INFO, "Initializing PKCS11 Module");
            // A failure whose message contains ALREADY_INITIALIZED is treated as success and only
            // logged as a warning; any other message becomes PKCS11_INITIALIZED_ERROR.
            EtugramContext.getPkcs11Module().initialize(null);
        } catch (Exception ex) {
            if (!ex.getMessage().contains("ALREADY_INITIALIZED")) {
                throw new EtugramCardException(EtugramCardException.PKCS11_INITIALIZED_ERROR, "Pkcs11 Initialized error caused by  : " + ex.getMessage());
            }
            BaseUtil.printLog(LogType.WARN, ex.getMessage());

        }

        BaseUtil.printLog(LogType.INFO, "Init Module " + EtugramContext.getPkcs11Lib());

        // Called for its side effects on EtugramContext and hardTokenSn; the returned vector only
        // decides whether the log line below is written.
        Vector vecTokens = findTokens();
        if (vecTokens.size() > 0) {
            BaseUtil.printLog(LogType.INFO, "PkcsModule is loaded " + EtugramContext.getPkcs11Lib());
        }
    }

    /**
     * Returns one TokenData (slot index, token, certificate map) for each present token that has
     * at least one certificate passing the findTokenCerts filter. A failed slot-list read is
     * logged and treated as no slots.
     */
    public Vector findTokens() throws EtugramCardException {
        Vector<TokenData> vecTokens = new Vector<>();
        try {
            Slot[] slots = null;
            try {
                BaseUtil.printLog(LogType.INFO, "Getting slots list ");
                // Passing true asks for slots with a token present; the isTokenPresent check below
                // still guards each slot.
                slots = EtugramContext.getPkcs11Module().getSlotList(true);
            } catch (TokenException tokenException) {
                BaseUtil.printLog(LogType.INFO, tokenException.getMessage());
                tokenException.printStackTrace();
            } catch (Exception ex) {
                BaseUtil.printLog(LogType.INFO, ex.getMessage());
                ex.printStackTrace();
            }

            // With no slots, the signer certificate is cleared, the loop is skipped and an empty
            // vector is returned.
            if (slots == null || slots.length == 0) {
                BaseUtil.printLog(LogType.INFO, "Slots available count: " + 0);
                EtugramContext.setSignerCert(null);
            }

            for (int i = 0; slots != null && i < slots.length; ++i) {
                BaseUtil.printLog(LogType.INFO, "Slots are available");
                BaseUtil.printLog(LogType.INFO, "Getting slot info for index: " + i);

                SlotInfo slotInfo = slots[i].getSlotInfo();
                if (slotInfo != null && slotInfo.isTokenPresent()) {
                    BaseUtil.printLog(LogType.INFO, "Token is present");
                    Token tok = slots[i].getToken();

                    //To get token information.
                    if (("").equals(hardTokenSn)) {
                        Session pkc11Session = null;
                        try {
                            // This read-write session is stored in EtugramContext and is not
                            // closed here. Failing to open it raises SESSION_OPEN_FAILED, which
                            // the outer catch rethrows, ending the whole scan.
                            pkc11Session = tok.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RW_SESSION, null, null);
                            BaseUtil.printLog(LogType.INFO, "Pkcs11 session opened");
                            EtugramContext.setPkcs11Session(pkc11Session);
                        } catch (Exception ex) {
                            throw new EtugramCardException(EtugramCardException.SESSION_OPEN_FAILED, "Akıllı Kart Üzerinde Oturum Açılamadı! Sebep :" + ex.getMessage());
                        }

                        EtugramContext.setSlotID(slots[i].getSlotID());

                        BaseUtil.printLog(LogType.INFO, "SlotID : " + slots[i].getSlotID());
                        try {
                            // A TokenException mentioning CKR_TOKEN_NOT_RECOGNIZED aborts with
                            // code 76. Any other TokenException is ignored and leaves hardTokenSn
                            // empty, so the next present token repeats this block and overwrites
                            // the session and slot ID.
                            hardTokenSn = tok.getTokenInfo().getSerialNumber();
                            EtugramContext.setHardTokenSN(hardTokenSn);
                            BaseUtil.printLog(LogType.INFO, "HardTokenSN:" + EtugramContext.getHardTokenSN());
                        } catch (TokenException ex) {
                            if (ex.getMessage().contains("CKR_TOKEN_NOT_RECOGNIZED")) {
                                throw new EtugramCardException(76, "Akıllı kartdan HardTokenSN Bilgisi Alınamadı! Sebep :" + ex.getMessage());
                            }
                        }

                        try {
                            String model = tok.getTokenInfo().getModel();
                            // A model containing "AKIS" is stored unchanged; any other model gets
                            // the "SafeSign " prefix, so a model reported as "XYZ" is stored as
                            // "SafeSign XYZ".
                            if (model.contains("AKIS")) {
                                EtugramContext.setHardTokenModel(tok.getTokenInfo().getModel());
                            } else {
                                EtugramContext.setHardTokenModel("SafeSign " + tok.getTokenInfo().getModel());
                            }

                            BaseUtil.printLog(LogType.INFO, "HardTokenModel:" + EtugramContext.getHardTokenModel());
                        } catch (TokenException ex) {
                            if (ex.getMessage().contains("CKR_TOKEN_NOT_RECOGNIZED")) {
                                throw new EtugramCardException(EtugramCardException.CARD_NOT_HANDLE_HARDTOKENMODEL, "Akıllı kartdan Token Model  Bilgisi Alınamadı! Sebep :" + ex.getMessage());
                            }
                        }

                        try {
                            EtugramContext.setManufacturerId(tok.getTokenInfo().getManufacturerID());
                            BaseUtil.printLog(LogType.INFO, "Manufacturer Id:" + EtugramContext.getManufacturerId());
                        } catch (TokenException ex) {
                            if (ex.getMessage().contains("CKR_TOKEN_NOT_RECOGNIZED")) {
                                throw new EtugramCardException(EtugramCardException.CARD_NOT_HANDLE_MANUFACTUREID, "Akıllı kartdan Token Manufacturer  Bilgisi Alınamadı! Sebep :" + ex.getMessage());
                            }
                        }
                    }

                    //To get token certificates
                    try {
                        // A token is added only when at least one certificate passes the filter in
                        // findTokenCerts. A failure there drops that token only, keeping the signer
                        // certificate of an earlier slot, instead of stopping the scan.
                        Hashtable tokenCerts = findTokenCerts(tok);
                        if (tokenCerts != null && tokenCerts.size() > 0) {
                            TokenData tokenData = new TokenData(i, tok, tokenCerts);
                            vecTokens.add(tokenData);
                        }
                    } catch (Exception ex) {
                        BaseUtil.printLog(LogType.ERROR, tok.toString() + " can't findTokenCerts");
                    }

                } else {
                    BaseUtil.printLog(LogType.INFO, "Slot info not found for index: " + i);
                }
            }
        } catch (EtugramCardException ex) {
            // Card errors are logged and rethrown. Other exceptions and throwables are swallowed,
            // and the tokens gathered so far are returned.
            BaseUtil.printLog(LogType.INFO, ex.getMessage());
            throw ex;
        } catch (Exception e) {
            BaseUtil.printLog(LogType.INFO, e.getMessage());
            e.printStackTrace(System.out);
        } catch (Throwable t) {
            // A throwable with a null message is dropped without any output.
            if (t.getMessage() != null) {
                t.printStackTrace(System.out);
            }
        }

        return vecTokens;
    }

    /**
     * Opens a read-only session into p11Session and reads X.509 certificate objects. It returns a
     * map from the hex CKA_ID to each certificate that passes the key-usage or issuer filter,
     * setting EtugramContext's signer certificate along the way. Exceptions propagate with
     * _isOpenSession still true, so closeSession can still close the session.
     */
    public Hashtable findTokenCerts(Token tok) throws TokenException, CertificateException, Throwable {
        BaseUtil.printLog(LogType.INFO, "Finding token certificates");

        Hashtable<String, X509Certificate> tokenCerts = new Hashtable<>();
        p11Session = tok.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
        _isOpenSession = true;

        // A template with no attributes set matches every X.509 public key certificate object on
        // the token.
        X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
        p11Session.findObjectsInit(templCert);
        // A single call fetches at most 10 objects, and only those are examined.
        iaik.pkcs.pkcs11.objects.Object[] certs = p11Session.findObjects(10);

        // A token with no certificates clears any signer certificate set by an earlier slot.
        if (certs.length == 0) {
            BaseUtil.printLog(LogType.INFO, "No certificate found in attached token");
            EtugramContext.setSignerCert(null);
        } else {
            BaseUtil.printLog(LogType.INFO, "Certificate found in attached token. Total length: " + certs.length);
            boolean qualifiedFound = false;
            for (int i = 0; certs != null && i < certs.length; ++i) {
                X509PublicKeyCertificate x509 = (X509PublicKeyCertificate) certs[i];
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                byte[] derEncodedCertificate = x509.getValue().getByteArrayValue();
                X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(derEncodedCertificate));

                // A qualified certificate, once found, stays the signer certificate.
                if (!qualifiedFound) {
                    // Until a qualified certificate is found, each parsed certificate replaces the
                    // previous one. Without a qualified certificate, the last certificate of the
                    // batch becomes the signer, even one that the filter below drops.
                    EtugramContext.setSignerCert(cert);
                }
                // getKeyUsage returns null when the extension is absent. Index 1 is nonRepudiation
                // in X.509 KeyUsage bit order; the length check requires at least three bits,
                // although only index 1 is read.
                boolean[] keyUsages = cert.getKeyUsage();

                String cnPart = BaseUtil.getDnPart(cert.getIssuerDN().getName(), "CN");
                // A certificate is kept if it has the nonRepudiation bit, or its issuer CN
                // contains "Mali Mühür", or the issuer CN equals "TEMP_RENEW_AKIS"; only kept
                // certificates can become the qualified signer.
                if ((keyUsages != null && keyUsages.length > 2 && keyUsages[1]) || cnPart.contains("Mali Mühür") || "TEMP_RENEW_AKIS".equals(cnPart)) {
                    // Keyed by the hex of the object's CKA_ID, so a later certificate with the
                    // same ID replaces an earlier one in the map.
                    tokenCerts.put(BaseUtil.bin2hex(x509.getId().getByteArrayValue()), cert);

                    if (SecurityUtil.isQualifiedCertificate(cert)) {
                        EtugramContext.setSignerCert(cert);
                        qualifiedFound = true;
                    }
                }
            }
        }

        // The search is finished before the session closes, and the flag is cleared only on this
        // success path.
        p11Session.findObjectsFinal();
        p11Session.closeSession();
        _isOpenSession = false;

        return tokenCerts;
    }

    /**
     * Returns the serial of the first slot with a present token, or null when no token is present
     * or the slot list cannot be read. Only an unrecognized token raises an error.
     */
    public static String checkTokenSN() throws EtugramCardException {
        String tokenSN = null;
        try {
            Slot[] slots = null;
            try {
                BaseUtil.printLog(LogType.INFO, "Getting slots list ");
                slots = EtugramContext.getPkcs11Module().getSlotList(true);
            } catch (TokenException tokenException) {
                BaseUtil.printLog(LogType.INFO, tokenException.getMessage());
                tokenException.printStackTrace();
            } catch (Exception ex) {
                BaseUtil.printLog(LogType.INFO, ex.getMessage());
                ex.printStackTrace();
            }

            // Stops at the first present token whose serial can be read. A TokenException with any
            // other message moves on to the next slot.
            for (int i = 0; slots != null && i < slots.length; ++i) {
                BaseUtil.printLog(LogType.INFO, "Slots are available");
                BaseUtil.printLog(LogType.INFO, "Getting slot info for index: " + i);

                SlotInfo slotInfo = slots[i].getSlotInfo();
                if (slotInfo != null && slotInfo.isTokenPresent()) {
                    BaseUtil.printLog(LogType.INFO, "Token is present");
                    Token tok = slots[i].getToken();

                    //To get token information.
                    BaseUtil.printLog(LogType.INFO, "SlotID : " + slots[i].getSlotID());
                    try {
                        // Unlike findTokens, this opens no session and writes nothing to
                        // EtugramContext.
                        tokenSN = tok.getTokenInfo().getSerialNumber();
                        BaseUtil.printLog(LogType.INFO, "HardTokenSN:" + tokenSN);
                        // The first present token is the one findTokens put in the context.
                        break;
                    } catch (TokenException ex) {
                        if (ex.getMessage().contains("CKR_TOKEN_NOT_RECOGNIZED")) {
                            throw new EtugramCardException(76, "Akıllı kartdan HardTokenSN Bilgisi Alınamadı! Sebep :" + ex.getMessage());
                        }
                    }
                } else {
                    BaseUtil.printLog(LogType.INFO, "Slot info not found for index: " + i);
                }
            }
        } catch (EtugramCardException e) {
            // Rethrown so that code 76 reaches the caller; any other exception is logged and null
            // is returned.
            throw e;
        } catch (Exception e) {
            BaseUtil.printLog(LogType.INFO, e.getMessage());
            e.printStackTrace(System.out);
        }

        return tokenSN;
    }


    /**
     * Returns the trimmed labels of the present tokens as a JSON array. It returns null when the
     * module reports no slots, and the labels gathered so far when an exception occurs.
     */
    public static JSONArray findAttachedTokens() throws EtugramCardException {
        // Wraps the array under "Tokens" only for the log line; the bare array is what the method
        // returns.
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        BaseUtil.printLog(LogType.INFO, "Checking attached tokens");
        try {
            // Passing false lists every slot, including empty ones, which is why each slot is
            // checked for a present token below.
            Slot[] slots = EtugramContext.getPkcs11Module().getSlotList(false);

            if (slots == null || slots.length == 0) {
                BaseUtil.printLog(LogType.INFO, "Slots available count: " + 0);
                EtugramContext.setSignerCert(null);
                // Returning null here, rather than an empty array, lets callers tell "no slots"
                // apart from "slots but no tokens", which returns an empty array.
                return null;
            }

            BaseUtil.printLog(LogType.INFO, "Getting attached tokens information - " + slots.length);

            for (int i = 0; slots != null && i < slots.length; ++i) {
                SlotInfo slotInfo = slots[i].getSlotInfo();
                BaseUtil.printLog(LogType.INFO, "Reading slot information");
                if (slotInfo.isTokenPresent()) {
                    BaseUtil.printLog(LogType.INFO, "Reading token information");
                    Token tok = slots[i].getToken();

                    // PKCS#11 token labels are fixed-length, blank-padded fields, so trimming
                    // removes the padding.
                    String tokenLabel = tok.getTokenInfo().getLabel().trim();
                    jsonArray.put(tokenLabel);
                }
            }
            jsonObject.put("Tokens", jsonArray);
            BaseUtil.printLog(LogType.INFO, "JSON: " + jsonObject.toString());
        } catch (Exception e) {
            BaseUtil.printLog(LogType.ERROR, e.getMessage());
            e.printStackTrace(System.out);
        } catch (Throwable t) {
            BaseUtil.printLog(LogType.ERROR, t.getMessage());
            if (t.getMessage() != null) {
                t.printStackTrace(System.out);
            }
        }

        return jsonArray;
    }


    /**
     * Performs no PKCS#11 logout. It only closes the read-only session from findTokenCerts if that
     * session is still open, and leaves the read-write session stored in EtugramContext untouched.
     */
    public void logout() throws TokenException {
        if (p11Session != null) {
            closeSession();
        }
    }

    /**
     * Calling it twice is harmless. After a successful findTokenCerts the flag is already false,
     * so nothing is closed.
     */
    public void closeSession() throws TokenException {
        if (_isOpenSession) {
            p11Session.closeSession();
            _isOpenSession = false;
        }
    }
}
