/*
 * Collects a web address and, once it parses as a URL, submits an import activity for the owner
 * frame's active tab to the shared activity service. A document listener keeps OK enabled only
 * while the trimmed field is non-blank, and clears any earlier error marker on every edit.
 * Pressing OK parses the text. On failure it marks the field with an error icon and tooltip and
 * leaves the dialog open; on success it submits the activity and disposes. The dialog does no
 * importing itself; it only hands the URL and tab to the activity.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.impl.ImportURLActivity;
import com.calvitia.desktop.ui.model.TextFieldChangeListener;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Asks for a web address and imports it into the active archive in the background.
 */
public class ImportURLDialog extends JDialog {

	/**
	 * The error label alternates between these two icons. Both are loaded once per dialog from the
	 * classpath.
	 */
	private ImageIcon spacer = new ImageIcon(getClass().getResource("/spacer.png"));
	private ImageIcon errorIcon = new ImageIcon(getClass().getResource("/iconError.png"));

	private JLabel headerLabel;
	private JLabel urlLabel;
	private JTextField urlField;
	private JLabel urlErrorLabel;
	private JButton cancelButton;
	private JButton okButton;

	public ImportURLDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancelButtonActionPerformed(e);
			}
		});
		getRootPane().setDefaultButton(okButton);
		// OK stays disabled until the field holds non-blank text; the document listener below
		// re-enables it.
		okButton.setEnabled(false);
		pack();
		// Focus is requested after pack, once the components have been laid out.
		urlField.requestFocusInWindow();
		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		headerLabel = new JLabel();
		urlLabel = new JLabel();
		urlField = new JTextField();
		urlErrorLabel = new JLabel();
		cancelButton = new JButton();
		okButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		setTitle(bundle.getString("IMPORT_URL_DIALOG_TITLE"));
		setResizable(false);

		headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() + 3f));
		headerLabel.setText(bundle.getString("IMPORT_URL_DIALOG_TITLE"));

		urlLabel.setText(bundle.getString("IMPORT_URL_LABEL"));

		urlField.getDocument().addDocumentListener(new TextFieldChangeListener() {
			@Override
			protected void doUpdate() {
				// For example, "   " trims to empty, so OK stays disabled. " example.com" enables
				// OK even though it will still fail to parse when OK is pressed.
				okButton.setEnabled(urlField.getText().trim().length() > 0);
				urlErrorLabel.setIcon(spacer);
				urlErrorLabel.setToolTipText(null);
			}
		});

		urlErrorLabel.setIcon(spacer);

		cancelButton.setText(bundle.getString("CANCEL_BUTTON"));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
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
						layout.createParallelGroup(GroupLayout.LEADING).add(headerLabel).add(urlLabel).add(
								layout.createSequentialGroup().add(12, 12, 12).add(urlField,
										GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE).addPreferredGap(
										LayoutStyle.RELATED).add(urlErrorLabel)).add(
								GroupLayout.TRAILING,
								layout.createSequentialGroup().add(cancelButton).addPreferredGap(LayoutStyle.RELATED)
										.add(okButton))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(headerLabel).add(18, 18, 18).add(urlLabel)
						.addPreferredGap(LayoutStyle.RELATED).add(
								layout.createParallelGroup(GroupLayout.CENTER).add(urlField,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE).add(urlErrorLabel)).add(18, 18, 18).add(
								layout.createParallelGroup(GroupLayout.BASELINE).add(okButton).add(cancelButton))
						.addContainerGap()));
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		URL url;
		try {
			url = new URL(urlField.getText().trim());
		} catch (MalformedURLException e) {
			// On failure the dialog stays open showing the error icon and tooltip. The next edit
			// clears both through the document listener.
			urlErrorLabel.setIcon(errorIcon);
			urlErrorLabel.setToolTipText("Enter a full address, such as http://www.example.com/");
			return;
		}
		// The owner must be the CalviTiaFrame. The import targets whichever tab is active at the
		// moment OK is pressed.
		ActivityService.instance.submit(new ImportURLActivity(((CalviTiaFrame) getOwner()).getActiveTab(), url));
		setVisible(false);
		dispose();
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		setVisible(false);
		dispose();
	}
}
