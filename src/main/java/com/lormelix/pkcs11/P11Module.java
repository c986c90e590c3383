package com.lormelix.pkcs11;

import com.lormelix.context.EtugramContext;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.utils.BaseUtil;

import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.AuthProvider;
import java.security.ProviderException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Represents a PKCS11 module. A module is a PKCS#11 module which is loaded
 * during runtime of the card application. A module is identified by the complete path and
 * file name of the according PKCS dll.
 *
 */
public final class P11Module {

    /**
     * Keyed by canonical module path, so two spellings of one file share a key.
     */
    private static final Map<String, P11Module> containers = new HashMap<>();

    private Map<Long, SlotHome> mSlot = null;

    /**
     * Module path
     */
    public String modulePath = null;

    /**
     * PKCS#11 wrapper of the module
     */
    public PKCS11 pkcs11 = null;
    /**
     * Card terminals list
     */
    public CardTerminals terminals = null;
    private boolean isWaiting = false;
    private SlotChange change;

    private String _providerName = null;

    /**
     * Constructor
     *
     * @param isWinAltPath Whether the alternative Windows path on drive D: is used
     * @param pkcs11dll Definition of pkcs11 dynamic library file path
     * @param isPkcsDirectPath Definition of pkcs direct path point on dynamic
     * library file
     * @param isAddedProvider Definition of supported provider
     * @throws java.io.IOException
     * @throws com.lormelix.exception.EtugramCardException
     */
    public P11Module(boolean isWinAltPath, String pkcs11dll, boolean isPkcsDirectPath, boolean isAddedProvider) throws EtugramCardException, IOException, Exception {
        // Every failure, including the IOException rethrown below, is wrapped as
        // EtugramCardException with code 1.
        try {
            String path = null;
            String path64 = null;
            if (EtugramContext.getOperatingSystem().equalsIgnoreCase("windows")) {//Windows flavor
                path = "C:\\windows\\system32\\" + pkcs11dll;
                path64 = "C:\\windows\\SysWOW64\\" + pkcs11dll;
                // A direct path from the context overrides both system directories.
                if (isPkcsDirectPath) {
                    path = EtugramContext.getPkcs11Path();
                } else if (!isWinAltPath) {
                    if (!new File(path).exists()) {
                        if (new File(path64).exists()) {
                            // Falls back to SysWOW64 only when the system32 copy is missing.
                            path = path64;
                        } else {
                            //notify user, file not found
                            BaseUtil.printLog(LogType.ERROR, " Pkcs11 Module not found!");
                            // Only notifies; the missing path still flows on and fails the isFile
                            // check below.
                            BaseUtil.showMessage(TrayIcon.MessageType.ERROR, "Bilgisayar\u00c4\u00b1n\u00c4\u00b1zda Kurulu Ak\u00c4\u00b1ll\u00c4\u00b1 Kart Uygulamas\u00c4\u00b1 Bulunmuyor!", null);
                        }
                    }
                } else {
                    // The alternative path is used as is, with no existence fallback.
                    path = "D:\\windows\\system32\\" + pkcs11dll;
                }

            } else {//Unix flavor
                // On other systems the argument is taken as the full library path.
                path = pkcs11dll;
            }
            File fModule = new File(path);
            try {
                // Canonicalising first makes the container lookup match the same file regardless
                // of how the path was written.
                path = fModule.getCanonicalPath();
            } catch (IOException ex) {
                Logger.getLogger(P11Module.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
            P11Module container = containers.get(path);
            {
                // Raised with code 12, then rewrapped with code 1 by the outer catch.
                if (!fModule.isFile()) {
                    throw new EtugramCardException(EtugramCardException.PKCS11MODULE_NOT_EXIST, "Module file '" + path + "' not exist");
                }

                //check execution for module file
                if (!fModule.canExecute() && EtugramContext.getOperatingSystem().equalsIgnoreCase("windows")) {

                    // on Windows a module file that is not executable is not loaded
                } else {
                    //create slot list
                    mSlot = new HashMap<>();
                    // modulePath must be set before getProvider, which builds the provider
                    // configuration from it.
                    modulePath = path;
                    if (isAddedProvider) {
                        try {
                            // Slot -1 registers a provider without a "slot" line in its
                            // configuration; a provider failure is logged and loading continues.
                            getProvider(-1L);
                        } catch (ProviderException t) {
                            BaseUtil.printLog(LogType.ERROR, "Not Handled security java security provider caused by :" + t.getMessage());
                        }
                        // When isAddedProvider is false, pkcs11 and terminals stay null, so
                        // waitForCard and the slot methods cannot be used.
                        pkcs11 = PKCS11.getInstance(this.modulePath, null, null, false);

                        terminals = TerminalFactory.getDefault().terminals();
                    }
                }
            }
        } catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.ERR_UNKNOWN, ex.getMessage());
        }
        BaseUtil.printLog(LogType.INFO, "P11Module Instance is created");

    }

