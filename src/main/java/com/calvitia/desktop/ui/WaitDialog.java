/*
 * Builds an undecorated, non-resizable box with a message label above an indeterminate progress
 * bar; subclasses supply only the title and the message. The dialog gives the user no way to close
 * it, so whoever shows it must hide or dispose it when the work ends.
 */
package com.calvitia.desktop.ui;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A modal "please wait" box shown while a background task runs; the task hides it when done.
 */
public class WaitDialog extends JDialog {

	private JLabel messageLabel;
	private JProgressBar progressBar;

	protected WaitDialog(java.awt.Frame parent, boolean modal, String title, String message) {
		super(parent, modal);
		initComponents(title, message);
		// Packing before centering lets setLocationRelativeTo work with the final size.
		pack();
		setLocationRelativeTo(parent);
	}

	private void initComponents(String title, String message) {
		messageLabel = new JLabel();
		progressBar = new JProgressBar();

		// Close requests from the window system are ignored, and with the decorations removed the
		// etched border below is the only outline the window gets.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setTitle(title);
		setResizable(false);
		setUndecorated(true);
		getRootPane().setBorder(BorderFactory.createEtchedBorder());

		messageLabel.setText(message);
		progressBar.setIndeterminate(true);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(messageLabel).add(progressBar,
								GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(messageLabel).addPreferredGap(
						LayoutStyle.UNRELATED).add(progressBar).addContainerGap()));
	}
}
