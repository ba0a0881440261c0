/*
 * Modal, undecorated dialog that deletes the frame's active archive, with two checkboxes choosing
 * local and/or remote deletion. OK first asks for a yes/no confirmation. On Yes it takes the
 * ArchiveConfig from the owning CalviTiaFrame's active tab and calls delete on its ArchiveManager
 * with both flags. It then closes that tab, removes the config from the home archive manager, and
 * closes with OK. Cancel, the window-closing event and the "Cancel" action all close with CANCEL.
 * All texts come from the CalviTiaApplication resource bundle.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.ArchiveManager;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.config.ArchiveConfig;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteArchiveDialog extends JDialog {

	private static Logger log = LoggerFactory.getLogger(DeleteArchiveDialog.class);

	private static int CANCEL = -1;
	private static int OK = 1;
	/**
	 * Starts at 0, so ok() is false until doClose records a status.
	 */
	private int returnStatus;
	private JButton cancelButton;
	private JCheckBox deleteLocalCheckBox;
	private JCheckBox deleteRemoteCheckBox;
	private JLabel headerLabel;
	private JButton helpButton;
	private JButton okButton;

	public DeleteArchiveDialog(final java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancelButtonActionPerformed(e);
			}
		});

		// Cancel is the default button, so pressing Enter cancels instead of deleting.
		getRootPane().setDefaultButton(cancelButton);
		cancelButton.requestFocusInWindow();
		// Packs again after initComponents, then centres on the parent using that size.
		pack();
		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		headerLabel = new JLabel();
		okButton = new JButton();
		cancelButton = new JButton();
		deleteLocalCheckBox = new JCheckBox();
		deleteRemoteCheckBox = new JCheckBox();
		helpButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// getBundle throws MissingResourceException if the bundle is absent, and getString does
		// the same for a missing key.
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		setTitle(bundle.getString("DELETE_ARCHIVE_DIALOG"));
		setResizable(false);
		// Must be called before the pack() below, because setUndecorated throws once the dialog is
		// displayable.
		setUndecorated(true);
		// Routes a window-close request through doClose so returnStatus becomes CANCEL.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() + 3f));
		headerLabel.setText(bundle.getString("DELETE_ARCHIVE_DIALOG"));

		okButton.setText(bundle.getString("OK_BUTTON"));
		okButton.setSelected(true);
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		cancelButton.setText(bundle.getString("CANCEL_BUTTON"));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		deleteLocalCheckBox.setText(bundle.getString("DELETE_LOCAL_ARCHIVE_OPTION"));

		deleteRemoteCheckBox.setText(bundle.getString("DELETE_REMOTE_ARCHIVE_OPTION"));

		helpButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconHelp.png")));
		helpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				helpButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The header and help button share the top row, the checkboxes are indented 21 pixels
		// below them, and Cancel/OK sit at the trailing edge.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(
								layout.createSequentialGroup().add(headerLabel).addPreferredGap(LayoutStyle.RELATED,
										160, Short.MAX_VALUE).add(helpButton)).add(
								GroupLayout.TRAILING,
								layout.createSequentialGroup().add(cancelButton).addPreferredGap(LayoutStyle.RELATED)
										.add(okButton)).add(
								layout.createSequentialGroup().add(21, 21, 21).add(
										layout.createParallelGroup(GroupLayout.LEADING).add(deleteRemoteCheckBox).add(
												deleteLocalCheckBox)))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(
								layout.createSequentialGroup().add(headerLabel).add(18, 18, 18).add(deleteLocalCheckBox).addPreferredGap(LayoutStyle.UNRELATED).add(deleteRemoteCheckBox)).add(helpButton)).addPreferredGap(
						LayoutStyle.RELATED, 29, Short.MAX_VALUE).add(
						layout.createParallelGroup(GroupLayout.BASELINE).add(okButton).add(cancelButton)).addContainerGap()));
		pack();

	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		doClose(CANCEL);
	}

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// prompt for confirmation of delete
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		// 0 is JOptionPane.YES_OPTION. Choosing No or closing the prompt leaves this dialog open
		// with nothing changed.
		if (0 == JOptionPane.showConfirmDialog(this, bundle.getString("DELETE_ARCHIVE_CONFIRM_MESSAGE"), bundle.getString("DELETE_ARCHIVE_CONFIRM_TITLE"), JOptionPane.YES_NO_OPTION)) {
			try {
				// The owner must be a CalviTiaFrame with an active tab; the archive to delete is
				// whatever tab is active at this moment.
				CalviTiaFrame bcf = (CalviTiaFrame) this.getOwner();
				ArchiveConfig ac = bcf.getActiveTab().getArchiveConfig();
				ArchiveManager am = ac.getArchiveManager();
				// Both flags may be false, in which case the call still runs with neither option
				// selected.
				am.delete(deleteLocalCheckBox.isSelected(), deleteRemoteCheckBox.isSelected());
				// close active tab and remove archive config from manager
				bcf.closeActiveTab();
				bcf.getHomeArchiveManager().remove(ac);
			} catch (Exception e) {
				// Failures go only to the log; the user sees no message.
				log.error(e.getMessage(), e);
			}
			// Runs whether or not the deletion threw, so ok() is true after any confirmed attempt.
			doClose(OK);
		}
	}

	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		doClose(CANCEL);
	}

	private void helpButtonActionPerformed(java.awt.event.ActionEvent evt) {
		HelpDialog.showHelp(this, "HELP_DELETE_ARCHIVE");
	}

	/**
	 * The single exit point: records the status, then hides and disposes.
	 */
	private void doClose(int status) {
		this.returnStatus = status;
		setVisible(false);
		dispose();
	}

	/**
	 * @return true if the dialog was closed with OK
	 */
	public boolean ok() {
		return returnStatus == OK;
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				// The standalone entry point opens an ImportURLDialog, and the JVM exits when it
				// closes.
				ImportURLDialog dialog = new ImportURLDialog(new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

}
