/*
 * Modal wait dialog that shows a message above a progress bar, which a background SwingWorker
 * fills one step every 200 ms before disposing the dialog; close ends the wait early by filling
 * the bar and disposing.
 */
package com.lormelix.gui;

import java.awt.Dialog;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class JPanelWait extends JPanel {
	public JProgressBar jProgressBarActive;
	public JLabel jLabProgresBar;

	private JDialog m_jDialog = null;
	public String certInfo = null;

	public JPanelWait(JFrame frame, int progresBarMaxVAlue, int width,
			int height, String message) {
		setLayout(null);

		jProgressBarActive = new JProgressBar();
		jProgressBarActive.setBounds(10, 50, 325, 37);

		add(jProgressBarActive);

		jLabProgresBar = new JLabel(message);
		jLabProgresBar.setBounds(50, 22, 325, 14);
		add(jLabProgresBar);

		jProgressBarActive.setMaximum(progresBarMaxVAlue);

		m_jDialog = new JDialog(frame, true);
		m_jDialog.setModal(true);
		m_jDialog.setAlwaysOnTop(true);
		m_jDialog.setSize(361, 150);
		m_jDialog.setContentPane(this);
		// Document modality blocks only windows that share the owner frame's document root.
		m_jDialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		m_jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		m_jDialog.setMaximumSize(new Dimension(width, height));

		m_jDialog.setLocationRelativeTo(null); // ortalamak için

		m_jDialog.setTitle("Örnek Yazılım Ltd.");
	}

	/**
	 * Progress bar'ı verilen değer kadar ilerletir
	 */
	public void incBarValue(int value, JProgressBar jProgressBarActive) {
		jProgressBarActive.setValue(jProgressBarActive.getValue() + value);

	}

	private void waitProcess() {
		final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

			@Override
			protected Boolean doInBackground() throws Exception {
				// The wait lasts the bar's maximum times 200 ms, so a maximum of 50 keeps the
				// dialog up for about 10 seconds.
				for (int i = 0; i < jProgressBarActive.getMaximum(); i++) {
					incBarValue(1, jProgressBarActive);
					Thread.sleep(200);
				}
				m_jDialog.dispose();
				return true;

			}
		};

		worker.execute();
	}

	/**
	 * The worker starts first because the modal setVisible call blocks until the worker disposes
	 * the dialog or close is called.
	 */
	public void start() {
		waitProcess();
		m_jDialog.setVisible(true);

	}

	public void close() {
		jProgressBarActive.setValue(jProgressBarActive.getMaximum());
		m_jDialog.dispose();
	}

}
