/*
 * Starts a Swing desktop client for a smart card. It sets the Nimbus look and feel, checks the
 * card, loads the security modules, then opens a welcome form when SecurityUtil.finX509Certs finds
 * any object in the session from EtugramContext, or an initialization form otherwise. Static Swing
 * components and counters are shared across screens, and background workers drive the progress bar
 * by reading progressValue and progressIncrement, which executeImportCertificate resets or raises
 * to end a bar. The certificate flow gets a CSR from the card, polls the CM Service until the
 * status is active, imports certificate, PIN and PUK, then calls the completion endpoint, while
 * the PIN flow posts /sendpuk and restarts from main.
 */
package com.lormelix;

import com.lormelix.blo.CardStatusBLO;
import com.lormelix.cardmanager.SmartCard;
import com.lormelix.context.EtugramContext;
import com.lormelix.dto.CompleteRequestDTO;
import com.lormelix.dto.GetRequestDTO;
import com.lormelix.dto.SendPukRequestDTO;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.gui.screens.CardInitializeForm;
import com.lormelix.gui.screens.WelcomeForm;
import com.lormelix.model.CompleteRequestResponseModel;
import com.lormelix.model.GetResponseModel;
import com.lormelix.model.SendPukResponseModel;
import com.lormelix.service.CMService;
import com.lormelix.utils.BaseUtil;
import com.lormelix.utils.SecurityUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.json.JSONObject;

public class LormeLixMainApplication {

