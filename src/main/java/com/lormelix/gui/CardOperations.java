/*
 * Swing window for a PIN-protected token: one button wipes certificates and keys from the card,
 * and the other creates a CSR or generates an RSA 2048 key pair. main records the operating system
 * in the shared context, shows the frame and then runs card detection and security module setup.
 * Both actions read the PIN from the password field and work on the card type and PKCS#11 session
 * held in EtugramContext.
 */
package com.lormelix.gui;

import com.lormelix.blo.CreateCsrBLO;
import com.lormelix.cardmanager.CardKeyPairGeneration;
import com.lormelix.context.EtugramContext;
import com.lormelix.dvo.GenerateKeyPairDVO;
import com.lormelix.enums.CardType;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.utils.BaseUtil;
import com.lormelix.utils.SecurityUtil;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class CardOperations extends JFrame {
	private JPanel contentPane;
	private JTextField textPuk;
	private JTextField textPin;
	private JTextField textPinTekrar;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds the frame and runs initialization on the event dispatch thread, so the card setup
		// below holds up the UI until it returns.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					String os = System.getProperty("os.name");
					BaseUtil.printLog(LogType.INFO, "Operating System: " + os);

					// Any OS name without "windows", Linux included, is recorded as mac.
					if (os.toLowerCase().contains("windows")) {
						EtugramContext.setOperatingSystem("windows");
					} else {
						EtugramContext.setOperatingSystem("mac");
					}

					// The frame is shown before setup, so a setup failure is only printed and the
					// window stays open.
					CardOperations frame = new CardOperations();
					frame.setVisible(true);

					// Initialize System
					try {
						// Card types are found before the security modules are initialized, the
						// same order initializeSystem uses.
						SecurityUtil.findCardTypes();
						SecurityUtil.initSecurityModules();
					} catch (EtugramCardException ex) {
						ex.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public CardOperations() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		setContentPane(contentPane);
		contentPane.setLayout(null);

		JPanel panel = new JPanel();
		panel.setBounds(0, 0, 434, 261);
		contentPane.add(panel);
		panel.setLayout(null);

		// Declared final so the anonymous listeners below can read it.
		final JPasswordField jPasswordField = new JPasswordField();
		JLabel passwordLabel = new JLabel("PIN: ");
		passwordLabel.setBounds(20,20,40,30);

		jPasswordField.setBounds(100,20,100,30);

		panel.add(passwordLabel);
		panel.add(jPasswordField);

		JButton wipeCardBtn = new JButton("Wipe card");
		wipeCardBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String password = new String(jPasswordField.getPassword());
				BaseUtil.printLog(LogType.INFO, "------- PIN entered");
				wipeCard(password);
			}
		});
		wipeCardBtn.setBounds(50, 80, 150, 23);

		panel.add(wipeCardBtn);

		JButton initializeCardBtn = new JButton("Initialize Card");
		initializeCardBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String password = new String(jPasswordField.getPassword());
				BaseUtil.printLog(LogType.INFO, "------- PIN entered");
				initializeCard(password);
			}
		});
		initializeCardBtn.setBounds(50, 110, 150, 23);

		panel.add(initializeCardBtn);

	}

	/**
	 * Runs the same two initialization steps as main, printing and swallowing any
	 * EtugramCardException.
	 */
	private static void initializeSystem() {
		try {
			SecurityUtil.findCardTypes();
			SecurityUtil.initSecurityModules();
		} catch (EtugramCardException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes certificates, private keys and public keys from the card.
	 *
	 * @param pin - user PIN
	 */
	static void wipeCard(String pin) {
		// A login happens only for AKIS and SafeSign cards; for any other type, the clearing calls
		// run on the session without a login here. Certificates are cleared first, then private
		// keys, then public keys, and the logout comes last. If any step throws, every later step,
		// the logout included, is skipped and the exception is only printed.
		try {
			if (EtugramContext.getCardType() == CardType.AKIS) {
				BaseUtil.printLog(LogType.INFO, "AKIS card is connected");
				SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
			} else if (EtugramContext.getCardType() == CardType.SAFESIGN) {
				BaseUtil.printLog(LogType.INFO, "SafeSign card is connected");
				SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
			}

			BaseUtil.printLog(LogType.INFO, "Clearing card certificates");
			SecurityUtil.clearsX509Certs(EtugramContext.getPkcs11Session());

			BaseUtil.printLog(LogType.INFO, "Clearing card private keys");
			SecurityUtil.clearsX509PrivateKey(EtugramContext.getPkcs11Session());

			BaseUtil.printLog(LogType.INFO, "Clearing card public keys");
			SecurityUtil.clearsX509PublicKey(EtugramContext.getPkcs11Session());

			SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates a CSR on SafeSign cards, otherwise generates an RSA 2048 key pair.
	 *
	 * @param pin - user PIN
	 */
	static void initializeCard(String pin) {
		GenerateKeyPairDVO generateKeyPairDVO = null;
		CreateCsrBLO createCsrBLO = new CreateCsrBLO();

		try {
			// SafeSign cards get a CSR built from the PIN; every other type, UNKNOWN included,
			// takes the key-pair branch even though its log line names AKIS.
			if (EtugramContext.getCardType() == CardType.SAFESIGN) {
				BaseUtil.printLog(LogType.INFO,"Initializing SafeSign Card");
				createCsrBLO.createCsr(pin);
			} else {
				BaseUtil.printLog(LogType.INFO,"Initializing AKIS Card");
				CardKeyPairGeneration cardKeyPairGeneration = new CardKeyPairGeneration();
				cardKeyPairGeneration.CreateRSA2048(pin);
			}

			// Reached only when initialization did not throw; a null serial number here would
			// throw and be caught and printed like any other failure.
			System.out.println("HardTokenSN = " + EtugramContext.getHardTokenSN().trim());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
