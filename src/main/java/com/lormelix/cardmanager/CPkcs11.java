/*
 * Gives access to a smart card's PKCS#11 native library. getWrapper picks a library path from the
 * card type in EtugramContext and the OS name, loads it through the IAIK Module and returns its
 * low-level PKCS11 object, or null when loading throws IOException. getSlotIDs, getTokenInfo and
 * getSlotInfo each fetch that wrapper again and then make one native call while holding the class
 * lock. That is the same lock getWrapper's static synchronized takes, so lookups and native calls
 * from different threads run one at a time. The remaining helpers test card presence, compare
 * presence between two slot snapshots and map a slot description back to its ID.
 */
package com.lormelix.cardmanager;

import com.lormelix.context.EtugramContext;
import com.lormelix.enums.CardType;
import com.lormelix.enums.LogType;
import com.lormelix.utils.BaseUtil;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;

public class CPkcs11 {
    /**
     * Holds single-element attribute arrays, one per attribute type. Only tokenTemplate carries a
     * value (CKA_TOKEN true); the other four set just the type and leave pValue unset, so they
     * name an attribute without fixing its value.
     */
    public static class Templates {

        public CK_ATTRIBUTE[] tokenTemplate;
        public CK_ATTRIBUTE[] labelTemplate;
        public CK_ATTRIBUTE[] IDTemplate;
        public CK_ATTRIBUTE[] classTemplate;
        public CK_ATTRIBUTE[] serialTemplate;

        public Templates() {
            tokenTemplate = new CK_ATTRIBUTE[1];
            IDTemplate = new CK_ATTRIBUTE[1];
            labelTemplate = new CK_ATTRIBUTE[1];
            classTemplate = new CK_ATTRIBUTE[1];
            serialTemplate = new CK_ATTRIBUTE[1];

            tokenTemplate[0] = new CK_ATTRIBUTE();
            tokenTemplate[0].type = PKCS11Constants.CKA_TOKEN;
            tokenTemplate[0].pValue = true;

            IDTemplate[0] = new CK_ATTRIBUTE();
            IDTemplate[0].type = PKCS11Constants.CKA_ID;

            labelTemplate[0] = new CK_ATTRIBUTE();
            labelTemplate[0].type = PKCS11Constants.CKA_LABEL;

            classTemplate[0] = new CK_ATTRIBUTE();
            classTemplate[0].type = PKCS11Constants.CKA_CLASS;

            serialTemplate[0] = new CK_ATTRIBUTE();
            serialTemplate[0].type = PKCS11Constants.CKA_SERIAL_NUMBER;

        }

    }

