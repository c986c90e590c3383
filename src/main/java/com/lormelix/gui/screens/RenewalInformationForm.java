package com.lormelix.gui.screens;

import com.lormelix.LormeLixMainApplication;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Informational window shown after a renewal; its only action returns control to the main
 * application.
 */
public class RenewalInformationForm extends JFrame {

    private String certExpiryDate = null;

    public RenewalInformationForm(String certExpiryDate) {
        // initComponents runs before the expiry date is stored, so nothing built there can read
        // certExpiryDate.
        initComponents();
        setLocationRelativeTo(null);
        // Kept as given, null included; no code in this class reads it.
        this.certExpiryDate = certExpiryDate;
    }

    private void initComponents() {

        jLabel1 = new JLabel();
        btnOk = new JButton();

        // Closing with the frame control exits the application and skips the checkControls call
        // made by the OK button.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Bilgi");

        jLabel1.setFont(new Font("Helvetica Neue", Font.BOLD, 13)); // NOI18N
        jLabel1.setText("Yenileme işleminiz başarıyla tamamlanmıştır.");

        btnOk.setBackground(new Color(55, 146, 55));
        btnOk.setFont(new Font("Helvetica Neue", Font.BOLD, 18)); // NOI18N
        btnOk.setForeground(new Color(255, 255, 255));
        btnOk.setText("Tamam");
        btnOk.setBorder(null);
        btnOk.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(94, 94, 94)
                                                .addComponent(jLabel1))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(182, 182, 182)
                                                .addComponent(btnOk, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(85, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(26, 26, 26)
                                .addComponent(jLabel1)
                                .addGap(31, 31, 31)
                                .addComponent(btnOk, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(37, Short.MAX_VALUE))
        );

        // pack must follow the layout setup so the frame takes the sizes given above, which the
        // constructor then uses to center it.
        pack();
    }

    private void btnOkActionPerformed(ActionEvent evt) {
        // Dispose first so this frame is gone before the main application rechecks its controls.
        this.dispose();
        // Only the OK button leads here, so returning control to the main application depends on
        // the user pressing it.
        LormeLixMainApplication.checkControls();
    }


    private JButton btnOk;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;

}
