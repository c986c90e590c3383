/*
 * Collects the card PIN and an optional issue code and runs
 * LormeLixMainApplication.executeImportCertificate on a SwingWorker, off the event thread. The
 * code field, progress bar, button and error label are static widgets shared with WelcomeForm, so
 * this form borrows them and replaces the button's listener rather than adding one. The button is
 * disabled while the import runs and enabled again when it ends. On success the form closes and
 * checkControls runs; on failure it stays open for another try.
 */
package com.lormelix.gui.screens;

import com.lormelix.LormeLixMainApplication;
import com.lormelix.cardmanager.SmartCard;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingWorker;
import javax.swing.text.AbstractDocument;

/**
 * Window for a card without a certificate: takes the card's current PIN and the issue code and
 * runs the certificate import of the main application.
 */
public class CardInitializeForm extends JFrame {

    public CardInitializeForm() {
        initComponents();
        // Runs after initComponents' pack, so the window is centred at its final size.
        setLocationRelativeTo(null);
        setResizable(false);
    }

    private void initComponents() {
        pinField = new JPasswordField();
        ((AbstractDocument) pinField.getDocument()).setDocumentFilter(new SmartCard.DigitFilter());

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Kart Aktivasyonu");
        // Four rows of two cells are filled in add order: PIN label and field, code label and
        // field, progress bar and button, then the error label with one empty cell left.
        getContentPane().setLayout(new GridLayout(4, 2, 10, 10));

        JLabel pinLabel = new JLabel("Kart PIN");
        pinLabel.setFont(new Font("Helvetica Neue", Font.BOLD, 13)); // NOI18N
        add(pinLabel);
        add(pinField);
        JLabel codeLabel = new JLabel("Üretim Kodu");
        codeLabel.setFont(new Font("Helvetica Neue", Font.BOLD, 13)); // NOI18N
        add(codeLabel);
        add(LormeLixMainApplication.txCodeField);
        LormeLixMainApplication.progressBar.setStringPainted(true);
        // The bar starts hidden here; WelcomeForm resets the shared bar the same way.
        LormeLixMainApplication.progressBar.setVisible(false);
        add(LormeLixMainApplication.progressBar);
        add(LormeLixMainApplication.codeButton);
        add(LormeLixMainApplication.errorLabel);

        // codeButton is static, so a plain add would keep a listener from an earlier form, and one
        // click would then run both.
        WelcomeForm.replaceListener(LormeLixMainApplication.codeButton, this::codeButtonActionPerformed);
        pack();
    }

    private void codeButtonActionPerformed(ActionEvent evt) {
        // Blocks a second click from starting a parallel import until done() runs.
        LormeLixMainApplication.codeButton.setEnabled(false);
        LormeLixMainApplication.errorLabel.setText("");
        // Both inputs are read on the event thread before the worker starts, because
        // doInBackground must not touch Swing components.
        String pin = new String(pinField.getPassword());
        String issueCode = LormeLixMainApplication.txCodeField.getText().trim();
        // Inside the anonymous worker "this" is the worker, so the frame is captured here.
        JFrame form = this;
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                // An empty issue code is passed as null, so a trimmed "  " counts as no code.
                return LormeLixMainApplication.executeImportCertificate(pin, form,
                        issueCode.isEmpty() ? null : issueCode);
            }

            @Override
            protected void done() {
                LormeLixMainApplication.codeButton.setEnabled(true);
                try {
                    // get() returns the Boolean from doInBackground; an exception thrown there
                    // arrives wrapped and is only printed, and the form stays open.
                    if (get()) {
                        // The card now holds its certificate: the start path opens the welcome form.
                        dispose();
                        LormeLixMainApplication.checkControls();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    private JPasswordField pinField;
}