    /**
     * Card event to wait for.
     */
    public enum WaitForAction {
        /**
         * A card was inserted.
         */
        INSERTED,
        /**
         * A card was removed.
         */
        REMOVED
    }

    /**
     * Waits for card
     *
     * @param action The kind of action (
     * {@link com.lormelix.pkcs11.P11Module.WaitForAction#INSERTED inserted})
     * @return a {@link java.util.List List} containing the slot IDs for
     * affected slots
     *
     */
    synchronized public List<Long> waitForCard(WaitForAction action) {
        // A second concurrent call is refused with an Error rather than waiting.
        if (isWaiting) {
            throw new Error("only one wait permitted at a time");
        }
        isWaiting = true;
        try {
            // The card count in the terminals is tracked as a second signal beside the PKCS#11
            // slot list.
            int nrOfInsertedCardsBefore = terminals.list(CardTerminals.State.CARD_PRESENT).size();

            // this is used to find out the already used slots
            if (change == null) {
                // The first snapshot has no previous set, so it reports no changes and only
                // records the used slots.
                change = new SlotChange(null);
            }
            while (true) {
                // poll the slots every three seconds
                this.wait(3000);

                // Each poll compares against the previous poll, not against the state at the start
                // of the call.
                change = new SlotChange(change.usedSlots);
                int nrOfInsertedCardsAfter = terminals.list(CardTerminals.State.CARD_PRESENT).size();

                // a change is detected either through the slot list or
                // through the number of terminals with a card present
                if ((action == WaitForAction.INSERTED && (change.addedSlotIDs.size() > 0 || nrOfInsertedCardsAfter > nrOfInsertedCardsBefore))
                        || (action == WaitForAction.REMOVED && (change.removedSlotIDs.size() > 0 || nrOfInsertedCardsAfter < nrOfInsertedCardsBefore))) {
                    switch (action) {
                        case REMOVED:
                            return change.removedSlotIDs;

                        // INSERTED is the only other value, so default covers it. If only the card
                        // count changed, the list returned may be empty.
                        default:
                            return change.addedSlotIDs;
                    }
                }
                // The baseline moves each round, so a change is seen only between two consecutive
                // polls.
                nrOfInsertedCardsBefore = nrOfInsertedCardsAfter;
            }
        } catch (Exception e) {
        } finally {
            // Reset in finally so a failed wait does not block later calls.
            isWaiting = false;

        }

        // Reached only when an exception ended the loop; callers get null, not an empty list.
        return null;
    }

    /**
     * Compares the currently usable slots with a previous set of used slots
     * to find the added and removed slots.
     */
    private class SlotChange {

        final List<Long> addedSlotIDs = new LinkedList<>();
        final List<Long> removedSlotIDs = new LinkedList<>();
        final Set<Long> usedSlots;

        /**
         * Slots where C_GetTokenInfo fails are left out of usedSlots, so they count neither as
         * added nor removed.
         */
        SlotChange(Set oldUsedSlots) throws PKCS11Exception {
            long[] slotNrs = pkcs11.C_GetSlotList(true);
            usedSlots = getUsedSlotSet(slotNrs);

            if (oldUsedSlots == null) {
                return;
            }

            // Added slots come from the current list, removed ones from the old set, since a slot
            // whose token was pulled is absent from the new list.
            for (int i = 0; i < slotNrs.length; i++) {
                Long slotID = new Long(slotNrs[i]);
                if (usedSlots.contains(slotID) && !oldUsedSlots.contains(slotID)) {
                    addedSlotIDs.add(slotID);
                }
            }
            for (Object slotID : oldUsedSlots) {
                if (!usedSlots.contains(slotID)) {
                    removedSlotIDs.add((Long) slotID);
                }
            }
        }
    }

    /**
     * Returns a set of used slot. Some slots we get through C_GetSlotList can
     * not be accessed, so we can avoid problems if we take a PKCS#11 operation
     * for every slot
     *
     * @param slotNrs
     */
    private Set<Long> getUsedSlotSet(long[] slotNrs) {
        Set<Long> set = new HashSet<>();
        for (int i = 0; i < slotNrs.length; i++) {
            long slotID = slotNrs[i];
            try {
                // A PKCS11Exception here drops the slot silently; the returned set may be empty.
                pkcs11.C_GetTokenInfo(slotID);
                set.add(new Long(slotID));
            } catch (PKCS11Exception e) {
            }
        }
        return set;
    }

