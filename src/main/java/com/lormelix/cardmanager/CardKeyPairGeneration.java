package com.lormelix.cardmanager;

import com.lormelix.context.EtugramContext;
import com.lormelix.dvo.GenerateKeyPairDVO;
import com.lormelix.enums.LogType;
import com.lormelix.utils.BaseUtil;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds RSA key templates for the connected card type and writes them to the token as objects.
 */
public class CardKeyPairGeneration {
    private PKCS11 wrapper;
    protected CardSetting cardSetting;

    public byte[] RSAp2048;
    public byte[] RSAq2048;
    public byte[] RSAdP2048;
    public byte[] RSAdQ2048;
    public byte[] RSAQinv2048;
    public byte[] RSA2048mod;
    public byte[] RSA2048prv;
    public byte[] RSA2048pubExponent;


    CK_ATTRIBUTE[] rsa2048PrivateKeyTemplate;
    CK_ATTRIBUTE[] rsa2048PublicKeyTemplate;

    /**
     * Wraps one type and value pair; the value object is stored by reference, not copied.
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
            // The CRT components, modulus and exponents are fixed at construction and shared by
            // both card templates.
            RSAp2048 = Conversions.hexStringtohexByte("F1C01CD3A6E9E1A2B40415B8412E9BF66D945DCD5DE5F4148E5F06448D446F578B08FE77E48780A8CC639D6C53BA266F7076076794169F8DB6998F84815B14960CFC8BDFE1B7688A8D9CC984CB8ACD8851E6C71F771E3BFD821EEB21F39CE2CA51E8BBB6C4268FD691EFAF40BC0A8989FC299168912EFFE4490C7AC27BA9D869");
            RSAq2048 = Conversions.hexStringtohexByte("B5591E3666431F38C6E74EF410FE3C66AE1C74B76B8783F24799AD37198D093E17358DDB9BE1536BD420709D9AD818A373306456B7B73276AEDEBF339EB0869B292F6326C89788BEF63EAC1F923476C686745A280A06443F3BF1F1D646BA3A3032475EEEC08E2CB7C70E0406CF2EEBB933692AFDD3B51B76305B29A2B9A87A03");
            RSAdP2048 = Conversions.hexStringtohexByte("E8EC58D9F47053DE17E3F7A957E43890EE738D0D59F33D80B0CC0D95EF2688C0A84D3A20FA2734676EC66BDEFBACD76B77C7C0CAA37C48AE99C8CAE6B85BB13201C13263BB6EA3631B9E7CEB5DD196C649633967AFB589C76F9FAA9D43C35D1FE25B82C14DAC79DA1B31FC813AAC4C688E74DE8D09956727E4DA094D6928F441");
            RSAdQ2048 = Conversions.hexStringtohexByte("4B411C247EF343B58FF4D4F2BB4A854E26DA7024DD5E7306CB679E55CB2897B9487054D9D929FC3036EAEF50B7BD0D1C66E4A1FECA661F6ED8CA5E95D13877E35387F2A15984689EB618F3DC7613876682CD2DCC87BC69FDC3A67730F050BF6CD8B07D589E57617F31FF42F4806D7C2C728525EE07389498CB20497AD9886C79");
            RSAQinv2048 = Conversions.hexStringtohexByte("654C7D4FE488DCA7304BC3960979705ACF13A49B21A9F836005DFC0A17AA59DC04FF161CEB670799370C547C712E14C6A78B14E059F388A0E228D7A12C9AC9FB6D5F034FC24D6B83130D4898BD6644131685DE1C22B0611EA3F22E0F215DE36AE8BF0B56C2F2550FEBAE5E50D3DDF9171D61B3CD135FC0B6045DCCCB98F02F0B");
            RSA2048mod = Conversions.hexStringtohexByte("AB40FCB38D11344BD9DCF605B75C26B03FD6761AC8C971A5307D2C32D5581FB0E3F717758CB155D94CA8CD15D9F77D3A2D43D1778132B4B292EEEF882A2F62E8594624D6402E764C38CE9337D6303C6DAD4E1D3D1B99555703E10B5BF97B8711C3F268A0F49D5DAF48E49B251E978808C81D43C387A5ABED23C1F3AAE74E6A2387F73311D82AEE49C89EEF382D1667197F503CA9637013F97D1687DF91C5547A7AD7A1E67E887560B606B4B4616C87A457CAB48D1489BDBD79FE213C257CC9DC3C240127891210C7B5290A21DEAAF5A4E015B9543FA8FD648FC43063EBDBA6BFE9AEF08A60926E10FA2F3B4715D79956C27332B4CB54359DFB1BC7824A07933B");
            RSA2048pubExponent = Conversions.hexStringtohexByte("010001");
            RSA2048prv = Conversions.hexStringtohexByte("0004ab69f88f6127b6e5c2e3a676407a01964c07be653930f31b265e9d283a15eb21dc2bf495988449bf905ebf38c949cddb4c1d1b1017ccdb8dac1c35ef48897ee2684a3ad9572afc9b13eee9b7da6adb66bd5988c006e74fcf1844d206347b135def6f30ec5a9a225c6f775784c506fd8e4f55f8afeb318beeccac133de962757807356b28fad18d8f6ad4dd4963d2f38a17dfb20dcd0269946af8ce9caa77957ede75bb2358c3722aa7fc596b764e4241137834c33e7488006a41ba3dd7bf390499a60ce56616a6bf3b69501ec2ce7c150bde77827e6457409d8e29c29665974f542d0ae77fdd063dd4f6eb5de14004949db03c2508eb7e69bbfab5214a6bf1");

        } catch (UnsupportedEncodingException e) {
            // Checked encoding failure is rethrown unchecked, so construction either fully
            // succeeds or fails.
            throw new RuntimeException(e);
        }

        BaseUtil.printLog(LogType.INFO, "Creating RSA2048 private key template");
        // For a card type other than 0 or 1 both templates stay null and later creation calls
        // receive null.
        if (EtugramContext.getCardType() == 1) {

            // Private key is a token object under an explicit label and ID so it persists across
            // sessions.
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

        } else if (EtugramContext.getCardType() == 0) {
            // This branch creates the private key as a session object (CKA_TOKEN false) while its
            // public key is a token object.
            rsa2048PrivateKeyTemplate = new CK_ATTRIBUTE[]{
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, false),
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
                    // vendor-defined attribute
                    generateCK_ATTRIBUTE(1073743360L, 1L)
            };

            rsa2048PublicKeyTemplate = new CK_ATTRIBUTE[]{
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, "SafeSignPubKey"),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT, true),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_ID, "SafeSignPubKey"),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, RSA2048pubExponent),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, RSA2048mod),
                    generateCK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA)

            };
        }
        // Fixed values; they do not follow the slot actually chosen in login.
        cardSetting = new CardSetting(CardVersion.VERSION25, "Omnikey", 1);

        BaseUtil.printLog(LogType.INFO, "Getting wrapper library");
        // Can be null if the library failed to load; login then fails with a NullPointerException.
        wrapper = CPkcs11.getWrapper();
    }


    /**
     * Always uses the first slot that has a token; an empty list throws
     * ArrayIndexOutOfBoundsException, which is not caught.
     */
    private long login(String pin) {

        try {
            long[] slotIDs = wrapper.C_GetSlotList(true /* tokenPresent*/);
            long sessionHandle = wrapper.C_OpenSession(slotIDs[0], PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
            wrapper.C_Login(sessionHandle, PKCS11Constants.CKU_USER, pin.toCharArray(), false);
            return sessionHandle;
        } catch (PKCS11Exception e) {
            e.printStackTrace();
        }

        // Returned after any PKCS#11 failure, and callers pass it straight on as a session handle.
        return -1L; // invalid session handle

    }

    public GenerateKeyPairDVO CreateRSA2048(String pin) {
        GenerateKeyPairDVO generateKeyPairDVO = new GenerateKeyPairDVO();
        // Stays 0 for an unknown card type, so object creation runs against handle 0.
        long sessionHandle = 0;
        byte[] data = null;
        if (EtugramContext.getCardType() == 1) {
            BaseUtil.printLog(LogType.INFO, "AKIS card is connected");
            sessionHandle = login(pin);
            data = "Akis".getBytes();
        } else if (EtugramContext.getCardType() == 0) {
            BaseUtil.printLog(LogType.INFO, "SafeSign card is connected");
            sessionHandle = login(pin);
            data = "Safe".getBytes();
        }
        // Its length counts bytes, not bits.
        byte[] decryptedRSAByCard = new byte[2048];
        long mechanism = 1;

        try {
            BaseUtil.printLog(LogType.INFO, "---------- 1");

            CK_MECHANISM ckMechanism = new CK_MECHANISM();
            // The mechanism object is built but never passed to a call below.
            ckMechanism.mechanism = Mechanism.RSA_PKCS_KEY_PAIR_GEN.getMechanismCode();

            // Private key is created before the public one; a failure here skips the public key
            // and is rethrown unchecked.
            wrapper.C_CreateObject(sessionHandle, rsa2048PrivateKeyTemplate, false);
            BaseUtil.printLog(LogType.INFO, "---------- 2");
            wrapper.C_CreateObject(sessionHandle, rsa2048PublicKeyTemplate, false);
            BaseUtil.printLog(LogType.INFO, "---------- 3");


            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest result is discarded.
            digest.digest(data);
            BaseUtil.printLog(LogType.INFO, "---------- 4");

            BaseUtil.printLog(LogType.INFO, "---------- 5");
            // Each call returns a new array one byte longer with a leading zero, for example a
            // 3-byte exponent becomes 4 bytes, but the results are discarded so the fields keep
            // their old contents.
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
     * Does not modify the input; the caller must use the returned array, which is length n+1 with
     * element at index 0.
     */
    public static byte[] addvalueBeginningOfArray(byte[] elements, byte element) {
        byte[] tempArr = new byte[elements.length + 1];
        tempArr[0] = element;
        System.arraycopy(elements, 0, tempArr, 1, elements.length);
        return tempArr;
    }
}
