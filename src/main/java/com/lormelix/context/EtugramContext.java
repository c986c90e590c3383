/*
 * Holds process-wide card and signing state in static fields, each with a getter and setter, so
 * any class can share one selected PKCS#11 library, path, module and session, the token password
 * and login flag, the card type, certificate details, the signature digest and value, and host
 * details. Setters simply replace the stored value, with no synchronization or validation.
 * finalizeItems returns a subset of these fields to their defaults. Others, such as the module,
 * slot, signer certificate, digest, signature value, production flags, public key id and security
 * code, keep their values until set again.
 */
package com.lormelix.context;

import com.lormelix.enums.CardType;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;

import java.awt.Component;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class EtugramContext {
    /**
     * Not reset by finalizeItems, so it stays as last set across resets, as do the parent
     * component, the slot ID and the production flag.
     */
    private static String operatingSystem = null;
    private static Component _parentComponent = null;
    /**
     * The setter stores the caller's array reference and the getter returns that same array, so
     * clearing the array elsewhere also clears the stored password.
     */
    private static char[] _tokenPassword = null;
    private static boolean _logged = false;
    private static boolean _renew = false;
    private static String _pkcs11Lib = null;
    /**
     * Starts at -1L and is left alone by finalizeItems, so a slot chosen earlier remains selected
     * after a reset.
     */
    private static Long _slotID = -1L;
    private static boolean Production = false;
    private static String _uretimId, _subjectCN, _tcKimlikNo; //Certificate information
    private static String _CaKey; //Certificate Authority publicKey

    /**
     * Not cleared by finalizeItems.
     */
    private static String publicKeyId;

    public static String getOperatingSystem() {
        return operatingSystem;
    }

    public static void setOperatingSystem(String operatingSystem) {
        EtugramContext.operatingSystem = operatingSystem;
    }

    public static void setParentComponent(Component comp) {
        _parentComponent = comp;
    }

    public static Component getParentComponent() {
        return _parentComponent;
    }

    public static char[] getTokenPassword() {
        return _tokenPassword;
    }

    public static boolean isRenew() {
        return _renew;
    }

    public static void setRenew(boolean _renew) {
        EtugramContext._renew = _renew;
    }

    public static void setTokenPassword(char[] _tokenPassword) {
        EtugramContext._tokenPassword = _tokenPassword;
    }

    public static String getPkcs11Lib() {
        return _pkcs11Lib;
    }

    public static void setPkcs11Lib(String _pkcs11Lib) {
        EtugramContext._pkcs11Lib = _pkcs11Lib;
    }

    public static boolean isLogged() {
        return _logged;
    }

    public static void setLogged(boolean _logged) {
        EtugramContext._logged = _logged;
    }

    public static String getPublicKeyId() {
        return publicKeyId;
    }

    public static void setPublicKeyId(String publicKeyId) {
        EtugramContext.publicKeyId = publicKeyId;
    }

    public static Long getSlotID() {
        return _slotID;
    }

    public static void setSlotID(Long _slotID) {
        EtugramContext._slotID = _slotID;
    }

    public static boolean isProduction() {
        return Production;
    }

    public static String getCardTypeName(){
        // SAFESIGN and AKIS card types map to their names, and any other value returns
        // "ALGILANMADI!". The case labels compile only because CardType's members are compile-time
        // int constants; reading _cardType, which is declared further down, is fine inside a
        // method.
        switch (_cardType) {
            case CardType.SAFESIGN:
                return "SAFESIGN";
            case CardType.AKIS:
                return "AKIS";
            default:
                return "ALGILANMADI!";
        }
    }
    
    public static void setProduction(boolean Production) {
        EtugramContext.Production = Production;
    }

    public static String getUretimId() {
        return _uretimId;
    }

    public static void setUretimId(String _uretimId) {
        EtugramContext._uretimId = _uretimId;
    }

    public static String getSubjectCN() {
        return _subjectCN;
    }

    public static void setSubjectCN(String _subjectCN) {
        EtugramContext._subjectCN = _subjectCN;
    }

    public static String getTcKimlikNo() {
        return _tcKimlikNo;
    }

    public static void setTcKimlikNo(String _tcKimlikNo) {
        EtugramContext._tcKimlikNo = _tcKimlikNo;
    }

    public static String getCaKey() {
        return _CaKey;
    }

    public static void setCaKey(String _CaKey) {
        EtugramContext._CaKey = _CaKey;
    }

    /**
     * finalizeItems sets this back to CardType.UNKNOWN; getCardTypeName reads it.
     */
    private static int _cardType = CardType.UNKNOWN;//0=Safesign, 1=AKIS

    public static int getCardType() {
        return _cardType;
    }

    public static void setCardType(int _cardType) {
        EtugramContext._cardType = _cardType;
    }

    /**
     * The digest and signature value are kept by reference and finalizeItems leaves them set, so
     * results from an earlier signing stay readable until replaced.
     */
    private static byte[] _signDigest = null;

    public static byte[] getSignDigest() {
        return _signDigest;
    }

    public static void setSignDigest(byte[] _signDigest) {
        EtugramContext._signDigest = _signDigest;
    }

    public static byte[] getSignValue() {
        return _signValue;
    }

    public static void setSignValue(byte[] _signValue) {
        EtugramContext._signValue = _signValue;
    }

    private static byte[] _signValue = null;

    private static String _messageCode = null;

    public static String getMessageCode() {
        return _messageCode;
    }

    public static void setMessageCode(String _messageCode) {
        EtugramContext._messageCode = _messageCode;
    }

    private static String _hardTokenSN = null;

    public static String getHardTokenSN() {
        return _hardTokenSN;
    }

    public static void setHardTokenSN(String _hardTokenSN) {
        EtugramContext._hardTokenSN = _hardTokenSN;
    }

    /**
     * Like the signer certificate, this is not cleared by finalizeItems.
     */
    private static BigInteger _certificateSN = null;

    public static BigInteger getCertificateSN() {
        return _certificateSN;
    }

    public static void setCertificateSN(BigInteger _certificateSN) {
        EtugramContext._certificateSN = _certificateSN;
    }

    private static String _pkcs11Path=null;
    public static String getPkcs11Path() {
        return _pkcs11Path;
    }
    public static void setPkcs11Path(String _pkcs11Path) {
        EtugramContext._pkcs11Path = _pkcs11Path;
    }
    
    /**
     * Starts true and finalizeItems sets it back to true, while _javaArch keeps its string;
     * nothing keeps the two fields consistent.
     */
    private static Boolean _isJavax86 = true;
    public static Boolean getIsJavaX86() {
        return _isJavax86;
    }
    public static void setIsJavaX86(Boolean _isX86) {
        EtugramContext._isJavax86 = _isX86;
    }

    /**
     * finalizeItems leaves the loaded module in place but drops the session reference.
     */
    private static Module _pkcs11Module = null;

    public static Module getPkcs11Module() {
        return _pkcs11Module;
    }

    public static void setPkcs11Module(Module _pkcs11Module) {
        EtugramContext._pkcs11Module = _pkcs11Module;
    }

    /**
     * Its setter is named setIsProdFailed; finalizeItems does not reset it.
     */
    private static boolean _ProdFailed = false;

    public static boolean isProdFailed() {
        return _ProdFailed;
    }

    public static void setIsProdFailed(boolean _isProdFailed){
        EtugramContext._ProdFailed = _isProdFailed;
    }
    
    private static String _hardTokenModel = null;
    /**
     * finalizeItems clears the token model but not the manufacturer ID.
     */
    private static String _manufacturerId = null;

    public static String getManufacturerId() {
        return _manufacturerId;
    }

    public static void setManufacturerId(String _manufacturerId) {
        EtugramContext._manufacturerId = _manufacturerId;
    }

    public static String getHardTokenModel() {
        return _hardTokenModel;
    }

    public static void setHardTokenModel(String _hardTokenModel) {
        EtugramContext._hardTokenModel = _hardTokenModel;
    }   

    /**
     * Neither the version nor the security code is reset by finalizeItems, but the provider name
     * and PUK are.
     */
    private static String _version = null;
    
    public static String getVersion() {
        return _version;
    }

    public static void setVersion(String _version) {
        EtugramContext._version = _version;
    }

    private static String _providerName = null;

    public static String getProviderName() {
        return _providerName;
    }

    public static void setProviderName(String _providerName) {
        EtugramContext._providerName = _providerName;
    }

    private static String _securityCode = null;

    public static String getSecurityCode() {
        return _securityCode;
    }

    public static void setSecurityCode(String _securityCode) {
        EtugramContext._securityCode = _securityCode;
    }

    public static String getPuk() {
        return _puk;
    }

    public static void setPuk(String _puk) {
        EtugramContext._puk = _puk;
    }

    private static String _puk = null;
    
    /**
     * Only the reference is held here; clearing it through the setter does not close the session.
     */
    private static Session _pkcs11Session = null;
    
    public static void setPkcs11Session(Session pkcs11Session) {
        EtugramContext._pkcs11Session = pkcs11Session;
    }
    
    public static Session getPkcs11Session() {
        return EtugramContext._pkcs11Session;
    }    

    private static String _javaArch = null;
    
    public static String getJavaArch() {
    	return EtugramContext._javaArch;
    }
    
    public static void setJavaArch(String javaArch) {
    	EtugramContext._javaArch = javaArch;
    }
    
    /**
     * finalizeItems clears _macArch and _macID but leaves _macOS as last set.
     */
    private static String _macArch;
    private static String _macID;
    private static String _macOS;

    public static String getMacArch() {
        return _macArch;
    }

    public static void setMacArch(String _macArch) {
        EtugramContext._macArch = _macArch;
    }
    
    public static void setMacID(String _macID){
        EtugramContext._macID = _macID;
    }
    
    public static String getMacID(){
        return _macID;
    }
    
    public static void setMacOS(String _macOS){
        EtugramContext._macOS = _macOS;
    }
    
    public static String getMacOS(){
        return _macOS;
    }

        private static X509Certificate _signerCert = null;

    public static X509Certificate getSignerCert() {
        return _signerCert;
    }

    public static void setSignerCert(X509Certificate _signerCert) {
        EtugramContext._signerCert = _signerCert;
    }
    
    /**
     * A public field without accessors; finalizeItems does not touch it, so it keeps whatever
     * value was last assigned.
     */
    public static boolean isInstProccessCompleted = false;

    /**
     * Calls each setter in turn to restore the initial values: null, false, true for _isJavax86,
     * and CardType.UNKNOWN for the card type. The setters are independent assignments, so their
     * order has no effect. It only drops references: the session is not closed and the password
     * array is not overwritten.
     */
    public static void finalizeItems(){
    	setPkcs11Session(null);
       	setCaKey(null);
       	setHardTokenSN(null);
       	setIsJavaX86(true);
       	setLogged(false);
       	setMessageCode(null);
       	setPkcs11Lib(null);
       	setPkcs11Path(null);
       	setUretimId(null);
       	setProviderName(null);
       	setPuk(null);
       	setRenew(false);
       	setSubjectCN(null);
       	setTcKimlikNo(null);
       	setTokenPassword(null);
       	setCardType(CardType.UNKNOWN);
       	setMacArch(null);
       	setMacID(null);
       	setHardTokenModel(null);
       	
    }
    
       
}
