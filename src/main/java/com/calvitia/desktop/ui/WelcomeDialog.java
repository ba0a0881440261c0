/*
 * Collects a user name and a passphrase typed twice, and enables OK only while the name is not
 * blank and both passphrases agree. OK derives a key from the passphrase and the manager's salt,
 * sets it on the parent CalviTiaFrame's HomeArchiveManager, runs init, then stores the trimmed
 * user name; any failure is logged and shown in a message box while the dialog stays open. One
 * validation routine, run on every edit of the three fields, drives both the OK button and the
 * mismatch icon. Closing the window and Quit both ask the frame to shut down.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.ui.model.TextFieldChangeListener;
import com.calvitia.desktop.util.PasswordUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First run: creates the account (the home archive) from a user name and an account passphrase.
 */
public class WelcomeDialog extends JDialog {

	private static Logger log = LoggerFactory.getLogger(WelcomeDialog.class);

	private ImageIcon spacer = new ImageIcon(getClass().getResource("/spacer.png"));
	private ImageIcon errorIcon = new ImageIcon(getClass().getResource("/iconError.png"));
	/**
	 * One listener instance is registered on all three documents, so any insertion, removal or
	 * attribute change in any field re-runs validateAccount.
	 */
	private TextFieldChangeListener validationListener = new TextFieldChangeListener() {
		@Override
		protected void doUpdate() {
			validateAccount();
		}
	};

	private JLabel headerLabel;
	private JLabel introLabel;
	private JLabel userNameLabel;
	private JTextField userNameField;
	private JLabel passwordLabel;
	private JPasswordField passwordField;
	private JLabel verifyLabel;
	private JPasswordField verifyField;
	private JLabel verifyErrorLabel;
	private JButton quitButton;
	private JButton okButton;

	public WelcomeDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		getRootPane().setDefaultButton(okButton);
		// Running validation once before any typing disables OK at the start, since the name field
		// is still empty.
		validateAccount();
		pack();
		userNameField.requestFocusInWindow();
		setLocationRelativeTo(parent);
	}

	/**
	 * Returns whether the form may be submitted and sets the OK button to match. If verifyPassword
	 * reports a mismatch while the verify field holds text, the error icon and its hint appear; a
	 * mismatch with an empty verify field keeps the spacer, yet OK stays disabled either way.
	 */
	private boolean validateAccount() {
		boolean match = CalviTiaFrame.verifyPassword(passwordField, verifyField);
		if (!match && verifyField.getPassword().length > 0) {
			verifyErrorLabel.setIcon(errorIcon);
			verifyErrorLabel.setToolTipText("Enter the exact same passphrase for verification");
		} else {
			verifyErrorLabel.setIcon(spacer);
			verifyErrorLabel.setToolTipText(null);
		}
		// Trimming makes a name of only spaces count as empty: "  " trims to length 0 and keeps OK
		// disabled.
		boolean ok = match && userNameField.getText().trim().length() > 0;
		okButton.setEnabled(ok);
		return ok;
	}

	private void initComponents() {
		headerLabel = new JLabel();
		introLabel = new JLabel();
		userNameLabel = new JLabel();
		userNameField = new JTextField();
		passwordLabel = new JLabel();
		passwordField = new JPasswordField();
		verifyLabel = new JLabel();
		verifyField = new JPasswordField();
		verifyErrorLabel = new JLabel();
		quitButton = new JButton();
		okButton = new JButton();

		// The default close action is switched off and replaced by the listener below, so closing
		// the window runs the same shutdown as Quit instead of only hiding the dialog.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		setTitle(bundle.getString("WELCOME_DIALOG_TITLE"));
		setResizable(false);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				// There is no event here; null is passed because quitButtonActionPerformed never
				// reads it.
				quitButtonActionPerformed(null);
			}
		});

		headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() + 3f));
		headerLabel.setText(bundle.getString("WELCOME_DIALOG_TITLE"));

		introLabel.setText(bundle.getString("WELCOME_DIALOG_INTRO"));

		userNameLabel.setText(bundle.getString("WELCOME_NAME_LABEL"));
		userNameField.getDocument().addDocumentListener(validationListener);

		passwordLabel.setText(bundle.getString("WELCOME_PASSWORD_LABEL"));
		passwordField.getDocument().addDocumentListener(validationListener);

		verifyLabel.setText(bundle.getString("VERIFY_PASSWORD_LABEL"));
		verifyField.getDocument().addDocumentListener(validationListener);

		// Starts with the spacer icon; validateAccount switches between it and the error icon from
		// then on.
		verifyErrorLabel.setIcon(spacer);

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
						layout.createParallelGroup(GroupLayout.LEADING).add(headerLabel).add(introLabel).add(
								layout.createSequentialGroup().add(12, 12, 12).add(
										layout.createParallelGroup(GroupLayout.LEADING).add(userNameLabel).add(
												passwordLabel).add(verifyLabel)).addPreferredGap(LayoutStyle.RELATED)
										.add(
												layout.createParallelGroup(GroupLayout.LEADING).add(userNameField,
														GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE).add(
														passwordField, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
														.add(verifyField, GroupLayout.DEFAULT_SIZE, 200,
																Short.MAX_VALUE)).addPreferredGap(LayoutStyle.RELATED)
										.add(verifyErrorLabel)).add(
								GroupLayout.TRAILING,
								layout.createSequentialGroup().add(quitButton).addPreferredGap(LayoutStyle.RELATED)
										.add(okButton))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(headerLabel).addPreferredGap(
						LayoutStyle.RELATED).add(introLabel).add(18, 18, 18).add(
						layout.createParallelGroup(GroupLayout.BASELINE).add(userNameLabel).add(userNameField,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.RELATED).add(
								layout.createParallelGroup(GroupLayout.BASELINE).add(passwordLabel).add(
										passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(
								layout.createParallelGroup(GroupLayout.CENTER).add(verifyLabel).add(verifyField,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE).add(verifyErrorLabel)).add(18, 18, 18).add(
								layout.createParallelGroup(GroupLayout.BASELINE).add(okButton).add(quitButton))
						.addContainerGap()));
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		// Validation is repeated so the handler never acts on a form the rule rejects, whatever
		// triggered it.
		if (!validateAccount()) {
			return;
		}
		HomeArchiveManager hm = ((CalviTiaFrame) getOwner()).getHomeArchiveManager();
		try {
			// The steps run in order and stop at the first exception: key, init, then user name,
			// so the name is stored only after init has returned normally.
			hm.setKey(PasswordUtil.getKey(passwordField.getPassword(), hm.getSalt()));
			hm.init();
			hm.setUserName(userNameField.getText().trim());
			setVisible(false);
			dispose();
		} catch (Exception e) {
			// The exception's message is shown as it is, and the dialog stays open so the user can
			// change the input and press OK again.
			log.error("Error creating the account", e);
			JOptionPane.showMessageDialog(this, "Your account could not be created: " + e.getMessage(),
					"Error Creating Account", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void quitButtonActionPerformed(ActionEvent evt) {
		((CalviTiaFrame) getOwner()).shutdown();
	}
}
