/*
 * Generates a 2048-bit RSA key pair in software and stores it on a smart card as two token
 * objects. The constructor creates the key and keeps its components as byte arrays in public
 * fields. It then builds private and public key attribute templates in the layout the AKIS or
 * SAFESIGN card type expects, and loads the PKCS#11 wrapper through CPkcs11. CreateRSA2048 logs in
 * on the first slot that holds a token and creates the private object, then the public one, in
 * that session. The constructor must therefore run first, and since the templates are fixed at
 * construction the card type should not change before CreateRSA2048 is called.
 */
package com.lormelix.cardmanager;

import com.lormelix.context.EtugramContext;
import com.lormelix.dvo.GenerateKeyPairDVO;
import com.lormelix.enums.CardType;
import com.lormelix.enums.LogType;
import com.lormelix.utils.BaseUtil;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;

public class CardKeyPairGeneration {
    /**
     * Loaded once, at the end of the constructor; it is null if CPkcs11 could not load the
     * library.
     */
    private PKCS11 wrapper;
    protected CardSetting cardSetting;

    /**
     * Each array comes from BigInteger.toByteArray, which is big-endian two's complement. A value
     * whose top bit is set gains a leading 0x00, so a 2048-bit modulus takes 257 bytes, and a
     * public exponent of 65537 takes the three bytes 01 00 01.
     */
    public byte[] RSAp2048;
    public byte[] RSAq2048;
    public byte[] RSAdP2048;
    public byte[] RSAdQ2048;
    public byte[] RSAQinv2048;
    public byte[] RSA2048mod;
    public byte[] RSA2048prv;
    public byte[] RSA2048pubExponent;


    /**
     * These templates hold references to the same arrays as the public fields above, so changing a
     * field's contents in place also changes what C_CreateObject later receives.
     */
    CK_ATTRIBUTE[] rsa2048PrivateKeyTemplate;
    CK_ATTRIBUTE[] rsa2048PublicKeyTemplate;

    /**
     * Stores the value object exactly as given, whether Boolean, Long, String or byte array, so
     * each template entry keeps the Java type its caller passed.
     */
    public CK_ATTRIBUTE generateCK_ATTRIBUTE(long type, Object pValue) {
        CK_ATTRIBUTE ck_attribute = new CK_ATTRIBUTE();
        ck_attribute.type = type;
        ck_attribute.pValue = pValue;
        return ck_attribute;
    }

    public CardKeyPairGeneration() {
        BaseUtil.printLog(LogType.INFO, "CardKeyPairGenerate");
        try {
            // The CRT components, modulus and exponents come from a key pair generated afresh at
            // construction, so each card gets its own key; both card templates share them.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // The 2048-bit size matches the field names and both templates.
            keyPairGenerator.initialize(2048);
            // The cast succeeds only when the provider returns a CRT-form private key; otherwise a
            // ClassCastException escapes the constructor.
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) keyPairGenerator.generateKeyPair().getPrivate();
            RSAp2048 = key.getPrimeP().toByteArray();
            RSAq2048 = key.getPrimeQ().toByteArray();
            RSAdP2048 = key.getPrimeExponentP().toByteArray();
            RSAdQ2048 = key.getPrimeExponentQ().toByteArray();
            RSAQinv2048 = key.getCrtCoefficient().toByteArray();
            RSA2048mod = key.getModulus().toByteArray();
            RSA2048pubExponent = key.getPublicExponent().toByteArray();
            RSA2048prv = key.getPrivateExponent().toByteArray();

        } catch (NoSuchAlgorithmException e) {
            // Checked algorithm failure is rethrown unchecked, so construction either fully
            // succeeds or fails.
            throw new RuntimeException(e);
        }

