/*
 * Shows the certificate of a card that already holds one and offers renewal and a PIN reset. The
 * constructor lays out the south panel from static widgets shared with other forms and points the
 * shared buttons at this form's handlers. setCertInfo adds the centre panel, packs and centres, so
 * it must run before the form is shown. The login handler asks for the PIN, runs the certificate
 * import on a SwingWorker, reads the card again and opens RenewalInformationForm with the new end
 * date. The PIN handler closes this form and reuses the shared changePinFrame.
 */
package com.lormelix.gui.screens;

import com.lormelix.LormeLixMainApplication;
import com.lormelix.cardmanager.SmartCard;
import com.lormelix.utils.SecurityUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.json.JSONObject;

/**
 * Window for a card with a certificate: shows the certificate information and offers the
 * certificate renewal (login) and the PIN reset by security code.
 */
public class WelcomeForm extends JFrame {

    /**
     * No pack here: the size is only known once setCertInfo has added the centre panel.
     */
    public WelcomeForm() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Kuzey Yazılım Ltd.");
        getContentPane().setLayout(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(LormeLixMainApplication.loginButton);
        buttonPanel.add(LormeLixMainApplication.changePinButton);
        JPanel statusPanel = new JPanel(new FlowLayout());
        LormeLixMainApplication.progressBar.setStringPainted(true);
        LormeLixMainApplication.progressBar.setVisible(false);
        statusPanel.add(LormeLixMainApplication.progressBar);
        statusPanel.add(LormeLixMainApplication.errorLabel);
        // The status panel is nested so the progress bar and error label stay together in the
        // button row.
        buttonPanel.add(statusPanel);
        add(buttonPanel, BorderLayout.SOUTH);
        replaceListener(LormeLixMainApplication.loginButton, this::loginButtonActionPerformed);
        replaceListener(LormeLixMainApplication.changePinButton, this::changePinButtonActionPerformed);
    }

    public void setCertInfo(JSONObject certInfo) {
        // The panel is built from the given JSON on each call.
        add(LormeLixMainApplication.certInfoPanel(certInfo), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
    }

    // The buttons are shared statics, so a listener of an earlier form is removed first.
    static void replaceListener(javax.swing.JButton button, ActionListener listener) {
        // getActionListeners returns an array, so removing listeners inside the loop does not
        // disturb the iteration.
        for (ActionListener old : button.getActionListeners()) {
            button.removeActionListener(old);
        }
        button.addActionListener(listener);
    }

    private void changePinButtonActionPerformed(ActionEvent evt) {
        dispose();
        JFrame changePinFrame = LormeLixMainApplication.changePinFrame;
        // The shared frame may still hold a panel from an earlier opening; without removeAll the
        // new panel would be added beside it.
        changePinFrame.getContentPane().removeAll();
        changePinFrame.add(LormeLixMainApplication.changePinPanel());
        changePinFrame.pack();
        changePinFrame.setLocationRelativeTo(null);
        changePinFrame.setVisible(true);
    }

    private void loginButtonActionPerformed(ActionEvent evt) {
        // The login keeps the token password that the renewal's CSR and import use.
        String pin = SmartCard.showPinDialog("E imza pininizi girin", "PIN", null, null, true);
        // A null PIN ends the handler before any button is disabled or work is started.
        if (pin == null) {
            return;
        }
        // Both shared buttons stay disabled while the worker runs, so no second renewal or reset
        // can start.
        LormeLixMainApplication.loginButton.setEnabled(false);
        LormeLixMainApplication.changePinButton.setEnabled(false);
        JFrame form = this;
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                // A null result tells done() that the import failed, so done() leaves the form as
                // it is.
                if (!LormeLixMainApplication.executeImportCertificate(pin, form, null)) {
                    return null;
                }
                // The card is read again so the form gets the end date of the renewed certificate.
                SecurityUtil.initSecurityModules();
                // optString gives "" rather than null when "end" is missing, so a successful
                // import still opens the next form, with an empty date.
                return new SmartCard().getCertInfo().optString("end");
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure from doInBackground wrapped in an exception, which
                    // is caught below and only printed.
                    String certExpiryDate = get();
                    if (certExpiryDate != null) {
                        dispose();
                        LormeLixMainApplication.loginButton.setEnabled(true);
                        LormeLixMainApplication.changePinButton.setEnabled(true);
                        new RenewalInformationForm(certExpiryDate).setVisible(true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }
}
