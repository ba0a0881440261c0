/*
 * Presents the licence text from the classpath with accept and decline choices, and records which
 * choice ended the dialog. Every exit goes through doClose, which stores the choice, hides and
 * disposes: accept, decline, the root pane's Cancel action and the window's close button. A caller
 * shows the dialog, modally if it must wait for the answer, and then reads ok(). The result stays
 * false unless accept was pressed.
 */
package com.calvitia.desktop.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the licence agreement on first run; ok() tells whether it was accepted.
 */
public class EULADialog extends JDialog {

	private static Logger log = LoggerFactory.getLogger(EULADialog.class);

	/**
	 * This starts false, so any exit other than the accept button reads as declined.
	 */
	private boolean accepted = false;
	private JLabel headerLabel;
	private JScrollPane licenseScrollPane;
	private JTextArea licenseTextArea;
	private JButton declineButton;
	private JButton acceptButton;

	public EULADialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doClose(false);
			}
		});
		pack();
		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		headerLabel = new JLabel();
		licenseScrollPane = new JScrollPane();
		licenseTextArea = new JTextArea();
		declineButton = new JButton();
		acceptButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		setTitle(bundle.getString("EULA_DIALOG_TITLE"));
		// Routes the title-bar close through doClose(false), so closing the window records the
		// same result as pressing decline.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				doClose(false);
			}
		});

		headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() + 3f));
		headerLabel.setText(bundle.getString("EULA_DIALOG_HEADER"));

		licenseTextArea.setEditable(false);
		licenseTextArea.setLineWrap(true);
		licenseTextArea.setWrapStyleWord(true);
		// setText leaves the caret after the inserted text. Moving it back to 0 makes the licence
		// open scrolled to its start.
		licenseTextArea.setText(readLicense());
		licenseTextArea.setCaretPosition(0);
		licenseScrollPane.setViewportView(licenseTextArea);

		declineButton.setText(bundle.getString("EULA_DECLINE_BUTTON"));
		declineButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				doClose(false);
			}
		});

		acceptButton.setText(bundle.getString("EULA_ACCEPT_BUTTON"));
		acceptButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				doClose(true);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(headerLabel).add(licenseScrollPane,
								GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE).add(
								GroupLayout.TRAILING,
								layout.createSequentialGroup().add(declineButton).addPreferredGap(LayoutStyle.RELATED)
										.add(acceptButton))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(headerLabel).addPreferredGap(
						LayoutStyle.RELATED).add(licenseScrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED).add(
								layout.createParallelGroup(GroupLayout.BASELINE).add(acceptButton).add(declineButton))
						.addContainerGap()));
	}

	/**
	 * Reads all of /eula.txt at once and decodes it as UTF-8. A read failure is logged and yields
	 * an empty text, so the dialog still opens. The finally block closes the stream and ignores
	 * any error from close.
	 */
	private String readLicense() {
		InputStream in = getClass().getResourceAsStream("/eula.txt");
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.error("Error reading the licence text", e);
			return "";
		} finally {
			try {
				in.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * The result is stored before hiding. A caller blocked in a modal setVisible(true) therefore
	 * already sees it when that call returns.
	 */
	private void doClose(boolean accept) {
		accepted = accept;
		setVisible(false);
		dispose();
	}

	/**
	 * @return true if the licence was accepted
	 */
	public boolean ok() {
		return accepted;
	}
}