        BaseUtil.printLog(LogType.INFO, "Creating RSA2048 private key template");
        // For a card type other than AKIS or SafeSign both templates stay null and later creation calls
        // receive null.
        if (EtugramContext.getCardType() == CardType.AKIS) {

            // This private key template marks the key as a private token object for decrypt and
            // sign, and carries every CRT component plus the modulus and private exponent. Label
            // and ID are Java Strings, so the ID is passed as text rather than as a byte array.
            rsa2048PrivateKeyTemplate = new CK_ATTRIBUTE[]{
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, "RSA2048prvkey"),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_ID, "RSA2048prvkey"),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PRIME_1, RSAp2048),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PRIME_2, RSAq2048),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_EXPONENT_1, RSAdP2048),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_EXPONENT_2, RSAdQ2048),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_COEFFICIENT, RSAQinv2048),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, RSA2048mod),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE_EXPONENT, RSA2048prv),

            };
            // Public template also sets CKA_PRIVATE, as in the private one.
            rsa2048PublicKeyTemplate = new CK_ATTRIBUTE[]{

                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, "RSA2048pubkey"),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_ID, "RSA2048pubkey"),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, RSA2048pubExponent),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, RSA2048mod),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
            };

        } else if (EtugramContext.getCardType() == CardType.SAFESIGN) {
            // Both keys are token objects, so they persist across sessions.
            rsa2048PrivateKeyTemplate = new CK_ATTRIBUTE[]{
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_MODIFIABLE, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_ID, "SafeSignPrivKey"),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_SIGN_RECOVER, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_UNWRAP, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_EXTRACTABLE, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, RSA2048mod),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PRIME_1, RSAp2048),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PRIME_2, RSAq2048),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_EXPONENT_1, RSAdP2048),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_EXPONENT_2, RSAdQ2048),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_COEFFICIENT, RSAQinv2048),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE_EXPONENT, RSA2048prv),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_ALLOWED_MECHANISMS, 1L)
            };

            // This public key template is a token object allowed to encrypt, carrying the modulus
            // and public exponent of the same generated key. Unlike the AKIS public template, it
            // has no CKA_PRIVATE entry.
            rsa2048PublicKeyTemplate = new CK_ATTRIBUTE[]{
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, "SafeSignPubKey"),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_ID, "SafeSignPubKey"),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, RSA2048pubExponent),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, RSA2048mod),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA)

            };
        }
        // Built with fixed values: version VERSION25, a fixed terminal name and slot ID 1.
        cardSetting = new CardSetting(CardVersion.VERSION25, "Omnikey", 1);

        BaseUtil.printLog(LogType.INFO, "Getting wrapper library");
        // Loaded after the templates, and CPkcs11 uses the same card type to choose the library
        // file.
        wrapper = CPkcs11.getWrapper();
    }


    /**
     * Opens a session on the first slot with a token and logs in as the normal user with the given
     * PIN. The read/write flag is required because PKCS#11 allows token objects to be created only
     * in a read/write session, and CKF_SERIAL_SESSION must always be set. On a PKCS11Exception it
     * returns -1, which is not a session handle the library issued.
     */
    private long login(String pin) {

        try {
            // With tokenPresent true, only slots holding a card are listed, so index 0 is the
            // first slot with a card present.
            long[] slotIDs = wrapper.C_GetSlotList(true /* tokenPresent*/);
            long sessionHandle = wrapper.C_OpenSession(slotIDs[0], PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
            wrapper.C_Login(sessionHandle, PKCS11Constants.CKU_USER, pin.toCharArray(), false);
            return sessionHandle;
        } catch (PKCS11Exception e) {
            e.printStackTrace();
        }

        return -1L; // invalid session handle

    }

    /**
     * For the AKIS and SAFESIGN card types it logs in with the PIN; for any other type the session
     * handle stays 0 and data stays null. The private key object is created before the public one,
     * so if the first C_CreateObject fails, its PKCS11Exception is rethrown as a RuntimeException
     * and the public object is never created. It returns a newly built GenerateKeyPairDVO with
     * none of its fields set here.
     */
    public GenerateKeyPairDVO CreateRSA2048(String pin) {
        GenerateKeyPairDVO generateKeyPairDVO = new GenerateKeyPairDVO();
        long sessionHandle = 0;
        byte[] data = null;
        if (EtugramContext.getCardType() == CardType.AKIS) {
            BaseUtil.printLog(LogType.INFO, "AKIS card is connected");
            sessionHandle = login(pin);
            data = "Akis".getBytes();
        } else if (EtugramContext.getCardType() == CardType.SAFESIGN) {
            BaseUtil.printLog(LogType.INFO, "SafeSign card is connected");
            sessionHandle = login(pin);
            data = "Safe".getBytes();
        }
        byte[] decryptedRSAByCard = new byte[2048];
        long mechanism = 1;

        try {
            BaseUtil.printLog(LogType.INFO, "---------- 1");

            CK_MECHANISM ckMechanism = new CK_MECHANISM();
            ckMechanism.mechanism = Mechanism.RSA_PKCS_KEY_PAIR_GEN.getMechanismCode();

            // Both calls pass the templates chosen in the constructor unchanged, including every
            // key component.
            wrapper.C_CreateObject(sessionHandle, rsa2048PrivateKeyTemplate, false);
            BaseUtil.printLog(LogType.INFO, "---------- 2");
            wrapper.C_CreateObject(sessionHandle, rsa2048PublicKeyTemplate, false);
            BaseUtil.printLog(LogType.INFO, "---------- 3");


            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.digest(data);
            BaseUtil.printLog(LogType.INFO, "---------- 4");

            BaseUtil.printLog(LogType.INFO, "---------- 5");
            addvalueBeginningOfArray(RSAp2048, (byte) 00);
            addvalueBeginningOfArray(RSAq2048, (byte) 00);
            addvalueBeginningOfArray(RSAdP2048, (byte) 00);
            addvalueBeginningOfArray(RSAdQ2048, (byte) 00);
            addvalueBeginningOfArray(RSAQinv2048, (byte) 00);
            addvalueBeginningOfArray(RSA2048mod, (byte) 00);
            addvalueBeginningOfArray(RSA2048pubExponent, (byte) 00);
            addvalueBeginningOfArray(RSA2048prv, (byte) 00);


            System.out.println("Akis kart ile imzalanan verinin do+ resultOfVerifyFromCard");

            System.out.println("Java kile imzalanan verinin do+ resultOfVerifyFromJava");

        } catch (PKCS11Exception e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        return generateKeyPairDVO;
    }

    /**
     * Returns a new array one element longer, with element at index 0 and the input copied after
     * it, and leaves the input unchanged. For example, {0x7F, 0x01} with 0 gives {0x00, 0x7F,
     * 0x01}, and an empty input gives a one-element array.
     */
    public static byte[] addvalueBeginningOfArray(byte[] elements, byte element) {
        byte[] tempArr = new byte[elements.length + 1];
        tempArr[0] = element;
        System.arraycopy(elements, 0, tempArr, 1, elements.length);
        return tempArr;
    }
}
