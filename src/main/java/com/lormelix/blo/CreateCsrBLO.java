/*
 * Builds a Base64-encoded PKCS#10 request from the token session held in EtugramContext, logging
 * in with the given PIN where needed. First it checks the key modulus, rebuilding the session once
 * if its handle has become invalid. If the token has neither an RSA public key nor an X.509
 * certificate, it generates a key pair through the chosen PKCS#11 library. It signs with the
 * public key for a new request and with the stored certificate when renewing.
 */
package com.lormelix.blo;

import static com.lormelix.utils.BaseUtil.printLog;

import com.lormelix.context.EtugramContext;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.iaik.GenerateKeyPair;
import com.lormelix.utils.SecurityUtil;

import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class CreateCsrBLO {
	
	public String createCsr(String pin) throws EtugramCardException {
		
		String subjectName = null;
		try {
			// The subject has an empty CN and country TR, so the request always carries
			// "CN=,C=TR".
			subjectName = new String(("CN=" + "" + ",C=TR").getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
		String pkcs11lib = null;
		// A PKCS#11 path containing "aetpkss1" selects that library and any other path selects the
		// akisp11 library; the OS then picks between the DLL name and the fixed dylib path.
		if (EtugramContext.getPkcs11Path().contains("aetpkss1")) {
			if (EtugramContext.getOperatingSystem().equalsIgnoreCase("windows")) {
				pkcs11lib = "aetpkss1.dll";
			} else {
				pkcs11lib = "/usr/local/lib/libaetpkss1.dylib";
			}
		} else {
			if (EtugramContext.getOperatingSystem().equalsIgnoreCase("windows")) {
				pkcs11lib = "akisp11.dll";
			} else {
				pkcs11lib = "/usr/local/lib/libakisp11.dylib";
			}
		}
		
		try {
			printLog(LogType.INFO, "Checking key modulus");
			SecurityUtil.checkKeyModulus(EtugramContext.getPkcs11Session(), null, 1);
		} catch (EtugramCardException ex) {
			ex.printStackTrace();
			// Only an invalid session handle triggers a single rebuild, login and retry; any other
			// card error is rethrown to the caller.
			if (ex.getMessage().contains("CKR_SESSION_HANDLE_INVALID")) {
				SecurityUtil.initSecurityModules();
				SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
				SecurityUtil.checkKeyModulus(EtugramContext.getPkcs11Session(), null, 1);
			}else {
				throw ex;
			}
		}
		
		RSAPublicKey pubKey = null;
		iaik.pkcs.pkcs11.objects.Object[] sessionObjects = SecurityUtil.findPublicKeys(EtugramContext.getPkcs11Session());
		for (iaik.pkcs.pkcs11.objects.Object obj : sessionObjects) {
			try {
				// A failed cast to RSAPublicKey is caught so the loop moves on to the next object;
				// the first object that casts ends the search.
				pubKey = (RSAPublicKey) obj;
				break;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if (pubKey == null) {
			iaik.pkcs.pkcs11.objects.Object[] x509Objects = SecurityUtil.finX509Certs(EtugramContext.getPkcs11Session());
			if (x509Objects.length == 0) {
				try {
					GenerateKeyPair generateKeyPair = new GenerateKeyPair();
					generateKeyPair.generateKeyPair(pkcs11lib, pin, "rsaPubKey", "rsaPrivKey");
				} catch (Exception ex) {
					printLog(LogType.ERROR, ex.getMessage());
					SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
					printLog(LogType.INFO, "Pkcs11 logged out ");
					GenerateKeyPair generateKeyPair = new GenerateKeyPair();
					generateKeyPair.generateKeyPair(pkcs11lib, pin, "rsaPubKey", "rsaPrivKey");
				}
			}			
		}
		
		byte[] csr = null;
		// A new request logs in, signs with the public key and logs out; a renewal builds the
		// request from the stored X.509 certificate without a fresh login.
		if (!EtugramContext.isRenew()) {
			SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
			csr = SecurityUtil.genPKCS10WithPublicKey(EtugramContext.getPkcs11Session(), subjectName);
			SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
		} else {
			csr = SecurityUtil.genPKCS10WithX509Cert(EtugramContext.getPkcs11Session(), subjectName);
		}	
		return Base64.getEncoder().encodeToString(csr);	
	}
}
