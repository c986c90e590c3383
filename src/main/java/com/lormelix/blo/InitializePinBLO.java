/*
 * Resets the card's user PIN with the PUK over the shared PKCS#11 session in EtugramContext.
 * initializePin logs out, logs in as security officer, sets the new PIN and logs out again.
 * initializePinWithDialog collects the PUK, the PIN and its repeat from password fields held in
 * this instance. It checks the PIN and that the Base64 MD5 digest of the PUK matches the expected
 * value, and reopens itself on each error.
 */
package com.lormelix.blo;

import com.lormelix.context.EtugramContext;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.utils.BaseUtil;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.security.MessageDigest;
import java.util.Base64;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class InitializePinBLO {
	
	private double[] marks = new double[3];
	/**
	 * Declared as JTextField but filled with JPasswordField, so input is masked while getText
	 * still returns the typed text.
	 */
	private JTextField[] inputFields = new JPasswordField[3];
	private JLabel resultLabel;
	private JLabel labelError;

	public InitializePinBLO() {
		inputFields[0] = new JPasswordField(10);
	    inputFields[1]= new JPasswordField(4); 
	    inputFields[2] = new JPasswordField(4);
	}
	public void initializePin(String puk,String newPin) throws EtugramCardException {
			
		try {
			// Try to log out all users before security officer login
			try {
				// Any failure here, such as no user being logged in, is ignored so the security
				// officer login can go ahead.
				EtugramContext.getPkcs11Session().logout();
			} catch (Exception any) {

			}
			BaseUtil.printLog(LogType.INFO, "Logging in security officer with PUK");
			// false selects the security officer user type
			EtugramContext.getPkcs11Session().login(false, puk.toCharArray());
			 BaseUtil.printLog(LogType.INFO, "Security officer logged in with PUK");
			// initPIN sets the normal user's PIN, and PKCS#11 allows it only inside the security
			// officer session opened just above.
			EtugramContext.getPkcs11Session().initPIN(newPin.toCharArray());
			EtugramContext.getPkcs11Session().logout();

			
		} catch (TokenException ex) {
			 // A TokenException from login, initPIN or logout becomes error code 40. If it arises
			 // before the last logout, the security officer session is left as it is.
			 BaseUtil.printLog(LogType.ERROR, "InitPin Process is failed caused by :"+ex.getMessage());
			 throw new EtugramCardException(40, "Pin Belirlenmesi Sırasında Hata Oluştu Sebep  :"+ex.getMessage());
		}
	}
	/**
	 * Returns true after a successful reset and false when the dialog is cancelled or closed. A
	 * failed reset surfaces as the EtugramCardException from initializePin, not as false.
	 */
	public boolean initializePinWithDialog(String pukEncoded) throws Exception{
		String puk = "";
		String pin = "";
		String pinTekrar = "";
		String enteredPukEncoded = "";
		
		int selection = openDialog();
		
		if(selection == JOptionPane.OK_OPTION){
			puk = inputFields[0].getText();
			pin = inputFields[1].getText();
			pinTekrar = inputFields[2].getText();
			
			// Empty input, a PIN of other than 4 characters or a mismatched repeat shows a message
			// and reopens the dialog by recursion, keeping the typed text.
			if (puk.equals("") || pin.equals("") ||pin.length() != 4){
				BaseUtil.printLog(LogType.WARN,"Bilgiler eksik ya da yanlış girildi");
				JOptionPane.showMessageDialog( null ,"Bilgiler eksik ya da yanlış girildi" );
				return initializePinWithDialog(pukEncoded);
			}
			if(!pin.equals(pinTekrar)){
				BaseUtil.printLog(LogType.WARN,"Pinler Uyuşmadı");
				JOptionPane.showMessageDialog( null ,"Pinler Uyuşmadı!" );
				return initializePinWithDialog(pukEncoded);
			}
			
			// The entered PUK must match the expected Base64-encoded MD5 digest
			MessageDigest digest = MessageDigest.getInstance("md5");
			// The PUK digest is compared with pukEncoded, and only a match lets the real PUK go to
			// the card.
			digest.update(puk.getBytes());	
			byte[] bytes = digest.digest();
			enteredPukEncoded = Base64.getEncoder().encodeToString(bytes);
			
			
			if(enteredPukEncoded.trim().equals(pukEncoded)){
				
				initializePin(puk, pin);
				return true;
			}else{
				BaseUtil.printLog(LogType.WARN,"Güvenlik Kodları Uyuşmadı");
				JOptionPane.showMessageDialog( null ,"Güvenlik Kodunu Yanlış Girdiniz!" );
				return initializePinWithDialog(pukEncoded);
			}
		}
		return false;
	}
	
	private int openDialog(){
		return JOptionPane.showConfirmDialog( null, getPanel(),
	             "Lütfen Bilgileri Giriniz : ", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE );
	}
	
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
	    
	    // Caps the PUK at 8 and each PIN field at 4 typed characters, all digits only; each call
	    // to getPanel adds these listeners again.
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
	
	/**
	 * Consumes the typed key once the field already holds length characters, for example a ninth
	 * digit in the PUK field.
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
	 * Character.isDigit also accepts non-ASCII Unicode digits.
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
