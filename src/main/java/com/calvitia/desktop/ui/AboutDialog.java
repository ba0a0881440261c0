/*
 * Builds a fixed-size dialog showing the application icon, name and version, with one button to
 * close it. The constructor lays out the components first. It then binds the root pane's "Cancel"
 * action and the default button to the same close handler, so Enter and that action both dismiss
 * the dialog. Packing and centring on the parent come last, once the labels have their final text
 * and therefore their final sizes.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.CalviTiaFrame;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class AboutDialog extends JDialog {

	private JLabel iconLabel;
	private JLabel nameLabel;
	private JLabel versionLabel;
	private JButton okButton;

	public AboutDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				okButtonActionPerformed(e);
			}
		});
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		iconLabel = new JLabel();
		nameLabel = new JLabel();
		versionLabel = new JLabel();
		okButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		setTitle(bundle.getString("ABOUT_DIALOG_TITLE"));
		setResizable(false);

		iconLabel.setIcon(new ImageIcon(getClass().getResource("/app-icon-64.png")));

		// The name is drawn five points larger than the default label font, and deriveFont keeps
		// the font family and style.
		nameLabel.setFont(nameLabel.getFont().deriveFont(nameLabel.getFont().getSize() + 5f));
		nameLabel.setText(bundle.getString("APPLICATION_NAME"));

		String version = CalviTiaFrame.getVersion();
		// A null or empty version falls back to the bundle's unknown-version text. Otherwise the
		// version is the single argument that String.format substitutes into the ABOUT_VERSION
		// pattern.
		if (version == null || version.length() == 0) {
			versionLabel.setText(bundle.getString("ABOUT_VERSION_UNKNOWN"));
		} else {
			versionLabel.setText(String.format(bundle.getString("ABOUT_VERSION"), version));
		}

		okButton.setText(bundle.getString("OK_BUTTON"));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(iconLabel).add(18, 18, 18).add(
						layout.createParallelGroup(GroupLayout.LEADING).add(nameLabel).add(versionLabel).add(
								GroupLayout.TRAILING, okButton)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(iconLabel).add(
								layout.createSequentialGroup().add(nameLabel).addPreferredGap(LayoutStyle.RELATED)
										.add(versionLabel))).addPreferredGap(LayoutStyle.UNRELATED).add(okButton)
						.addContainerGap()));
	}

	/**
	 * Hides and disposes the dialog. With DISPOSE_ON_CLOSE, the title-bar close also releases the
	 * window, so the button, the Cancel action and the close box all end the same way.
	 */
	private void okButtonActionPerformed(ActionEvent evt) {
		setVisible(false);
		dispose();
	}
}
