/*
 * Modal progress dialog that downloads an installer on a background SwingWorker, runs it and then
 * records completion in EtugramContext. start launches the worker and then shows the dialog, whose
 * modal setVisible call blocks the caller. The worker hides the dialog just before launching the
 * installer, which releases that block, and disposes it once the installer process exits.
 */
package com.lormelix.gui;

import com.lormelix.context.EtugramContext;
import com.lormelix.enums.LogType;
import com.lormelix.utils.BaseUtil;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class JPanelInstall extends JPanel {
	public JProgressBar jProgressBarActive;
	public JLabel jLabProgresBar;

	private JDialog m_jDialog = null;

	/**
	 * width and height only set the dialog's maximum size, while its actual size is fixed at 361
	 * by 150; each download read adds one step, so a maximum near the file size in KiB lets the
	 * bar fill as data arrives.
	 */
	public JPanelInstall(JFrame frame, int progresBarMaxVAlue, int width,
			int height) {
		setLayout(null);

		jProgressBarActive = new JProgressBar();
		jProgressBarActive.setBounds(10, 50, 325, 37);
		add(jProgressBarActive);

		jLabProgresBar = new JLabel(
				"E imza sürücüsü indiriliyor. Lütfen bekleyiniz...");
		jLabProgresBar.setBounds(50, 22, 250, 14);
		add(jLabProgresBar);

		jProgressBarActive.setMaximum(progresBarMaxVAlue);
		m_jDialog = new JDialog(frame, true);
		m_jDialog.setModal(true);
		m_jDialog.setAlwaysOnTop(true);
		m_jDialog.setSize(361, 150);
		m_jDialog.setContentPane(this);
		// Application modality blocks input to every other window of the application while the
		// dialog is open.
		m_jDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		m_jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		m_jDialog.setMaximumSize(new Dimension(width, height));
		m_jDialog.setLocationRelativeTo(null); // ortalamak için

		m_jDialog.setTitle("Örnek Yazılım Ltd.");
		m_jDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				int confirmed = JOptionPane.showConfirmDialog(m_jDialog,
						"Bilgisayarınıza Kurulumlarınız Eksik. Bu şekilde İşlemlerinize Devam Edemezsiniz",
						"Kullanıcı Çıkış Onaylama",
						JOptionPane.YES_NO_OPTION);
				// Only a yes answer disposes the dialog, and this path does not mark completion in
				// the context.
				if (confirmed == JOptionPane.YES_OPTION) {
					exit(m_jDialog);
				}
			}

			private void exit(JDialog m_jDialog) {
				BaseUtil.printLog(LogType.INFO,
						"Confirm Certificate window  closed by User");
				m_jDialog.dispose();
			}
		});
	}

	/**
	 * Progress bar'ı verilen değer kadar ilerletir
	 */
	public void incBarValue(int value, JProgressBar jProgressBarActive) {
		// Adds value to the bar's current position; the bar's model clamps the result to its
		// range.
		jProgressBarActive.setValue(jProgressBarActive.getValue() + value);

	}

	private void downloadAndExecute(String downloadURL, String downloadFilePath) {
		final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

			@Override
			protected Boolean doInBackground() throws Exception {
				try {
					/**********************************************************
					 * 
					 * Burada indirile dosyayı çalıştıracak
					 * 
					 **********************************************************/
					// 1. indirilecek dosyyanın format, yol tanımlaması yapıllır

					File downloadFile = new File(downloadFilePath);
					// 9 MB'tan küçük (eksik inmiş) dosyaların silinmesi icin
					if (downloadFile.exists()) {
						// Integer division by 1048576 gives whole megabytes: a 9.5 MB file yields
						// 9 and is kept, while an 8.9 MB file yields 8 and is deleted and
						// downloaded again.
						long mbSize = downloadFile.length() / 1048576;
						if (mbSize < 9L) {
							downloadFile.delete();							
							BaseUtil.printLog(LogType.INFO,
									downloadFile.getPath() + " deleted.");
						}
					}
					
					if (!downloadFile.exists()) {
						jProgressBarActive.setStringPainted(true);
						jProgressBarActive.setVisible(true);
						jLabProgresBar.setVisible(true);

						BufferedInputStream in = null;
						FileOutputStream fout = null;
						try {
							// Makes up to 15 attempts to open the URL, one second apart, and
							// breaks on the first successful open.
							for (int i = 0; i < 15; i++) {
								try {
									in = new BufferedInputStream(new URL(
											downloadURL).openStream());
								} catch (IOException ex) {
									BaseUtil.printLog(
											LogType.ERROR,
											" data can not be read from  "
													+ downloadURL
													+ " caused by :"
													+ ex.getMessage());

									Thread.sleep(1 * 1000);
									continue;
								}
								break;
							}

							fout = new FileOutputStream(downloadFilePath);

							final byte data[] = new byte[1024];
							int count;

							// Each read of up to 1024 bytes advances the bar by one; reads can
							// return fewer bytes, so the step count may exceed the file size in
							// KiB.
							while ((count = in.read(data, 0, 1024)) != -1) {

								incBarValue(1, jProgressBarActive);
								fout.write(data, 0, count);

							}
						} finally {
							if (in != null) {
								in.close();
							}
							if (fout != null) {
								fout.close();
							}
						}
						jProgressBarActive.setValue(jProgressBarActive
								.getMaximum());
					}
					// 2. indirilen dosyaların çalışılmsını sağlar
					String[] komut = {"cmd.exe", "/C", downloadFilePath};
					
					// The default runs the file through cmd.exe; a URL containing AKIS, matched
					// case-sensitively, is installed with msiexec instead.
					if(downloadURL.contains("AKIS")){
						 komut = new String[]{"msiexec", "/i", downloadFilePath};
					}
					
					// Hiding the modal dialog ends the blocking setVisible call in start, so start
					// returns before the installer finishes.
					m_jDialog.setVisible(false);

					int exitVal = 2;

					Process p = Runtime.getRuntime().exec(komut);
					// Blocks this worker thread until the installer exits; the flag below is set
					// whatever exit code the installer returns.
					exitVal = p.waitFor();

					EtugramContext.isInstProccessCompleted =true;
					m_jDialog.dispose();
						

					return true;
				} catch (Exception ex) {
					BaseUtil.printLog(
							LogType.ERROR,
							"SampleID can't be downloaded caused by : "
									+ ex.getMessage());

					BaseUtil.showMessage(
							TrayIcon.MessageType.ERROR,
							"Kurulum Dosyası İndirilmesi Sırasında bir problem oluştu!",
							m_jDialog);

					return false;
				}

			}
		};

		worker.execute();

	}

	/**
	 * The worker must start before setVisible, because showing the modal dialog blocks this call
	 * until the dialog is hidden or disposed.
	 */
	public void start(String downloadURL, String downloadFilePath) {
		downloadAndExecute(downloadURL, downloadFilePath);
		
		m_jDialog.setVisible(true);

	}

}
