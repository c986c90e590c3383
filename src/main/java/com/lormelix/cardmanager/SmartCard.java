/*
 * Exposes smart-card e-signature operations as public methods, most of which return JSON carrying
 * errorCode and error keys. All shared state lives in EtugramContext: the PKCS#11 session, signer
 * certificate, renew flag, token password and login flag. getCertInfo sets the renew flag and CA
 * key, and getCSR and importCard later branch on that flag. login(), checkPin and sign get their
 * PIN through showPinDialog, which itself logs the session in before returning, and importCard and
 * setHardToken end by logging out, closing the session and calling EtugramContext.finalizeItems.
 * The Swing helpers below (showPinDialog, showPinForm with DigitFilter) collect PINs and security
 * codes, looping until input is valid or cancelled.
 */
package com.lormelix.cardmanager;

import com.lormelix.blo.CardStatusBLO;
import com.lormelix.blo.CreateCsrBLO;
import com.lormelix.blo.DownloadInstallBLO;
import com.lormelix.blo.ImportToCardBLO;
import com.lormelix.blo.InitializePinBLO;
import com.lormelix.context.EtugramContext;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.pkcs11.Pkcs11ModuleService;
import com.lormelix.utils.Base64Util;
import com.lormelix.utils.BaseUtil;
import com.lormelix.utils.SecurityUtil;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import iaik.pkcs.pkcs11.objects.RSAPrivateKey;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields, so every method works only on EtugramContext statics and separate
 * instances share the same card session and flags.
 */
public class SmartCard {

    /**
     * Karttaki imzalama sertifikasinin Base64 formatinda donmesini saglamaktadir.
     *
     * @return Sertifika varsa base64 formatinda sertifika, yoksa "Aktivasyon", hata durumunda hata mesaji donmektedir.
     *
     */
    public String getCertificate() {
        // One String carries three kinds of result: the Base64 DER certificate, the literal marker
        // "Aktivasyon" when no certificate or encoding is present, or an exception's message
        // (which may itself be null).
        String _base64EncodedCert = null;
        try {
            SecurityUtil.initSecurityModules();
            X509Certificate xcert = EtugramContext.getSignerCert();

            if (xcert == null || xcert.getEncoded() == null) {
                return "Aktivasyon";
            } else {
                // getEncoded gives the DER bytes of the certificate, and Base64Util turns them
                // into the returned text.
                _base64EncodedCert = Base64Util.encode(xcert.getEncoded());
            }

        } catch (Exception ex) {
            return ex.getMessage();
        }
        return _base64EncodedCert;

    }


    /**
     * Sertifika ve kart bilgilerinin JSON formatinda gonderilmesini saglamaktadir.
     *
     * @return <ul>
     *     <li>hardToken SerialNo (hardTokenSN)</li>
     *     <li>tc (tc)</li>
     *     <li>userFullName (userFullName)</li>
     *     <li>organizationName (organizationName)</li>
     *     <li>begin (begin)</li>
     *     <li>end (end)</li>
     *     <li>certBase64 (certBase64)</li>
     *     <li>caKey (caKey)</li>
     *     <li>issuer (issuer)</li>
     * </ul>
     *
     */

