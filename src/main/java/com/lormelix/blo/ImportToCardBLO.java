/*
 * Writes a Base64 certificate onto the smart card through the shared PKCS#11 session in
 * EtugramContext, and changes the card's PIN or PUK. importToCard parses the certificate, repairs
 * a renewed SAFESIGN card that fails a crypto check, logs in, stores the certificate, clears old
 * ones on renewal, runs a per-card-type check and logs out. changePukWithDialog collects a new
 * code and PIN in a Swing dialog built on this instance's three fields, checks the code against an
 * expected Base64 MD5 digest, and reopens itself on each error.
 */
package com.lormelix.blo;

import com.lormelix.context.EtugramContext;
import com.lormelix.enums.CardType;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.utils.BaseUtil;
import com.lormelix.utils.SecurityUtil;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ImportToCardBLO {
	private double[] marks = new double[3];
	/**
	 * Index 0 holds the new security code (up to 8 digits), 1 the PIN and 2 its repeat. The fields
	 * are built once, so a reopened dialog still shows the text typed before.
	 */
	private JTextField[] inputFields = new JTextField[3];
	private JLabel resultLabel;
	
	public ImportToCardBLO() {
		inputFields[0] = new JTextField(10);
	    inputFields[1]= new JTextField(4); 
	    inputFields[2] = new JTextField(4);
	}
	
	public void importToCard(String base64Certificate,String driverFullPath,String pin,boolean isRenewal) throws EtugramCardException {
		byte[] certificate =  BaseUtil.stringToByte(base64Certificate);
		
		Certificate cert = null;
		
		try {
			CertificateFactory cfact = CertificateFactory.getInstance("X.509");
			cert = cfact.generateCertificate(new ByteArrayInputStream(certificate));
			// On success the stored bytes become the parsed certificate's DER encoding. If parsing
			// fails, the error is only printed and the raw decoded bytes are stored as they are.
			certificate = cert.getEncoded();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The repair runs only for renewals on SAFESIGN cards, and it happens before the login
		// further down.
		if(isRenewal && EtugramContext.getCardType() == CardType.SAFESIGN){
			
			boolean isCryptoControl = SecurityUtil.checkCryptoSign(EtugramContext.getPkcs11Session());
			if(!isCryptoControl){
				BaseUtil.printLog(LogType.INFO, "CryptoControl is Failed.");
				try {
					// Passes the value of a certificate found on the card to storeX509Cert; any
					// exception in this block becomes CRYPTO_CONTROL_NOT_FIXED.
					X509PublicKeyCertificate x509PublicKeyCert = (X509PublicKeyCertificate)SecurityUtil.findX509Cert(EtugramContext.getPkcs11Session());
					SecurityUtil.storeX509Cert(x509PublicKeyCert.getValue().getByteArrayValue(), EtugramContext.getPkcs11Session());
					
					X509PublicKeyCertificate templCert = new X509PublicKeyCertificate();
					
					// An empty X509PublicKeyCertificate template matches certificate objects of
					// that class. findObjects returns at most 20, and PKCS#11 requires
					// findObjectsFinal to close the search.
					EtugramContext.getPkcs11Session().findObjectsInit(templCert);
					iaik.pkcs.pkcs11.objects.Object[] certs = EtugramContext.getPkcs11Session().findObjects(20);
					BaseUtil.printLog(LogType.INFO, "X509Certs count :"+certs.length);
					// With two or more matches only the first returned object is destroyed, so
					// which certificate goes depends on the token's search order.
					if(certs.length > 1){
						EtugramContext.getPkcs11Session().destroyObject(certs[0]);
						BaseUtil.printLog(LogType.INFO, "Index0 Cert Remoded");
					}

					EtugramContext.getPkcs11Session().findObjectsFinal();
				} catch (Exception e) {
					throw new EtugramCardException(EtugramCardException.CRYPTO_CONTROL_NOT_FIXED, "CryotoControl Başarısız olan Kart Düzeltilemedi!");
				}
			}
		}
		
		// Any login exception is printed and logged as an existing login, and the method goes on
		// to store the certificate.
		try {
			SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(),true);
		} catch (Exception e) {
			//user is already logged in
			e.printStackTrace();
			BaseUtil.printLog(LogType.INFO, "User is already logged in");
		}
		
		SecurityUtil.storeX509Cert(certificate,EtugramContext.getPkcs11Session());
		// Old certificates are cleared only on renewal, and only after the new one has been
		// stored.
		if(isRenewal){
			BaseUtil.printLog(LogType.INFO, "Clear OldCerts");
			SecurityUtil.clearsOldX509Certs(EtugramContext.getPkcs11Session(), certificate);
		}
		
		// These checks only log their outcome. A false result or a caught exception does not stop
		// the method, which still reaches the logout.
		if(EtugramContext.getCardType() == CardType.SAFESIGN){
	   		try {
	   			boolean isCheckCoreSign = SecurityUtil.checkCoreSign(EtugramContext.getPkcs11Session());
	   			if(isCheckCoreSign){
					BaseUtil.printLog(LogType.INFO, "SafeSign check successful");
				}else{
					BaseUtil.printLog(LogType.INFO, "SafeSign check failed!");
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if(EtugramContext.getCardType() == CardType.AKIS){
			try {
				boolean isEdited = SecurityUtil.checkKeyModulus(EtugramContext.getPkcs11Session(), null,1);
				if(isEdited){
					BaseUtil.printLog(LogType.INFO, "AKIS check successful");
				}else{
					BaseUtil.printLog(LogType.INFO, "AKIS check failed!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
	}
	
	/**
	 * Both change methods delegate to SecurityUtil with the shared session and return its result
	 * unchanged.
	 */
	public boolean changePuk(String puk,String newPuk) throws EtugramCardException{
		return SecurityUtil.changePUK(puk, newPuk, EtugramContext.getPkcs11Session());
	}
	
	public boolean changePin(String pin,String newPin) throws EtugramCardException{
	
		return SecurityUtil.changePIN(pin, newPin, EtugramContext.getPkcs11Session());
	}
	
	/**
	 * Returns a three-slot array: on success [0] is the changePuk result, [1] the new code and [2]
	 * the entered PIN. Cancel sets only [0] to false, and closing the dialog returns all nulls.
	 * The puk argument is the current code used for the change.
	 */
	public Object[] changePukWithDialog(String pukEncoded,String puk) throws EtugramCardException, NoSuchAlgorithmException{
		
		Object[] returnObj = new Object[3];
		String newPuk = "";
		String pin = "";
		String pinTekrar = "";
		boolean pukChanged ;
		String enteredPukEncoded = "";
		int selection = openDialog();
		
		if(selection == JOptionPane.OK_OPTION){
			newPuk = inputFields[0].getText();
			pin = inputFields[1].getText();
			pinTekrar = inputFields[2].getText();
			
			// Rejects an empty code or a PIN that is not exactly 4 characters, for example "123",
			// and reopens the dialog by recursion. Each retry adds a stack frame until the input
			// passes or the user cancels.
			if (newPuk.equals("") || pin.equals("") ||pin.length() != 4){
				BaseUtil.printLog(LogType.WARN,"Bilgiler eksik ya da yanlış girildi");
				JOptionPane.showMessageDialog( null ,"Bilgiler eksik ya da yanlış girildi" );
				return changePukWithDialog(pukEncoded,puk);
			}
			if(!pin.equals(pinTekrar)){
				BaseUtil.printLog(LogType.WARN,"Pinler Uyuşmadı");
				JOptionPane.showMessageDialog( null ,"Pinler Uyuşmadı!" );
				return changePukWithDialog(pukEncoded,puk);
			}
			
			// The entered code must match the expected Base64-encoded MD5 digest
			MessageDigest digest = MessageDigest.getInstance("md5");
			// getBytes uses the platform default charset; ASCII digits give the same bytes in the
			// usual charsets.
			digest.update(newPuk.getBytes());	
			byte[] bytes = digest.digest();
			enteredPukEncoded = Base64.getEncoder().encodeToString(bytes);
			
			
			// Only when the digests match is the card's PUK changed from puk to the newly entered
			// code.
			if(enteredPukEncoded.trim().equals(pukEncoded)){
				pukChanged = changePuk(puk, newPuk);
				
				returnObj[0] =pukChanged;
				returnObj[1] = newPuk;
				returnObj[2] = pin;
				
				return returnObj;
			}else{
				BaseUtil.printLog(LogType.WARN,"Güvenlik Kodları Uyuşmadı");
				JOptionPane.showMessageDialog( null ,"Güvenlik Kodunu Yanlış Girdiniz!" );
				return changePukWithDialog(pukEncoded,puk);
			}
		}else if(selection == JOptionPane.CANCEL_OPTION){
			
			returnObj[0] = false;
			return returnObj ;
		}else{
			
			return returnObj;
		}
	}
	
	/**
	 * Builds a 3x2 grid of label and field pairs. Each call adds another length cap (8, 4, 4) and
	 * another digit filter to the same fields.
	 */
	private JPanel getPanel(){
		JPanel basePanel = new JPanel();
		basePanel.setOpaque(true);
		basePanel.setBackground(Color.BLUE.darker());
		
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new GridLayout(3,2,5,5));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		centerPanel.setOpaque(true);
		centerPanel.setBackground(Color.WHITE);
		JLabel mLabel1 = new JLabel("Puk : ");
	    JLabel mLabel2 = new JLabel("Pin : (4 Haneli Sayı Olmalıdır)");
	    JLabel mLabel3 = new JLabel("Pin Tekrar : ");
	    
	    centerPanel.add(mLabel1);
	    centerPanel.add(inputFields[0]);
	    centerPanel.add(mLabel2);
	    centerPanel.add(inputFields[1]);
	    centerPanel.add(mLabel3);
	    centerPanel.add(inputFields[2]);
	    basePanel.add(centerPanel);
	    
	    inputFields[0].addKeyListener( 
	            getKeyAdapterForLength( 8, inputFields[0] ) );
	    inputFields[1].addKeyListener( 
	            getKeyAdapterForLength( 4, inputFields[1] ) );
	    inputFields[2].addKeyListener( 
	            getKeyAdapterForLength( 4, inputFields[2] ) );
	    inputFields[0].addKeyListener(getKeyAdapterForDigits());
	    inputFields[1].addKeyListener(getKeyAdapterForDigits());
	    inputFields[2].addKeyListener(getKeyAdapterForDigits());
	    
	    return basePanel;
	}
	
	private int openDialog(){
		return JOptionPane.showConfirmDialog( null, getPanel(),
	             "Lütfen Bilgileri Giriniz : ", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE );
	}
	
	/**
	 * The typed key is consumed once the field already holds length characters, so with length 4 a
	 * fifth typed character is dropped.
	 */
	public KeyAdapter getKeyAdapterForLength( int length, JTextField field ){
	       // Create a key adapter to control number of digits in the input.
	    KeyAdapter adapterLength = new KeyAdapter(){
	         @Override
	         public void keyTyped( KeyEvent e ){
	             // Check the number of digits in the input and proceed accordingly.
	            if (field.getText().length() >= length) e.consume();
	         }
	    };      
	    return adapterLength;
	}
	/**
	 * Character.isDigit also accepts non-ASCII Unicode digits, so those pass this filter.
	 */
	public KeyAdapter getKeyAdapterForDigits(){
	    KeyAdapter adapterDigits = new KeyAdapter(){
	         @Override
	         public void keyTyped( KeyEvent e ){
	             // Reject any character that is not a digit.
	             char c = e.getKeyChar();
	             if ( ! Character.isDigit( c ) ) e.consume();
	         }
	    };     
	    return adapterDigits;
	}
}
