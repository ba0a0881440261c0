/*
 * Asks for the account passphrase, turns it and the stored salt into a key, and hands that key to
 * the HomeArchiveManager of the parent CalviTiaFrame, which is then initialized. Success hides and
 * disposes the dialog; failure keeps it open, shows an error icon whose tooltip tells a wrong
 * passphrase apart from another failure, and selects the typed text for another try. Quit asks the
 * frame to shut down. The owner must be a CalviTiaFrame, since both handlers cast to it.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.util.PasswordUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlocks the account (the home archive) with the account passphrase at start-up.
 */
public class WelcomeBackDialog extends JDialog {

	private static Logger log = LoggerFactory.getLogger(WelcomeBackDialog.class);

	private ImageIcon spacer = new ImageIcon(getClass().getResource("/spacer.png"));
	private ImageIcon errorIcon = new ImageIcon(getClass().getResource("/iconError.png"));

	private JLabel headerLabel;
	private JLabel passwordLabel;
	private JPasswordField passwordField;
	private JLabel errorLabel;
	private JButton quitButton;
	private JButton okButton;

	public WelcomeBackDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// Making OK the default button lets Enter in the passphrase field submit the dialog.
		getRootPane().setDefaultButton(okButton);
		pack();
		passwordField.requestFocusInWindow();
		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		headerLabel = new JLabel();
		passwordLabel = new JLabel();
		passwordField = new JPasswordField();
		errorLabel = new JLabel();
		quitButton = new JButton();
		okButton = new JButton();

		// Closing the window only disposes the dialog; unlike Quit it does not call shutdown.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		setTitle(bundle.getString("WELCOME_BACK_DIALOG_TITLE"));
		setResizable(false);

		headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() + 3f));
		headerLabel.setText(bundle.getString("WELCOME_BACK_DIALOG_TITLE"));

		passwordLabel.setText(bundle.getString("WELCOME_BACK_PASSWORD_LABEL"));

		// Until an attempt fails, the error slot holds the spacer icon; a failure swaps in the
		// error icon.
		errorLabel.setIcon(spacer);

		quitButton.setText(bundle.getString("QUIT_BUTTON"));
		quitButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				quitButtonActionPerformed(evt);
			}
		});

		okButton.setText(bundle.getString("OK_BUTTON"));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(headerLabel).add(passwordLabel).add(
								layout.createSequentialGroup().add(12, 12, 12).add(passwordField,
										GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE).addPreferredGap(
										LayoutStyle.RELATED).add(errorLabel)).add(
								GroupLayout.TRAILING,
								layout.createSequentialGroup().add(quitButton).addPreferredGap(LayoutStyle.RELATED)
										.add(okButton))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(headerLabel).add(18, 18, 18).add(
						passwordLabel).addPreferredGap(LayoutStyle.RELATED).add(
						layout.createParallelGroup(GroupLayout.CENTER).add(passwordField, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(errorLabel)).add(18, 18,
						18).add(layout.createParallelGroup(GroupLayout.BASELINE).add(okButton).add(quitButton))
						.addContainerGap()));
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		HomeArchiveManager hm = ((CalviTiaFrame) getOwner()).getHomeArchiveManager();
		try {
			// The same passphrase and salt always give the same key; any exception from deriving,
			// setting or initializing lands in the catch below and leaves the dialog open.
			hm.setKey(PasswordUtil.getKey(passwordField.getPassword(), hm.getSalt()));
			hm.init();
			setVisible(false);
			dispose();
		} catch (Exception e) {
			errorLabel.setIcon(errorIcon);
			// If the manager reports itself authenticated after the failure, the error is logged
			// and its message goes into the tooltip; otherwise the failure is treated as a wrong
			// passphrase and nothing is logged.
			if (hm.isAuthenticated()) {
				log.error("Error opening the account", e);
				errorLabel.setToolTipText("Your account could not be opened: " + e.getMessage());
			} else {
				errorLabel.setToolTipText("The passphrase is not correct, please try again");
			}
			// Selecting the whole text lets the next typed passphrase replace the failed one.
			passwordField.selectAll();
			passwordField.requestFocusInWindow();
		}
	}

	private void quitButtonActionPerformed(ActionEvent evt) {
		((CalviTiaFrame) getOwner()).shutdown();
	}
}