    public JSONObject getCertInfo() {
        BaseUtil.printLog(LogType.INFO, "-- Call getCertInfo");
        JSONObject json = new JSONObject();
        // errorCode starts at ERR_OK and error at null, and only the outer catch changes them, so
        // a card with no certificate still reports success with just the token and machine fields.
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;
        String serialNumber = null;
        String userFullName = null;
        String tc = null;
        String certBase64 = null;
        String organizationName = null;
        try {
            X509Certificate x509SignerCertificate = EtugramContext.getSignerCert();


            // A certificate with a serial number means the card already holds a signer
            // certificate. The renew flag set here makes later getCSR and importCard calls take
            // their renew branches, which use the stored token password.
            if (x509SignerCertificate != null && x509SignerCertificate.getSerialNumber() != null) {
                BaseUtil.printLog(LogType.INFO, "Card is not EMPTY");

                EtugramContext.setRenew(true);

                // BigInteger.toByteArray gives two's-complement bytes, so for serial 255 the input
                // to bin2hex is the two bytes 0x00 0xFF rather than one.
                String caKey = BaseUtil.bin2hex(x509SignerCertificate.getSerialNumber().toByteArray());

                EtugramContext.setCaKey(caKey);

                BaseUtil.printLog(LogType.INFO, "CA Key :" + caKey);

                // Same value as caKey. The hardTokenSN key written below comes from the context,
                // not from this certificate serial.
                serialNumber = BaseUtil.bin2hex(x509SignerCertificate.getSerialNumber().toByteArray());
                BaseUtil.printLog(LogType.INFO, "serialNumber :" + serialNumber);
                // tc is parsed out of the subject DN string by BaseUtil.getSerialnumber, not taken
                // from the certificate's own serial number.
                tc = BaseUtil.getSerialnumber(x509SignerCertificate.getSubjectDN().getName());
                BaseUtil.printLog(LogType.INFO, "tc :" + tc);
                certBase64 = Base64Util.encode(x509SignerCertificate.getEncoded());
                // Uses a Turkish locale, so begin and end hold a two-digit day, the full Turkish
                // month name and a four-digit year.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("tr"));
                String baslangic = sdf.format(x509SignerCertificate.getNotBefore());
                String bitis = sdf.format(x509SignerCertificate.getNotAfter());

                organizationName = "";
                organizationName = BaseUtil.getDnPart(x509SignerCertificate.getSubjectDN().getName(), "O=");
                BaseUtil.printLog(LogType.INFO, "organization Name" + organizationName);
                // When the subject has no O= part and getDnPart returns null, the organizationName
                // key is left out of the result.
                if (organizationName != null) {
                    json.put("organizationName", organizationName);
                }

                userFullName = BaseUtil.getCN(x509SignerCertificate.getSubjectDN().getName());

                // org.json's put with a null value removes the key, so a subject without a CN also
                // leaves userFullName absent.
                json.put("userFullName", userFullName);
                json.put("caKey", caKey);
                json.put("tc", tc);
                json.put("certBase64", certBase64);
                json.put("begin", baslangic);
                json.put("end", bitis);

                json.put("issuer", x509SignerCertificate.getIssuerDN().getName());
            } else {
                BaseUtil.printLog(LogType.INFO, "Kartta Sertifika Yok Durumu.");
                BaseUtil.printLog(LogType.INFO, "Returned Obj :" + json.toString());
            }

            // These token and machine fields are written whether or not a certificate was found.
            // trim is called on three of them, so a null serial, model or manufacturer ID throws,
            // lands in the catch as ERR_UNKNOWN, and the keys after it are missing.
            json.put("hardTokenSN", EtugramContext.getHardTokenSN().trim());
            json.put("hardTokenType", EtugramContext.getCardType());
            json.put("hardTokenModel", EtugramContext.getHardTokenModel().trim());
            json.put("manufacturerID", EtugramContext.getManufacturerId().trim());
            json.put("pubKeyID", EtugramContext.getPublicKeyId());
            json.put("macID", EtugramContext.getMacID());
            json.put("macArch", EtugramContext.getMacArch());
            json.put("javaArch", EtugramContext.getJavaArch());
            json.put("macOS", EtugramContext.getMacOS());

        } catch (Exception ex) {
            error = "Sertifika Alma İşlemi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
        }

        // The status keys get their own try so a put failure here is only printed and the JSON is
        // still returned. A null error drops the error key under the null-put rule.
        try {
            json.put("errorCode", errorCode);
            json.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseUtil.printLog(LogType.INFO, "Json Obj :" + json.toString());
        return json;
    }


    /**
     * Takili kart listesini getirmek amacıyla kullanılır.
     *
     * @return Kart listesini iceren JSON metni
     *
     */
    public String getTokenList() throws JSONException {
        BaseUtil.printLog(LogType.INFO, "-- Call getTokenList");
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;
        try {
            // Driver and card checks run before module initialization and token discovery. An
            // EtugramCardException from any step keeps its own code, any other exception becomes
            // ERR_UNKNOWN, and in both cases the Tokens key is absent.
            DownloadInstallBLO downloadInstallBLO = new DownloadInstallBLO();
            downloadInstallBLO.controlDriversAndSmartCards();
            SecurityUtil.initSecurityModules();
            jsonArray = Pkcs11ModuleService.findAttachedTokens();
            json.put("Tokens", jsonArray);
        } catch (EtugramCardException ex) {
            errorCode = ex.getCode();
            error = ex.getMessage();
            ex.printStackTrace();
        } catch (Exception ex) {
            error = "Sertifika Alma İşlemi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
            ex.printStackTrace();
        }
        // These puts sit outside any try, so a JSONException here reaches the caller, as the
        // throws clause declares.
        json.put("errorCode", errorCode);
        json.put("error", error);
        BaseUtil.printLog(LogType.INFO, "Json Obj: " + json.toString());
        return json.toString();
    }



    /**
     * Verilen pin ile login islemini gerceklestirmek amacıyla kullanılır.
     *
     * @return Login sonucunu iceren JSON metni
     *
     */
    public String login(String pin) throws JSONException {
        BaseUtil.printLog(LogType.INFO, "-- Call login");
        JSONObject json = new JSONObject();
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;
        try {
            // A null or empty PIN is rejected with TOKEN_PASSWORD_ISNOT_NULL before the session is
            // touched.
            if (pin == null || pin.isEmpty()) {
                throw new EtugramCardException(EtugramCardException.TOKEN_PASSWORD_ISNOT_NULL, "Login İşlemi için Şifre Değeri Boş Olmaz!");
            }

            SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
        } catch (EtugramCardException ex) {
            errorCode = ex.getCode();
            error = ex.getMessage();
        } catch (Exception ex) {
            error = "Login İşlemi Beklenmedik Bir Hata Oluştu! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
        }

        // The login key is read from the shared context flag after the attempt, independently of
        // errorCode, so both are reported and callers should check both.
        if (EtugramContext.isLogged()) {
            json.put("login", "true");
        } else {
            json.put("login", "false");
        }


        json.put("errorCode", errorCode);
        json.put("error", error);
        BaseUtil.printLog(LogType.INFO, "Json Obj :" + json.toString());


        return json.toString();
    }


    /**
     * Kullanicidan pin isteyerek login islemini gerceklestirmek amacıyla kullanılır.
     *
     * @return Login sonucunu ve girilen pini iceren JSON metni
     *
     */
    public String login() throws JSONException {
        BaseUtil.printLog(LogType.INFO, "-- Call login");
        JSONObject json = new JSONObject();
        String pin = null;
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;

        try {

            // With showCancelButton false the dialog re-opens when closed. It only returns after
            // its own PIN login succeeds, so a returned value is a PIN that has already logged the
            // session in.
            pin = showPinDialog("E imza pininizi girin", "PIN", null, null, false);

            if (pin == null) {
                errorCode = -1;
            }

        } catch (Exception ex) {
            error = "Login İşlemi Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
        }

        if (EtugramContext.isLogged()) {
            json.put("login", "true");
        } else {
            json.put("login", "false");
        }

        json.put("errorCode", errorCode);
        json.put("error", error);
        // The entered PIN is placed in the result as pin. When it is null, org.json drops the key.
        json.put("pin", pin);


        return json.toString();
    }

    /**
     * Performs no card login. It only marks a null or empty PIN with errorCode -1 and echoes the
     * value back next to the current shared login flag, so "true" there reflects whatever earlier
     * call logged the session in.
     */
    public String loginUsingPin(String enteredPin) throws JSONException {
        BaseUtil.printLog(LogType.INFO, "-- Call login");
        JSONObject json = new JSONObject();
        String pin = null;
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;

        try {
            pin = enteredPin;
            if (pin == null || pin.isEmpty()) {
                errorCode = -1;
            }
        } catch (Exception ex) {
            error = "Login İşlemi Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
        }

        if (EtugramContext.isLogged()) {
            json.put("login", "true");
        } else {
            json.put("login", "false");
        }

        json.put("errorCode", errorCode);
        json.put("error", error);
        json.put("pin", pin);


        return json.toString();
    }


    /**
     * Login islemi icin pin bilgisinin dogrulugunu kontrol etmek amacıyla kullanılır.
     *
     * @return Login sonucunu iceren JSON metni
     *
     */
    public String checkPin() throws JSONException {
        BaseUtil.printLog(LogType.INFO, "-- Call checkPin");
        JSONObject json = new JSONObject();
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;
        try {
            // Unlike login(), the cancel button is shown, so null means the user cancelled and
            // errorCode becomes -1. A non-null value means showPinDialog already logged in, and
            // the PIN itself is not returned.
            String pin = showPinDialog("E imza pininizi girin", "PIN", null, null, true);
            if (pin == null) {
                errorCode = -1;
            }
        } catch (Exception ex) {
            error = "Login İşlemi Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
        }

        if (EtugramContext.isLogged()) {
            json.put("login", "true");
        } else {
            json.put("login", "false");
        }
        json.put("errorCode", errorCode);
        json.put("error", error);
        BaseUtil.printLog(LogType.INFO, "Json Obj: " + json.toString());
        return json.toString();
    }

    /**
     * CSR oluşturmak amacıyla kullanılır. Renew durumunda kayitli token sifresi, aksi halde verilen pin kullanilir.
     *
     * @return <ul>
     *     <li>csr (csrBase64)</li>
     *     <li>tokenNo (hardTokenSN)</li>
     * </ul>
     *
     */
    public JSONObject getCSR(String pin) throws JSONException {
        BaseUtil.printLog(LogType.INFO, "--Call getCSR");
        JSONObject json = new JSONObject();
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;
        String csrBase64 = null;
        try {
            CreateCsrBLO blo = new CreateCsrBLO();

            // The renew flag set by getCertInfo picks the password. On a card that already has a
            // certificate, the stored token password is used and the pin argument is ignored;
            // otherwise pin goes to createCsr.
            if (EtugramContext.isRenew()) {
                BaseUtil.printLog(LogType.INFO, "Card renew is enable for CSR");
                // new String on a null stored password throws NullPointerException, which the
                // catch below reports as ERR_UNKNOWN with its message.
                csrBase64 = blo.createCsr(new String(EtugramContext.getTokenPassword()));
            } else {
                BaseUtil.printLog(LogType.INFO, "Renew is disable, generating CSR for new card");
                csrBase64 = blo.createCsr(pin);
                BaseUtil.printLog(LogType.INFO, "CSR is created for HardTokenSN: " + EtugramContext.getHardTokenSN());
            }
            json.put("csr", csrBase64);
            json.put("hardTokenSN", EtugramContext.getHardTokenSN());
        } catch (Exception ex) {
            // Every failure, including EtugramCardException, is reported as ERR_UNKNOWN here, so
            // the card-specific code is replaced and only the message survives.
            error = ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
            BaseUtil.printLog(LogType.ERROR, "CSR Oluşturma Sırasında Beklenmedik Bir Hata Oluştu! Sebep: " + ex.getMessage());
        }
        json.put("errorCode", errorCode);
        json.put("error", error);
        // Besides the log, the full JSON including the CSR goes to standard output.
        System.out.println("CSR: " + json.toString());
        return json;
    }



    /**
     * Karta sertifika yukler. Bos kartta yeni pin belirlenir ve istenirse PUK degistirilir.
     *
     * @return Islem sonucunu iceren JSON
     *
     */
    public JSONObject importCard(String certificate, String pin , String puk)
            throws JSONException {
        BaseUtil.printLog(LogType.INFO, "--Call importCard");
        JSONObject json = new JSONObject();
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;
        try {
            CardStatusBLO cardStatusBLO = new CardStatusBLO();
            ImportToCardBLO blo = new ImportToCardBLO();

            // The renew path imports with the stored token password and flag true, leaving PIN and
            // PUK as they are. The blank-card path imports with the given pin and then switches to
            // a PIN chosen in showPinForm.
            if (EtugramContext.isRenew()) {
                BaseUtil.printLog(LogType.INFO, "Renew Card Operation.");
                blo.importToCard(certificate, EtugramContext.getPkcs11Path(), new String(EtugramContext.getTokenPassword()), true);
            } else {
                BaseUtil.printLog(LogType.INFO, "Blank Card Operation.");
                String newPin = null;
                String defaultPUK = null;

                // Without a cancel button showPinForm returns only after two matching 4-digit
                // entries, so the block below normally runs.
                newPin = showPinForm("E-imza pininizi belirleyiniz", false);



                if (newPin != null && !newPin.isEmpty()) {
                    // Logs in with the supplied pin only when the context is not already logged
                    // in. A null pin throws NullPointerException here and is reported as
                    // ERR_UNKNOWN.
                    if (!EtugramContext.isLogged()) {
                        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
                    }
                    BaseUtil.printLog(LogType.INFO, "Importing certificate into the Card");
                    // The certificate is written while the session uses the original pin, and
                    // changePin runs afterwards to move from that pin to newPin.
                    blo.importToCard(certificate, EtugramContext.getPkcs11Path(),  pin, false);
                    blo.changePin(pin, newPin);
                    // The PUK is changed only when a non-empty puk is given. The old PUK is a
                    // default picked by whether the PKCS#11 library path contains the checked
                    // driver name, the same choice made in setHardToken.
                    if(puk != null && !puk.isEmpty()){
                        // Surucuye gore varsayilan PUK
                        if (EtugramContext.getPkcs11Path().contains("aetpkss1")) {
                            defaultPUK = "99999";
                        } else {
                            defaultPUK = "12345";
                        }
                        // Logs in again with the new PIN before changing the PUK. A failure is
                        // only printed and logged as an existing login, and the PUK change still
                        // proceeds.
                        try {
                            SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), newPin.toCharArray(), true);
                        }catch (Exception ex){
                            ex.printStackTrace();
                            BaseUtil.printLog(LogType.INFO, "User is already logged in");
                        }
                        blo.changePuk(defaultPUK, puk);
                    }
                }
            }

            // Runs on both branches, even when newPin is empty, but only if nothing threw. After
            // an exception the session stays open and finalizeItems is not called.
            SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
            SecurityUtil.closeSession(EtugramContext.getPkcs11Session());
            EtugramContext.finalizeItems();
        } catch (EtugramCardException ex) {
            errorCode = ex.getCode();
            error = ex.getMessage();
        } catch (Exception ex) {
            error = "Sertifka Yüklenmesi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
        }
        json.put("errorCode", errorCode);
        json.put("error", error);
        BaseUtil.printLog(LogType.INFO, "Returned String Object : " + json.toString());
        return json;
    }

    /**
     * Changes the PUK from the same driver-dependent default used in importCard to a value that
     * arrives encrypted and Base64-encoded. It is decoded with the internal JDK Base64 class and
     * decrypted by SecurityUtil.decryptPUK with the current context session, then ImportToCardBLO
     * applies the change.
     */
    public String setHardToken(String encryptedPuk)throws JSONException {
        BaseUtil.printLog(LogType.INFO, "--Call setHardToken");
        JSONObject json = new JSONObject();
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;
        String puk;
        try {
            ImportToCardBLO blo = new ImportToCardBLO();
            if (EtugramContext.getPkcs11Path().contains("aetpkss1")) {
                puk = "99999";
            } else {
                puk = "12345";
            }
            String newPuk = SecurityUtil.decryptPUK(Base64.decode(encryptedPuk), EtugramContext.getPkcs11Session());
            blo.changePuk(puk, newPuk);

            // As in importCard, logout, session close and context finalization happen only after a
            // successful change.
            SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
            SecurityUtil.closeSession(EtugramContext.getPkcs11Session());
            EtugramContext.finalizeItems();
        } catch (EtugramCardException ex) {
            errorCode = ex.getCode();
            error = ex.getMessage();
        } catch (Exception ex) {
            error = "Sertifka Yüklenmesi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
        }
        json.put("errorCode", errorCode);
        json.put("error", error);
        BaseUtil.printLog(LogType.INFO, "Returned String Object : " + json.toString());
        return json.toString();
    }

    /**
     * Kullanicinin girdigi guvenlik kodunu hash degeri ile dogrular ve kart icin yeni PIN belirlenmesini saglar.
     *<ul>
     *    <li>hashedPUK (guvenlik kodunun MD5 degeri)</li>
     *    <li>codeType (email veya mobile)</li>
     *</ul>
     * @return Islem sonucunu iceren JSON
     *
     */
    public JSONObject initializePin(String hashedPUK, String codeType) throws JSONException {
        BaseUtil.printLog(LogType.INFO, "--Call initializePin");
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;
        JSONObject json = new JSONObject();
        String userEnterPUK = null;

        try {
            BaseUtil.printLog(LogType.INFO, "Getting PUK from user for verification");
            // In PUK mode the dialog loops until the code matches hashedPUK or the user cancels. A
            // null codeType throws NullPointerException inside the dialog, and a codeType other
            // than email or mobile leaves the prompt label blank.
            userEnterPUK = showPinDialog("Güvenlik kodunuzu girin", "PUK", codeType, hashedPUK, true);
            // Cancelling either dialog yields errorCode -1 with no card change. Otherwise the
            // verified code is passed as the first argument to InitializePinBLO together with the
            // new PIN.
            if (userEnterPUK != null && !userEnterPUK.isEmpty()) {
                String newPin = null;
                BaseUtil.printLog(LogType.INFO, "Showing PIN dialog to user");
                newPin = showPinForm("E-imza pininizi belirleyiniz", false);
                if (newPin != null && !newPin.isEmpty()) {
                    InitializePinBLO blo = new InitializePinBLO();
                    BaseUtil.printLog(LogType.INFO, "Changing PIN");
                    blo.initializePin(userEnterPUK,  newPin);
                } else if (newPin == null || newPin.isEmpty()) {
                    errorCode = -1;
                }
            } else if (userEnterPUK == null || userEnterPUK.isEmpty()) {
                errorCode = -1;
            }

        } catch (EtugramCardException ex) {
            errorCode = ex.getCode();
            error = ex.getMessage();
        } catch (Exception ex) {
            error = "Yeni Pin Belirlenmesi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
        }
        json.put("errorCode", errorCode);
        json.put("error", error);
        BaseUtil.printLog(LogType.INFO, "Returned Json Object: " + json.toString());
        return json;
    }



    /**
     * Gonderilen Hash değerini karttaki özel anahtar ile imzalamaktadır.
     * @param hashValueBase64  (Hash Value)
     * @param digestAlgorithm  (Ozet algoritmasi)
     * @return Base64 formatlanmiş imza değerini iceren JSON metni dönmektedir.
     *
     */
    public String sign(String hashValueBase64, String digestAlgorithm) throws JSONException {
        BaseUtil.printLog(LogType.INFO, "--Call sign");

        int errorCode = EtugramCardException.ERR_OK;
        String error = null;
        JSONObject json = new JSONObject();

        try {
            // The dialog has a cancel button and performs the login on OK. Cancel gives errorCode
            // -1 and no signedValue key.
            String pin = showPinDialog("E imza pininizi girin", "PIN", null, null, true);

            if (pin != null && !pin.isEmpty()) {
                // The search runs after the dialog's login, since under PKCS#11 private key
                // objects are only visible in a logged-in session. A missing key raises
                // PRIVATEKEY_SEARCHING_FAILED.
                iaik.pkcs.pkcs11.objects.Object privateObject = SecurityUtil.findX509PrivateKey(EtugramContext.getPkcs11Session());
                if (privateObject == null) {
                    throw new EtugramCardException(EtugramCardException.PRIVATEKEY_SEARCHING_FAILED, "PrivateKey Bulunamadı!");
                }
                BaseUtil.printLog(LogType.INFO, "Casting private object into RSA PrivateKey");
                // The cast assumes an RSA key, so any other key type throws ClassCastException,
                // reported as ERR_UNKNOWN.
                RSAPrivateKey privateKey = (RSAPrivateKey) privateObject;

                // The Base64 hash is decoded and signed along with the digest algorithm name. The
                // session is logged out right after, so the login does not outlive this one
                // signature.
                byte[] signedValue = SecurityUtil.signHash(EtugramContext.getPkcs11Session(), privateKey, Base64Util.decode(hashValueBase64), digestAlgorithm);
                SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
                json.put("signedValue", Base64Util.encode(signedValue));
            } else {
                errorCode = -1;
            }
        } catch (EtugramCardException ex) {
            ex.printStackTrace();
            errorCode = ex.getCode();
            error = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            error = "İmzalama İşlemi  Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
        }

        json.put("errorCode", errorCode);
        json.put("error", error);
        BaseUtil.printLog(LogType.INFO, "Returned Json Object : " + json.toString());
        return json.toString();
    }


    /**
     * Log dosyasinin icerigini getirir.
     * @return logfile içeriğini Base64 formatinda iceren JSON metni dondurur.

     */
    public String getLogFile() throws JSONException {
        BaseUtil.printLog(LogType.INFO, "Call GetLog File");
        int errorCode = EtugramCardException.ERR_OK;
        String error = null;
        JSONObject json = new JSONObject();

        try {
            // The log file bytes from BaseUtil.getLogfile are encoded with the internal JDK Base64
            // class rather than the Base64Util used elsewhere.
            String logFileBase64 = Base64.encode(BaseUtil.getLogfile());
            json.put("logFile", logFileBase64);
        } catch (EtugramCardException ex) {
            errorCode = ex.getCode();
            error = ex.getMessage();
        } catch (Exception ex) {
            error = "Yeni Pin Belirlenmesi Sırasında Beklenmedik Bir Hata Oluştu ! Sebep :" + ex.getMessage();
            errorCode = EtugramCardException.ERR_UNKNOWN;
        }

        json.put("errorCode", errorCode);
        json.put("error", error);
        BaseUtil.printLog(LogType.INFO, "Returned Json Object : " + json.toString());
        return json.toString();

    }

    public static String showCodeDialog() {
        JButton btnCancel = new JButton();
        JButton btnOK = new JButton();
        JDialog codeDialog = new JDialog();
        JLabel jLabelHeading = new JLabel();
        JTextField securityCodeTextField = new JTextField();

        btnOK.setText("Tamam");
        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
            }
        });

        btnCancel.setText("Vazgec");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
            }
        });

        jLabelHeading.setText("jLabel1");
        jLabelHeading.setFont(new Font("Helvetica Neue", Font.BOLD, 14)); // NOI18N
        jLabelHeading.setForeground(new Color(255, 0, 51));

        // A GroupLayout on the dialog's content pane stacks the heading, the security code field
        // and a row holding the two buttons.
        GroupLayout jDialog1Layout = new GroupLayout(codeDialog.getContentPane());
        codeDialog.getContentPane().setLayout(jDialog1Layout);
        // Horizontally the column sits between a stretchable left gap of at least 43 and a fixed
        // right gap of 39. The field defaults to 320 wide, and the buttons are 84 wide each, with
        // 60 before the first and 31 between them.
        jDialog1Layout.setHorizontalGroup(
                jDialog1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING,
                                jDialog1Layout.createSequentialGroup().addContainerGap(43, Short.MAX_VALUE)
                                        .addGroup(jDialog1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                .addComponent(securityCodeTextField, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                                                .addGroup(jDialog1Layout.createSequentialGroup()
                                                        .addGap(60, 60, 60)
                                                        .addComponent(btnOK, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
                                                        .addGap(31, 31, 31)
                                                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
                                                )
                                                .addComponent(jLabelHeading, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        )
                                        .addGap(39, 39, 39))
        );
        // Vertically: a 45 gap, the heading, an unrelated-component gap, the 30-high field, a 29
        // gap, a baseline-aligned row of 32-high buttons, and a bottom gap of at least 28.
        jDialog1Layout.setVerticalGroup(
                jDialog1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jDialog1Layout.createSequentialGroup()
                                .addGap(45, 45, 45)
                                .addComponent(jLabelHeading)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(securityCodeTextField, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                                .addGap(29, 29, 29)
                                .addGroup(jDialog1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnOK, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(28, Short.MAX_VALUE))
        );

        return null;
    }

    /**
     * Asks for a new PIN twice in one option dialog and returns it once both entries are exactly 4
     * digits and equal. Invalid input re-shows the panel with a red message. The only way out
     * without a PIN is the second button or closing the dialog, and that works only when
     * showCancelButton is true.
     */
    public static String showPinForm(String title, boolean showCancelButton) {
        String pin = null;
        JPasswordField pinField = new JPasswordField(10);
        JPasswordField confirmPinField = new JPasswordField(10);
        ((AbstractDocument) pinField.getDocument()).setDocumentFilter(new DigitFilter());
        ((AbstractDocument) confirmPinField.getDocument()).setDocumentFilter(new DigitFilter());
        // A 3-by-2 grid holds two label and field pairs, with the hidden message label in the last
        // row.
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(3, 2));
        panel.add(new JLabel("4 haneli rakam giriniz"));
        panel.add(pinField);
        panel.add(new JLabel("4 haneyi onaylayın"));
        panel.add(confirmPinField);

        JLabel msgLabel = new JLabel("");
        msgLabel.setSize(100, 10);
        msgLabel.setVisible(false);
        panel.add(msgLabel);


        // showOptionDialog returns the index of the pressed button, so the first button maps to
        // YES_OPTION. In the one-button form, cancelling is possible only by closing the window,
        // which re-loops.
        String[] buttons = null;
        if (showCancelButton) {
            buttons = new String[]{"Tamam", "Vazgeç"};
        } else {
            buttons = new String[]{"Tamam"};
        }

        boolean passwordsMatch = false;
        while (!passwordsMatch) {
            // The same panel object is shown on each pass, so the typed values and any error
            // message carry over between retries.
            int option = JOptionPane.showOptionDialog(EtugramContext.getParentComponent(), panel, title, JOptionPane.YES_NO_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, buttons, "Vazgeç");
            if (option == JOptionPane.YES_OPTION) {
                String strPin = new String(pinField.getPassword());
                String strConfirmPin = new String(confirmPinField.getPassword());
                // The paired >= 4 and <= 4 tests mean exactly four characters: 123 or 12345 gets
                // the length message, while 1234 then has to equal the confirmation.
                if (strPin.length() >= 4 && strPin.length() <= 4
                        && strConfirmPin.length() >= 4 && strConfirmPin.length() <= 4) {
                    if (strPin.equals(strConfirmPin)) {
                        pin = strPin;
                        passwordsMatch = true;
                    } else {
                        msgLabel.setForeground(Color.RED);
                        msgLabel.setText("Girilen pin değerleri eşleşmiyor");
                        msgLabel.setVisible(true);
                    }
                } else {
                    msgLabel.setText("PIN 4 hane uzunluğunda olmalıdır");
                    msgLabel.setForeground(Color.RED);
                    msgLabel.setVisible(true);
                }
            } else {
                if (showCancelButton) {
                    pin = null;
                    break;
                }
            }
        }
        return pin;
    }

    /**
     * Reports the choice as two booleans: the first button sets login true and the second sets
     * changePin true. Closing the dialog returns CLOSED_OPTION and leaves both false. An exception
     * is only printed, and the object is still returned.
     */
    public JSONObject showOptionDialog() {

        JSONObject jsonObject = new JSONObject();
        Object[] options = {"Giriş Yap", "PIN Değiştir"};

        boolean login = false;
        boolean changePin = false;

        try {
            int result = JOptionPane.showOptionDialog(EtugramContext.getParentComponent(), null, "Seçeneği Seçin", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, "Giriş Yap");
            if (result == JOptionPane.YES_OPTION) {
                login = true;
            } else if (result == JOptionPane.NO_OPTION) {
                changePin = true;
            }
            jsonObject.put("login", login);
            jsonObject.put("changePin", changePin);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Accepts an insertion or replacement only when every character in it is a digit, so pasting
     * 12a4 inserts nothing rather than 124.
     */
    public static class DigitFilter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            if (string.matches("\\d+")) { // Allow only digits
                super.insertString(fb, offset, string, attr);
            }
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            // An empty replacement text does not match \d+, so a replace that would only clear the
            // selection leaves the text unchanged, and a null text throws NullPointerException.
            if (text.matches("\\d+")) { // Allow only digits
                super.replace(fb, offset, length, text, attrs);
            }
        }
    }

    /**
     * Shows one masked digit field until the entry is valid or cancelled. In PIN mode valid means
     * this method logged the context session in with the entry; in PUK mode it means the entry's
     * MD5 equals hashedPUK. Returns null only after cancel or close when showCancelButton is true.
     */
    public static String showPinDialog(String title, String type, String codeType, String hashedPUK, boolean showCancelButton) {
        String pin = null;
        JPasswordField pinField = new JPasswordField(10);
        ((AbstractDocument) pinField.getDocument()).setDocumentFilter(new DigitFilter());

        JPanel panel = new JPanel();
        // A 3-by-2 grid holds the prompt label, the field and the initially hidden message label.
        panel.setLayout(new GridLayout(3, 2));
        panel.setSize(300,100);


        JLabel textLabel = new JLabel();
        // A null type throws here. In PUK mode codeType must be non-null: email and mobile pick
        // the prompt text, and any other value leaves the label empty but red.
        if (type.equals("PUK")) {
            if (codeType.equalsIgnoreCase("email")) {
                textLabel.setText("e-posta adresinize gelen güvenlik kodunu giriniz.");
            } else if (codeType.equalsIgnoreCase("mobile")) {
                textLabel.setText("Cep telefonunuza gelen güvenlik kodunu giriniz.");
            }
            textLabel.setForeground(Color.RED);
        } else {
            textLabel.setText("4 haneli rakam giriniz");
            textLabel.setForeground(Color.BLACK);
        }

        panel.add(textLabel);
        panel.add(pinField);

        JLabel msgLabel = new JLabel("");
        msgLabel.setSize(100, 10);
        msgLabel.setVisible(false);
        panel.add(msgLabel);
        pinField.requestFocusInWindow();
        String[] buttons = null;
        if (showCancelButton) {
            buttons = new String[]{"Tamam", "Vazgeç"};
        } else {
            buttons = new String[]{"Tamam"};
        }
        boolean validPIN = false;
        while (!validPIN) {
            int option = JOptionPane.showOptionDialog(EtugramContext.getParentComponent(), panel, title, JOptionPane.YES_NO_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, buttons, "Vazgeç");
            if (option == JOptionPane.YES_OPTION) {
                String strPin = new String(pinField.getPassword());
                if (strPin != null && !strPin.isEmpty()) {
                    // Entries under 4 characters are refused in every mode. There is no upper
                    // limit, so a 6-digit security code passes this check.
                    if (strPin.length() < 4) {
                        if (type.equals("PIN")) {
                            msgLabel.setText("PIN 4 haneli olmalıdır");
                        } else {
                            msgLabel.setText("Güvenlik kodu eksik girildi");
                        }
                        msgLabel.setForeground(Color.RED);
                        msgLabel.setVisible(true);
                    } else {
                        pin = strPin;
                        if (type.equals("PIN")) {
                            try {
                                // An existing login is logged out first so the new PIN is actually
                                // checked by the card. When no session exists, initSecurityModules
                                // runs and the session is read from the context again before
                                // login.
                                if (EtugramContext.isLogged()) {
                                    SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
                                    SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
                                } else {
                                    if (EtugramContext.getPkcs11Session() != null) {
                                        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
                                    } else {
                                        SecurityUtil.initSecurityModules();
                                        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
                                    }
                                }
                                validPIN = true;
                            } catch (EtugramCardException ex) {
                                msgLabel.setText(ex.getMessage());
                                msgLabel.setForeground(Color.RED);
                                msgLabel.setVisible(true);
                            }
                        } else if (type.equals("PUK")) {
                            // Girilen kodun MD5 degeri beklenen hash ile karsilastirilir
                            String md5PUK = SecurityUtil.getMd5(pin);
                            // A null hashedPUK never matches, since equalsIgnoreCase(null) is
                            // false, so the dialog keeps asking until cancelled.
                            if (!md5PUK.equalsIgnoreCase(hashedPUK)) {
                                msgLabel.setText("Güvenlik kodu yanlış girildi");
                                msgLabel.setForeground(Color.RED);
                                msgLabel.setVisible(true);
                            } else {
                                validPIN = true;
                            }
                        } else {
                            // Any type other than PIN or PUK accepts the entry with no further
                            // check.
                            validPIN = true;
                        }
                    }
                } else {
                    if (type.equals("PIN")) {
                        msgLabel.setText("PIN Bilgisi Boş Olamaz");
                    } else {
                        msgLabel.setText("Güvenlik Kodu Bilgisi Boş Olamaz");
                    }
                    msgLabel.setForeground(Color.RED);
                    msgLabel.setVisible(true);
                }
            } else {
                if (showCancelButton) {
                    pin = null;
                    break;
                }
            }
        }
        return pin;
    }

    /**
     * Returns the field's text when the single OK button is pressed and null when the dialog is
     * closed. The text is neither trimmed nor checked, so an empty string can be returned.
     */
    public String showIssueCodeDialog() {
        String issueCode = null;
        Object[] options = {"Tamam"};

        JPanel panel = new JPanel();
        JTextField textField = new JTextField(10);
        panel.add(textField);

        int result = JOptionPane.showOptionDialog(EtugramContext.getParentComponent(), panel, "Üretim Kodunu Girin", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, "Tamam");
        if (result == JOptionPane.YES_OPTION) {
            issueCode = textField.getText();
        }
        return issueCode;
    }

    /**
     * iconType is passed as the JOptionPane message type, which picks the icon, for example
     * JOptionPane.ERROR_MESSAGE. The pressed button is not read.
     */
    public void showInfoMessageDialog(String title, String message, int iconType) {
        Object[] options = {"Tamam"};
        JOptionPane.showOptionDialog(EtugramContext.getParentComponent(), message,
                title, JOptionPane.YES_NO_OPTION, iconType, null, options, options[0]);
    }

}