    // Picks the PKCS#11 library for the connected card type and OS
    public static synchronized PKCS11 getWrapper() {
        // Matched by substring: an OS name containing "win" selects the Windows library, any other
        // OS the macOS one, as SecurityUtil.initSecurityModules does; "darwin" also contains "win".
        String OS = System.getProperty("os.name").toLowerCase();
        BaseUtil.printLog(LogType.INFO, "-------- OS: " + OS);

        // The relative "lib" is resolved against the JVM's working directory, so the fallback .so
        // path depends on where the process was started.
        File libDir = new File("lib");
        String libDirPath = libDir.getAbsolutePath();
        // Every branch below assigns this, so it stays null only if reading the card type throws.
        String PATH_TO_DYNAMIC_LINK_LIBRARY = null;

        try {
            // AKIS and SafeSign cards choose different vendor libraries; any other value falls through
            // to the .so under lib.
            if (EtugramContext.getCardType() == CardType.AKIS) {
                if (OS.indexOf("win") >= 0) {
                    PATH_TO_DYNAMIC_LINK_LIBRARY = "C:\\Windows\\System32\\akisp11.dll";
                } else {
                    PATH_TO_DYNAMIC_LINK_LIBRARY = "/usr/local/lib/libakisp11.dylib";
                }
            } else if (EtugramContext.getCardType() == CardType.SAFESIGN) {
                if (OS.indexOf("win") >= 0) {
                    PATH_TO_DYNAMIC_LINK_LIBRARY = "C:\\Windows\\System32\\aetpkss1.dll";
                } else {
                    PATH_TO_DYNAMIC_LINK_LIBRARY = "/usr/local/lib/libaetpkss1.dylib";
                }
            } else {
                PATH_TO_DYNAMIC_LINK_LIBRARY = libDirPath + "/libakisp11.so";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays null when Module.getInstance or getPKCS11Module throws IOException, and that null
        // is what the caller receives.
        PKCS11 pkcs11wrapper = null;

        try {
            // A new Module is requested on every call, because getWrapper is invoked again by each
            // helper below; it uses the native wrapper Pkcs11ModuleService.initialize loaded.
            Module module = Module.getInstance(PATH_TO_DYNAMIC_LINK_LIBRARY);
            pkcs11wrapper = module.getPKCS11Module();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pkcs11wrapper;
    }

    /**
     * Because tokenPresent is false, the list includes slots with and without a card inserted. It
     * returns null when no wrapper could be loaded, so a caller can tell a missing library from an
     * empty slot list.
     */
    public static long[] getSlotIDs() throws PKCS11Exception {
        long[] slotIDs = null;
        PKCS11 pkcs11 = CPkcs11.getWrapper();
        if (pkcs11 == null) return null;

        synchronized (CPkcs11.class) {
            slotIDs = pkcs11.C_GetSlotList(false /* tokenPresent*/);
        }
        return slotIDs;
    }
    /**
     * A PKCS11Exception is printed and turned into a null result, whereas getSlotInfo lets the
     * same exception propagate.
     */
    public static CK_TOKEN_INFO getTokenInfo(long slotId) {
        CK_TOKEN_INFO tokenInfo = null;
        PKCS11 pkcs11 = CPkcs11.getWrapper();
        try {
            synchronized (CPkcs11.class) {
                tokenInfo = pkcs11.C_GetTokenInfo(slotId);
            }
        } catch (PKCS11Exception e) {
            e.printStackTrace();
        }
        return tokenInfo;
    }
    public static CK_SLOT_INFO getSlotInfo(long slotID) throws PKCS11Exception {
        CK_SLOT_INFO slotInfo = null;
        PKCS11 pkcs11 = CPkcs11.getWrapper();
        synchronized (CPkcs11.class) {
            slotInfo = pkcs11.C_GetSlotInfo(slotID);
        }
        return slotInfo;
    }

    /**
     * True only when exactly one of the two snapshots shows a token. For example, an old snapshot
     * without CKF_TOKEN_PRESENT and a new one with it (card inserted) gives true, and card removal
     * also counts.
     */
    public static boolean cardPresenceStateChanged(CK_SLOT_INFO x, CK_SLOT_INFO y) {
        return (isCardPresent(x) != isCardPresent(y));
    }

    /**
     * Bitmask test: flags 0x7 contain CKF_TOKEN_PRESENT (0x1) and give true, while flags 0x6 give
     * false.
     */
    public static boolean isCardPresent(CK_SLOT_INFO slotInfo) {
        return ((slotInfo.flags & PKCS11Constants.CKF_TOKEN_PRESENT) == PKCS11Constants.CKF_TOKEN_PRESENT);
    }

    /**
     * Reads up to the first zero element or the array end, so {'A','B',0,'C'} gives "AB". The
     * blank padding PKCS#11 uses in descriptions is not trimmed, so it stays part of the result.
     */
    public static String getSlotDescription(CK_SLOT_INFO slotInfo) {
        int i;
        for (i = 0; i < slotInfo.slotDescription.length && slotInfo.slotDescription[i] != 0; i++) {
        }
        return new String(slotInfo.slotDescription, 0, i);
    }

    /**
     * Checks slots in the order the library lists them, with one getSlotInfo call per slot, and
     * returns the first whose description matches exactly, padding included. When none matches it
     * throws a PKCS11Exception with CKR_SLOT_ID_INVALID, the same exception type a native failure
     * produces.
     */
    public static long getSlotID(String slotDescription) throws PKCS11Exception {
        long[] slotIDs = CPkcs11.getSlotIDs();
        for (int i = 0; i < slotIDs.length; i++) {
            CK_SLOT_INFO slotInfo = CPkcs11.getSlotInfo(slotIDs[i]);
            if (slotDescription.equals(CPkcs11.getSlotDescription(slotInfo))) {
                return slotIDs[i];
            }
        }
        throw new PKCS11Exception(PKCS11Constants.CKR_SLOT_ID_INVALID);
    }
}