	/**
	 * Shared by every progress worker and by executeImportCertificate; it moves by 10 for each
	 * batch of published messages, not by progressIncrement.
	 */
	public static JProgressBar progressBar = new JProgressBar();
	/**
	 * The PIN and certificate flows put error text here in red.
	 */
	public static JLabel errorLabel = new JLabel();
	static JPanel actionPanel = null;
	static JPanel certInfoPanel = null, changePinPanel = null;
	/**
	 * Counter read and advanced by the progress worker loop; setting it to 0 restarts the count
	 * and raising it past the interval ends the loop, for every worker at once since the field is
	 * static.
	 */
	static int progressValue = 0;
	/**
	 * Step added to progressValue per 500 ms tick: at 10, an interval of 100 gives 11 ticks (0 to
	 * 100), about 5.5 s; executeImportCertificate sets it to 1, giving 101 ticks, about 50 s, and
	 * nothing here sets it back to 10.
	 */
	static int progressIncrement = 10;
	/**
	 * executeImportCertificate enables loginButton and changePinButton again when the service
	 * returns result code 1 or polling ends without an import.
	 */
	public static JButton loginButton = new JButton("Giriş Yap"), changePinButton = new JButton("PIN Değiştir"),
			codeButton = new JButton("ÍLERÍ GÍT");
	public static JTextField txCodeField = new JTextField();
	static JRadioButton emailRadioButton = new JRadioButton("E-Mail");
	static JRadioButton mobileRadioButton = new JRadioButton("Mobile");
	/**
	 * frame is not assigned in this class; changePinFrame is disposed once the Send Code worker's
	 * PUK request returns.
	 */
	public static JFrame frame, changePinFrame = new JFrame("Kuzey Yazılım Ltd.");
	static CardStatusBLO cardStatusBLO = new CardStatusBLO();
	/**
	 * Filled by showMainPanel from the card and handed to the welcome form.
	 */
	static JSONObject certInfo = null;

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		// A failed look-and-feel change is only logged and startup goes on; if Nimbus is not
		// installed the loop ends with the default unchanged.
		try {
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			java.util.logging.Logger.getLogger(CardInitializeForm.class.getName()).log(java.util.logging.Level.SEVERE,
					null, ex);
		} catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(CardInitializeForm.class.getName()).log(java.util.logging.Level.SEVERE,
					null, ex);
		} catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(CardInitializeForm.class.getName()).log(java.util.logging.Level.SEVERE,
					null, ex);
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(CardInitializeForm.class.getName()).log(java.util.logging.Level.SEVERE,
					null, ex);
		}

		checkControls();
	}

	public static void checkControls() {
		// The card status is checked before the wait screen opens and the security modules load;
		// the wait screen is closed on both paths so the error dialog is not left behind it.
		try {
			cardStatusBLO.checkCardStatus();
			cardStatusBLO.loadWaitScreen("Kart bilgileri okunuyor. Lütfen bekleyiniz...", 1000);
			SecurityUtil.initSecurityModules();
			cardStatusBLO.closeWaitScreen();

		} catch (EtugramCardException e) {
			cardStatusBLO.closeWaitScreen();
			showDialog(e.getCode(), e.getMessage());
			// Retries recursively until the card reads without error. Each failed attempt shows a
			// dialog first, and error 74 or a dialog closed without choosing ends the process, so
			// the recursion stops there. The call that succeeds shows the main panel, once.
			checkControls();
			return;
		}
		// Reached only by the call that finished without an exception.
		showMainPanel();
	}

	/**
	 * This method uses to show main panel command screen. After checking the card
	 * status this method decide to which screen will be appear.
	 */
	private static void showMainPanel() {
		// Cleared before the read so a failed read leaves null rather than the previous card's
		// data.
		certInfo = null;
		SmartCard smartCard = new SmartCard();
		try {
			certInfo = smartCard.getCertInfo();
			// Decides the screen: one or more objects found means the card is already set up, zero
			// means it needs initialization.
			Object[] objects = SecurityUtil.finX509Certs(EtugramContext.getPkcs11Session());
			if (objects.length > 0) {

				// Certificate imported to card, just show the welcome screen
				BaseUtil.printLog(LogType.INFO, "Card has certificate and is already initialized");

				showWelcomeFormDialog();


			} else {

				// No certificate in the card, initial process is needed
				showCardInitializeForm();

			}
		} catch (Exception ex) {
			// An exception before either form is shown leaves no screen open; it is only printed.
			ex.printStackTrace();
		}
	}

	private static void showCardInitializeForm() {
		CardInitializeForm cardInitializeForm = new CardInitializeForm();
		cardInitializeForm.setVisible(true);
	}

	private static void showWelcomeFormDialog() {

		WelcomeForm welcomeForm = new WelcomeForm();
		welcomeForm.setCertInfo(certInfo);
		welcomeForm.setVisible(true);
	}

	public static JPanel certInfoPanel(JSONObject certInfo) {
		JPanel panel = new JPanel();
		// With 12 rows set, GridLayout ignores the 2 and derives columns from the component count:
		// the 12 components below give (12 + 11) / 12 = 1 column, so each label sits above its
		// field.
		panel.setLayout(new GridLayout(12, 2));
		JLabel label;
		try {
			// A null certInfo yields an empty panel.
			if (certInfo != null) {
				label = new JLabel("TC Kimlik No / Passport");
				panel.add(label);
				JTextField txPassport = new JTextField();
				txPassport.setPreferredSize(new Dimension(100, 30));
				// getString throws for a missing key; the catch below then returns the panel
				// holding only the rows added so far.
				txPassport.setText(certInfo.getString("tc"));
				txPassport.setEnabled(false);
				panel.add(txPassport);

				label = new JLabel("Sertifika Sahibi");
				panel.add(label);
				JTextField txUsername = new JTextField();
				txUsername.setPreferredSize(new Dimension(100, 30));
				txUsername.setText(certInfo.getString("userFullName"));
				txUsername.setEnabled(false);
				panel.add(txUsername);

				label = new JLabel("Kart Tipi");
				panel.add(label);
				JTextField txCardType = new JTextField();
				txCardType.setPreferredSize(new Dimension(100, 30));
				txCardType.setText(certInfo.getString("hardTokenModel"));
				txCardType.setEnabled(false);
				panel.add(txCardType);

				label = new JLabel("Sertifika Seri No");
				panel.add(label);
				JTextField txCertSerial = new JTextField();
				txCertSerial.setPreferredSize(new Dimension(100, 30));
				// The serial is shown upper-cased, e.g. "ab12" becomes "AB12".
				txCertSerial.setText(certInfo.getString("caKey").toUpperCase());
				txCertSerial.setEnabled(false);
				panel.add(txCertSerial);

				label = new JLabel("Baslangic Tarihi");
				panel.add(label);
				JTextField txCertIssueDate = new JTextField();
				txCertIssueDate.setPreferredSize(new Dimension(100, 30));
				txCertIssueDate.setText(certInfo.getString("begin"));
				txCertIssueDate.setEnabled(false);
				panel.add(txCertIssueDate);

				label = new JLabel("Bitis Tarihi");
				panel.add(label);
				JTextField txCertExpiryDate = new JTextField();
				txCertExpiryDate.setPreferredSize(new Dimension(100, 30));
				txCertExpiryDate.setText(certInfo.getString("end"));
				txCertExpiryDate.setEnabled(false);
				panel.add(txCertExpiryDate);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return panel;

	}



	/**
	 *
	 * This method is used to create changePin panel.
	 */
	public static JPanel changePinPanel() {
		// The service and card objects are captured by the button's worker and reused on each
		// click.
		CMService cmService = new CMService();
		SmartCard smartCard = new SmartCard();
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(12, 2));

		ButtonGroup buttonGroup = new ButtonGroup();

		JPanel mobilePanel = new JPanel();
		mobilePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		// The radio buttons are static, so each call moves the same two buttons into the new panel
		// and selects mobile again.
		mobileRadioButton.setFont(new Font("SansSerif", Font.BOLD, 15));
		mobileRadioButton.setSelected(true);
		mobilePanel.add(mobileRadioButton);
		buttonGroup.add(mobileRadioButton);

		JPanel emailPanel = new JPanel();
		emailPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		emailRadioButton.setFont(new Font("SansSerif", Font.BOLD, 15));
		emailPanel.add(emailRadioButton);
		buttonGroup.add(emailRadioButton);

		JPanel sendCodePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton sendCodeButton = new JButton("Send Code");
		sendCodeButton.setPreferredSize(new Dimension(120, 30));
		sendCodePanel.add(sendCodeButton);

		panel.add(mobilePanel);
		panel.add(emailPanel);
		panel.add(sendCodePanel);

		sendCodeButton.addActionListener(new ActionListener() {

			@Override


			public void actionPerformed(ActionEvent e) {
				// The PUK request and card call run on a worker thread so the network and card I/O
				// do not block the Swing event thread.
				SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

					@Override
					protected Void doInBackground() throws Exception {
						SendPukRequestDTO sendPukRequestDTO = new SendPukRequestDTO();
						sendPukRequestDTO.setCaKey(EtugramContext.getCaKey());
						// Email wins when selected; mobile is selected by default.
						if (emailRadioButton.isSelected()) {
							sendPukRequestDTO.setCodeType("EMAIL");
						} else if (mobileRadioButton.isSelected()) {
							sendPukRequestDTO.setCodeType("MOBILE");
						}
						BaseUtil.printLog(LogType.INFO, "Sending request to CM Service for PUK");
						SendPukResponseModel sendPukResponseModel = null;
						try {
							sendPukResponseModel = (SendPukResponseModel) cmService.fetchDataFromApi("/sendpuk",
									"POST", sendPukRequestDTO);
							System.out.println(sendPukResponseModel.getResultCode());
							// The encrypted PUK from the service goes to the card together with
							// the same code type that was sent.
							JSONObject jsonObject = smartCard.initializePin(
									sendPukResponseModel.getEncryptedPUK(),
									sendPukRequestDTO.getCodeType());
							// On success nothing is shown; any other errorCode puts the card's
							// error text in red on errorLabel, and both paths go on to close the
							// frame.
							if (jsonObject.getInt("errorCode") == EtugramCardException.ERR_OK) {
								// CHANGE PIN IS SUCCESS

							} else {
								// CHANGE PIN IS FAIL
								errorLabel.setText(jsonObject.getString("error"));
								errorLabel.setForeground(Color.RED);
								errorLabel.setVisible(true);
							}
							BaseUtil.printLog(LogType.INFO, "Closing change pin frame");
							changePinFrame.dispose();

							// Restarts the whole startup: look and feel, card check and screen
							// choice. An exception anywhere above skips both the dispose and this
							// restart.
							main(new String[0]);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return null;
					}

					@Override
					protected void done() {

					}

				};
				worker.execute();
			}

		});

		return panel;
	}

	private static void showProgressBar(JFrame frame, String message, int interval) {

		SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
			@Override
			protected Void doInBackground() throws Exception {
				progressBar.setVisible(true);
				// Ends once the shared progressValue passes interval; setting it to 100 from
				// another thread with interval 100 lets one more tick publish 100% before the loop
				// stops.
				while (progressValue <= interval) {
					Thread.sleep(500);
					publish(message + progressValue + "%");
					progressValue += progressIncrement;
				}
				return null;
			}

			@Override
			protected void process(java.util.List<String> chunks) {
				// Published messages can arrive batched; only the newest text is shown, and the
				// bar moves 10 per batch.
				String value = chunks.get(chunks.size() - 1);
				progressBar.setString(value);
				progressBar.setValue(progressBar.getValue() + 10);
			}

			@Override
			protected void done() {
				// Hides and zeroes the shared bar whenever any worker ends, even if another worker
				// is still running.
				progressBar.setVisible(false);
				progressBar.setValue(0);
			}
		};

		worker.execute();

	}

	/**
	 *
	 * This method executes the getCSR command in the card. If no issue code is
	 * given, it asks for one, then polls the CM Service for the certificate. When
	 * the certificate is active, it is imported into the card together with the
	 * new PIN and the request is completed at the CM Service.
	 */
	public static boolean executeImportCertificate(String pin, JFrame frame, String issueCode) {
		CMService cmService = new CMService();
		SmartCard smartCard = new SmartCard();
		int checkCounter = 0;
		boolean certificateImported = false;
		// Starts at a non-active value so the loop's first check passes through to the first poll.
		String status = "Issuing";
		int resultCode = -1;
		JSONObject jsonObject;

		try {
			progressValue = 0;
			progressBar.setValue(0);
			// The bar runs on its own worker while getCSR blocks this thread; its length depends
			// on the current progressIncrement.
			showProgressBar(frame, "Generating CSR ", 100);
			JSONObject jsonObjectCsr = smartCard.getCSR(pin);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// FETCH ISSUE CODE
			if (issueCode == null) {
				BaseUtil.printLog(LogType.INFO, "Showing issue code dialog");
				// A null answer ends the flow with false before any service call.
				issueCode = smartCard.showIssueCodeDialog();
				if (issueCode == null) {
					return false;
				}
			}

			do {
				// True only after a successful import in the previous pass. If importCard returned
				// an error, status stays active, so the next pass returns false here without the
				// closing message.
				if (status.equalsIgnoreCase("active")) {
					return certificateImported;
				}
				// Poll the CM Service at most 8 times
				checkCounter++;

				progressValue = 0;
				progressBar.setValue(0);
				progressIncrement = 1;
				showProgressBar(frame, "Generating Certificate ", 100);

				BaseUtil.printLog(LogType.INFO, "Getting Certificate from CM Service");
				GetRequestDTO getRequestDTO = new GetRequestDTO();
				getRequestDTO.setHardTokenSN(EtugramContext.getHardTokenSN());
				// Only the first space-separated word of the model is sent, e.g. "A B" gives "A".
				getRequestDTO.setHardTokenModel(EtugramContext.getHardTokenModel().split(" ")[0]);
				getRequestDTO.setCsr(jsonObjectCsr.getString("csr"));
				getRequestDTO.setIssueCode(issueCode);
				getRequestDTO.setCaKey(EtugramContext.getCaKey());
				GetResponseModel getResponseModel = (GetResponseModel) cmService.fetchDataFromApi("/getrequest",
						"POST", getRequestDTO);

				// ResultCode 1 shows the service's Message and stops; otherwise a status other than
				// "active" waits and polls again.
				resultCode = getResponseModel.getResultCode();
				status = getResponseModel.getStatus();
				// With result code 0 and a null status this throws and the outer catch handles it.
				if (resultCode == 0 && status.equalsIgnoreCase("active")) {

					BaseUtil.printLog(LogType.INFO, "Importing certificate into card");

					progressValue = 0;
					progressBar.setValue(0);
					progressIncrement = 1;
					showProgressBar(frame, "Importing Certificate and Setting PIN ", 100);
					jsonObject = smartCard.importCard(getResponseModel.getCertificateB64(), pin,
							getResponseModel.getPuk());
					if (jsonObject.getInt("errorCode") == EtugramCardException.ERR_OK) {

						// Update Card Status
						BaseUtil.printLog(LogType.INFO, "Completing the request by calling CM Service");
						// Completes the request at the CM Service by issue code; its result code
						// is only logged and does not affect certificateImported.
						CompleteRequestResponseModel completeRequestResponseModel = (CompleteRequestResponseModel) cmService
								.fetchDataFromApi("/complaterequest/" + getRequestDTO.getIssueCode(), "POST",
										new CompleteRequestDTO());
						BaseUtil.printLog(LogType.INFO,
								"ResultCode: " + completeRequestResponseModel.getResultCode());
						certificateImported = true;
						// Raising progressValue to 100 stops the running bar worker after one more
						// tick.
						progressValue = 100;
						progressBar.setValue(0);
						progressBar.setVisible(false);
					} else if (jsonObject.getInt("errorCode") == EtugramCardException.ERR_UNKNOWN) {
						errorLabel.setText(jsonObject.getString("error"));
						errorLabel.setForeground(Color.RED);
					}
				} else {
					if (resultCode == 1) {
						status = "Issuing";
						smartCard.showInfoMessageDialog("Bilgi", getResponseModel.getMessage(),
								JOptionPane.ERROR_MESSAGE);
						progressValue = 100;
						progressBar.setValue(0);
						progressBar.setVisible(false);
						loginButton.setEnabled(true);

						changePinButton.setEnabled(true);
						// Returns false here, because certificateImported is set only in the
						// active branch, whose next pass returns before reaching this.
						return certificateImported;
					}
				}
				try {
					// 3 s between polls, about 24 s over eight polls; after a successful import
					// this pause still runs before the next pass returns true.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} while (checkCounter <= 7);
			// Reached after eight polls in which the status never became active and result code 1
			// never came.
			if (!certificateImported) {
				smartCard.showInfoMessageDialog("Bilgi",
						"Bilinmeyen bir hata oluştu. Lütfen daha sonra yeniden deneyiniz.",
						JOptionPane.INFORMATION_MESSAGE);
				loginButton.setEnabled(true);
				changePinButton.setEnabled(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception, such as a null response or a missing csr key, ends the flow with its
			// message on errorLabel; the buttons are not re-enabled on this path.
			errorLabel.setText(ex.getMessage());
			errorLabel.setForeground(Color.RED);
		}
		return certificateImported;
	}

	private static void showDialog(int errorCode, String error) {
		// A separate always-on-top frame owns the dialog so it is not hidden behind other windows.
		JFrame frame = new JFrame("Uyarı");
		frame.setAlwaysOnTop(true);
		int input = 0;

		// declaring parameters of showOptionDialog() method
		String msg = "<html>Cihazınızın içerisindeki sim kart düzgün şekilde okunamamaktadır. Aşağıdaki adımları gerçekleştiriniz.<br><br>"
				+ "1.Bilgisayarınıza takılı usb cihazını çıkarınız<br>" + "2.Cihazın içerisindeki sim kartı çıkarınız<br>"
				+ "3.Sim kartı usb cihazının üzerindeki simgeye uygun şekilde tekrar takınız ve iyice yerleştiğinden emin olunuz<br>"
				+ "4.Usb cihazını tekrar bilgisayarınıza takıp uygulamayı yeniden çalıştırınız<br>";
		String title = "Kuzey Yazılım Ltd.";
		// With a custom options array the dialog shows just this one button, so YES_NO_OPTION does
		// not shape the buttons; choosing it returns index 0.
		Object[] newOptions = {"Tamam"};

		// Error code 74: the SIM card in the device could not be read
		if (errorCode == EtugramCardException.CARD_CANT_CONNECTED) {
			input = JOptionPane.showOptionDialog(frame, msg, // message to show
					title, // title to be shown
					JOptionPane.YES_NO_OPTION, // type of option
					JOptionPane.PLAIN_MESSAGE, // type of message
					null, // icon to be used
					newOptions, // options
					newOptions[0]); // default option
			// This case always ends the process, whatever the user chose.
			System.exit(0);
		} else {

			input = JOptionPane.showOptionDialog(frame, error, // message to show
					title, // title to be shown
					JOptionPane.YES_NO_OPTION, // type of option
					JOptionPane.PLAIN_MESSAGE, // type of message
					null, // icon to be used
					newOptions, // options
					newOptions[0]); // default option
		}

		// Dialog closed without choosing an option
		if (input == JOptionPane.CLOSED_OPTION) {
			// Closing the dialog gives CLOSED_OPTION (-1) and ends the process; choosing Tamam
			// returns 0 and control goes back to checkControls for another try.
			System.exit(0);
		}
	}


}
