/*
 * Prompts for the password of an encrypted PDF and tries it on the PDF's document. A wrong
 * password leaves the panel showing a red error with the text selected. A right one can be saved
 * to the home archive under the item's hash, where HomeArchivePDFPasswordProvider can later read
 * it, and the PDF is then given the password and has its current page set again.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.util.HomeArchivePDFPasswordProvider;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** asks for the password of an encrypted PDF
 */
public class PDFPassword extends JPanel {
	private static final Logger log = LoggerFactory.getLogger(PDFPassword.class);
	private PDF pdf;

	public PDFPassword(PDF pdf) {
		this.pdf = pdf;
		initComponents();
	}

	private void initComponents() {
		messageLabel = new JLabel();
		passwordField = new JPasswordField();
		rememberCheckBox = new JCheckBox();
		openButton = new JButton();
		errorLabel = new JLabel();

		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		messageLabel.setText("This PDF is protected. Enter its password:");

		passwordField.setColumns(20);
		// One listener serves both Enter in the password field and the Open button, so both submit
		// the same way.
		ActionListener submit = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				openButtonActionPerformed(evt);
			}
		};
		passwordField.addActionListener(submit);

		rememberCheckBox.setText("Remember password");

		openButton.setText("Open");
		openButton.addActionListener(submit);

		// The label starts with no text, so the error appears only after a failed attempt.
		errorLabel.setForeground(Color.red);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(messageLabel)
			.add(layout.createSequentialGroup()
				.add(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(openButton))
			.add(rememberCheckBox)
			.add(errorLabel)
		);
		layout.setVerticalGroup(
			layout.createSequentialGroup()
			.add(messageLabel)
			.addPreferredGap(LayoutStyle.RELATED)
			.add(layout.createParallelGroup(GroupLayout.BASELINE)
				.add(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(openButton))
			.add(rememberCheckBox)
			.add(errorLabel)
		);
	}

	private void openButtonActionPerformed(ActionEvent evt) {
		String pw = new String(passwordField.getPassword());
		try {
			// Any exception from decrypt counts as a wrong password; the handler returns before
			// saving anything or touching the PDF.
			pdf.getDocument().decrypt(pw);
		} catch (Exception e) {
			errorLabel.setText("Wrong password");
			passwordField.selectAll();
			return;
		}
		if (rememberCheckBox.isSelected()) {
			try {
				CalviTiaFrame.instance.getHomeArchiveManager().setMetadataValue(pdf.data.getHash(),
						HomeArchivePDFPasswordProvider.PDF_PASSWORD_PROPERTY, pw);
			} catch (Exception e) {
				log.error("Error storing PDF password", e);
			}
		}
		pdf.pdfDecrypted(pw);
		// Passing the current page back to setPage runs it through setPage again now that the
		// document is decrypted.
		pdf.setPage(pdf.getPage());
	}

	private JLabel messageLabel;
	private JPasswordField passwordField;
	private JCheckBox rememberCheckBox;
	private JButton openButton;
	private JLabel errorLabel;
}