    /**
     * Gets first slot
     *
     * @param callbackHandler The callback handler for the selected card
     * @return the first slot {@link com.lormelix.pkcs11.SlotHome SlotHome}
     * @throws java.lang.Exception
     */
    public SlotHome getFirstSlot(CallbackHandler callbackHandler) throws Exception {
        // With no token present the array is empty and slotNrs[0] throws.
        long[] slotNrs = pkcs11.C_GetSlotList(true);
        SlotHome _slot = mSlot.get(slotNrs[0]);
        if (_slot != null) {
            return _slot;
        }
        // Only one provider is ever registered, so a later slot still gets the provider built for
        // the first slot.
        AuthProvider provider = getProvider(slotNrs[0]);
        SlotHome newSlot = new SlotHome(callbackHandler, provider);

        mSlot.put(slotNrs[0], newSlot);
        return newSlot;
    }

    /**
     * Gets slot
     *
     * @param slotID the id of the slot
     * @param callbackHandler
     * @return the slot {@link com.lormelix.pkcs11.SlotHome SlotHome}
     * @throws java.lang.Exception
     */
    public SlotHome getSlot(Long slotID, CallbackHandler callbackHandler) throws Exception {
        // SlotHome objects are cached per slot ID and never evicted.
        SlotHome _slot = mSlot.get(slotID);
        if (_slot != null) {
            return _slot;
        }

        AuthProvider provider = getProvider(slotID);
        SlotHome newSlot = new SlotHome(callbackHandler, provider);

        mSlot.put(slotID, newSlot);
        BaseUtil.printLog(LogType.INFO, "SlotHome created");
        return newSlot;
    }

    /**
     * @param slotID the id of the slot
     * @return the provider for Sun
     */
    public AuthProvider getProvider(Long slotID) {
        // The stored provider is reused only when it was built for this slotID.
        AuthProvider provider = _providerName != null && _providerName.endsWith("-slot" + slotID)
                ? (AuthProvider) java.security.Security.getProvider(_providerName) : null;
        if (provider == null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            // The provider name joins the library file name and the slot, for example
            // "lib.dll-slot-1" when called with -1.
            pw.println("name = " + new File(this.modulePath).getName() + "-slot" + slotID);
            pw.println("library = " + this.modulePath);
            // Compares a Long with an int, which unboxes; a null slotID would throw here.
            if (slotID != -1) {
                pw.println("slot = " + slotID);
            }
            pw.println("attributes(*, CKO_PUBLIC_KEY, *) = {");
            pw.println("  CKA_ID = 1");
            pw.println("  CKA_CLASS = 2");
            pw.println("  CKA_TOKEN = true");
            pw.println("  CKA_PRIVATE = false");
            pw.println("  CKA_ENCRYPT = true");
            pw.println("  CKA_VERIFY = true");
            pw.println("  CKA_VERIFY_RECOVER = true");
            pw.println("  CKA_WRAP = true");
            pw.println("  CKA_PUBLIC_EXPONENT = 65537");
            pw.println("  CKA_MODULUS_BITS = 2048");
            pw.println("}");
            pw.println("attributes(*, CKO_PRIVATE_KEY, *) = {");
            pw.println("  CKA_ID = 1");
            pw.println("  CKA_CLASS = 3");
            pw.println("  CKA_PRIVATE = true");
            pw.println("  CKA_SENSITIVE = true");
            pw.println("  CKA_EXTRACTABLE = false");
            pw.println("  CKA_DECRYPT = true");
            pw.println("  CKA_SIGN = true");
            pw.println("  CKA_UNWRAP = true");
            pw.println("  CKA_SIGN_RECOVER = true");
            pw.println("  CKA_TOKEN = true");
            pw.println("}");
            pw.flush();
            pw.close();
            BaseUtil.printLog(LogType.INFO, baos.toString());
            // The configuration is passed inline ("--" prefix) rather than written to a file.
            provider = (AuthProvider) java.security.Security.getProvider("SunPKCS11").configure("--" + baos.toString());
            _providerName = provider.getName();
            java.security.Security.addProvider(provider);
            // The name is shared through the context so other code can find the same provider.
            EtugramContext.setProviderName(_providerName);
        }
        return provider;
    }

}
