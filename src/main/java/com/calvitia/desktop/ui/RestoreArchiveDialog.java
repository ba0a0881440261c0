/*
 * Lets the user pick an archive backup, either from a cloud through CloudRestoreChooserDialog or
 * from a backup folder, and an empty local folder, then joins the backup as a new local archive.
 * The remote choice sets remoteURI and remoteTitle. The local folder is derived from that title
 * under the default archive root until the user browses for one. validateRestore runs after every
 * change: it updates the path and error labels and enables OK only when both sides are set and the
 * local folder is empty. OK stores a new ArchiveConfig, opens it in a tab and starts a sync if the
 * archive is already unlocked.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.ArchiveManager;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.impl.SyncActivity;
import com.calvitia.desktop.config.ArchiveConfig;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins an archive backup, kept in a cloud or in a backup folder, into a new local archive.
 */
public class RestoreArchiveDialog extends JDialog {

	private static Logger log = LoggerFactory.getLogger(RestoreArchiveDialog.class);

	/**
	 * Shown in the error label in place of errorIcon when the local folder is acceptable.
	 */
	private ImageIcon spacer = new ImageIcon(getClass().getResource("/spacer.png"));
	private ImageIcon errorIcon = new ImageIcon(getClass().getResource("/iconError.png"));
	private URI remoteURI;
	private String remoteTitle;
	private File localFile;
	/**
	 * Set once the user picks a local folder; from then on validateRestore stops deriving
	 * localFile from the remote title.
	 */
	private boolean localFileLocked;

	private JLabel headerLabel;
	private JLabel remoteLabel;
	private JLabel remotePathLabel;
	private JButton cloudButton;
	private JButton folderButton;
	private JLabel localLabel;
	private JLabel localErrorLabel;
	private JLabel localPathLabel;
	private JButton localBrowseButton;
	private JCheckBox restoreAllCheckBox;
	private JButton cancelButton;
	private JButton okButton;

	public RestoreArchiveDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// Puts the same handler as the Cancel button under the root pane's Cancel action name, so
		// any key binding that names it closes the dialog.
		this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancelButtonActionPerformed(e);
			}
		});
		getRootPane().setDefaultButton(okButton);
		// Runs before pack so the local path label has its text when sizes are computed. With
		// nothing chosen yet, the label shows ... and OK stays disabled.
		validateRestore();
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Must run after initComponents, since it writes to the labels and the OK button. Returns
	 * whether a restore can start now.
	 */
	private boolean validateRestore() {
		CalviTiaFrame frame = (CalviTiaFrame) getOwner();
		if (!localFileLocked && remoteTitle != null) {
			try {
				// Slashes and backslashes become underscores so the title makes a single folder
				// name, then the title is URL-encoded: Photos/Old Files becomes Photos_Old+Files.
				// If encoding fails, localFile keeps its previous value.
				String path = URLEncoder.encode(remoteTitle.replaceAll("[/\\\\]", "_"), "UTF8");
				localFile = new File(frame.getHomeArchiveManager().getDefaultArchiveRoot(), path);
			} catch (UnsupportedEncodingException e) {
			}
		}
		localPathLabel.setText(localFile == null ? "..." : localFile.toString());
		boolean ok = remoteURI != null && localFile != null;
		// A folder that exists and has any entry blocks OK. A missing folder is accepted because
		// okButtonActionPerformed creates it.
		if (localFile != null && localFile.exists() && localFile.list().length > 0) {
			ok = false;
			localErrorLabel.setIcon(errorIcon);
			localErrorLabel.setToolTipText("Please choose an empty folder for the archive");
		} else {
			localErrorLabel.setIcon(spacer);
			localErrorLabel.setToolTipText(null);
		}
		okButton.setEnabled(ok);
		return ok;
	}

	private void initComponents() {
		headerLabel = new JLabel();
		remoteLabel = new JLabel();
		remotePathLabel = new JLabel();
		cloudButton = new JButton();
		folderButton = new JButton();
		localLabel = new JLabel();
		localErrorLabel = new JLabel();
		localPathLabel = new JLabel();
		localBrowseButton = new JButton();
		restoreAllCheckBox = new JCheckBox();
		cancelButton = new JButton();
		okButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		setTitle(bundle.getString("RESTORE_ARCHIVE_DIALOG_TITLE"));
		setResizable(false);

		// The header font is three points larger than the label's own default font.
		headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() + 3f));
		headerLabel.setText(bundle.getString("RESTORE_ARCHIVE_DIALOG_TITLE"));

		remoteLabel.setText(bundle.getString("RESTORE_ARCHIVE_REMOTE_LABEL"));
		remotePathLabel.setText("...");

		cloudButton.setText(bundle.getString("RESTORE_ARCHIVE_CLOUD_BUTTON"));
		cloudButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cloudButtonActionPerformed(evt);
			}
		});

		folderButton.setText(bundle.getString("RESTORE_ARCHIVE_FOLDER_BUTTON"));
		folderButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				folderButtonActionPerformed(evt);
			}
		});

		localLabel.setText(bundle.getString("RESTORE_ARCHIVE_LOCAL_LABEL"));
		localErrorLabel.setIcon(spacer);

		localBrowseButton.setText(bundle.getString("BROWSE_BUTTON"));
		localBrowseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				localBrowseButtonActionPerformed(evt);
			}
		});

		restoreAllCheckBox.setText(bundle.getString("RESTORE_ARCHIVE_ALL_OPTION"));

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
		// Horizontally, the remote path and its buttons are indented 12 pixels under their label.
		// Both path labels prefer 380 pixels and may grow, and Cancel and OK sit at the trailing
		// edge.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(headerLabel).add(remoteLabel).add(
								layout.createSequentialGroup().add(12, 12, 12).add(
										layout.createParallelGroup(GroupLayout.LEADING).add(remotePathLabel,
												GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE).add(
												layout.createSequentialGroup().add(cloudButton).addPreferredGap(
														LayoutStyle.RELATED).add(folderButton)))).add(localLabel)
								.add(layout.createSequentialGroup().add(localErrorLabel).addPreferredGap(
										LayoutStyle.RELATED).add(
										layout.createParallelGroup(GroupLayout.LEADING).add(localPathLabel,
												GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE).add(
												localBrowseButton))).add(restoreAllCheckBox).add(
										GroupLayout.TRAILING,
										layout.createSequentialGroup().add(cancelButton).addPreferredGap(
												LayoutStyle.RELATED).add(okButton))).addContainerGap()));
		// Vertically, 18-pixel gaps separate the header, the remote part, the local part and the
		// button row. The local path is centred on its error icon.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(headerLabel).add(18, 18, 18).add(remoteLabel)
						.addPreferredGap(LayoutStyle.RELATED).add(remotePathLabel).addPreferredGap(
								LayoutStyle.RELATED).add(
								layout.createParallelGroup(GroupLayout.BASELINE).add(cloudButton).add(folderButton))
						.add(18, 18, 18).add(localLabel).addPreferredGap(LayoutStyle.RELATED).add(
								layout.createParallelGroup(GroupLayout.CENTER).add(localPathLabel).add(
										localErrorLabel)).addPreferredGap(LayoutStyle.RELATED).add(
								localBrowseButton).addPreferredGap(LayoutStyle.UNRELATED).add(restoreAllCheckBox)
						.add(18, 18, 18).add(
								layout.createParallelGroup(GroupLayout.BASELINE).add(okButton).add(cancelButton))
						.addContainerGap()));
	}

	private void cloudButtonActionPerformed(ActionEvent evt) {
		// The chooser is modal, so setVisible blocks until it closes. The remote choice changes
		// only when the chooser ends with OK and a selected archive.
		CloudRestoreChooserDialog chooser = new CloudRestoreChooserDialog((CalviTiaFrame) getOwner(), true);
		chooser.setVisible(true);
		if (chooser.ok() && chooser.getSelectedArchive() != null) {
			CloudRestoreChooserDialog.ChosenCloudArchive chosen = chooser.getSelectedArchive();
			remoteURI = chosen.uri;
			remoteTitle = chosen.title;
			remotePathLabel.setIcon(chosen.icon);
			// The label reads the cloud name, a colon and the archive title; the title alone is
			// what names the local folder.
			remotePathLabel.setText(chosen.cloud + ": " + chosen.title);
		}
		validateRestore();
	}

	private void folderButtonActionPerformed(ActionEvent evt) {
		FileChooserDialog fcd = new FileChooserDialog((CalviTiaFrame) getOwner(), true);
		fcd.setTitle("Choose the backup folder");
		fcd.setHelp("Select the folder that holds the backup of the archive to join");
		fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
		// Only folders that ArchiveManager recognises as archives can be selected.
		fcd.setSelectionFilter(new FileFilter() {
			public boolean accept(File f) {
				return ArchiveManager.isArchive(f);
			}
		});
		fcd.setVisible(true);
		if (fcd.ok()) {
			File dir = fcd.getSelectedFiles()[0];
			remoteURI = dir.toURI();
			// The folder name plays the role of the title, so a backup in /backup/Mail suggests a
			// local folder named Mail.
			remoteTitle = dir.getName();
			remotePathLabel.setIcon(null);
			remotePathLabel.setText(dir.toString());
		}
		validateRestore();
	}

	private void localBrowseButtonActionPerformed(ActionEvent evt) {
		FileChooserDialog fcd = new FileChooserDialog((CalviTiaFrame) getOwner(), true);
		fcd.setTitle("Create a folder to store the archive");
		fcd.setHelp("Create or select an empty folder where the archive will be stored");
		fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
		fcd.setReadOnly(false);
		// Accepts only directories that are empty apart from a .DS_Store file.
		fcd.setSelectionFilter(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					File[] files = f.listFiles(new FileFilter() {
						public boolean accept(File file) {
							return !".DS_Store".equals(file.getName());
						}
					});
					return files.length == 0;
				}
				return false;
			}
		});
		// Starts from the current local choice, or from the default archive root when there is
		// none.
		if (localFile != null) {
			fcd.setSelectedFile(localFile);
		} else {
			fcd.setCurrentDirectory(((CalviTiaFrame) getOwner()).getHomeArchiveManager().getDefaultArchiveRoot());
		}
		fcd.setVisible(true);
		if (fcd.ok()) {
			localFile = fcd.getSelectedFiles()[0];
			// From now on, remote choices no longer overwrite the picked folder.
			localFileLocked = true;
		}
		validateRestore();
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		// Checked again because the local folder may have filled up since the last check.
		if (!validateRestore()) {
			return;
		}
		log.info("Joining archive backup " + remoteURI + " at " + localFile);
		CalviTiaFrame frame = (CalviTiaFrame) getOwner();
		ArchiveConfig config = new ArchiveConfig(frame.getHomeArchiveManager());
		try {
			if (!localFile.exists()) {
				localFile.mkdirs();
			}
			config.setLocalDirectory(localFile.toURI());
			config.setRemoteDirectory(remoteURI);
			// Checking the restore-all option turns lazy restore off.
			config.setLazyRestore(!restoreAllCheckBox.isSelected());
			// Only remotes whose URI scheme is not file, such as cloud archives, get their title
			// as the config label.
			if (!"file".equals(remoteURI.getScheme())) {
				config.setLabel(remoteTitle);
			}
			config.store();
			// addTab may return null; then no init or sync follows, but the dialog still closes.
			ArchivePanel panel = frame.addTab(config, true);
			if (panel != null) {
				// unlocks an unencrypted archive at once; an encrypted one waits for its passphrase
				panel.init();
				if (panel.isAuthenticated()) {
					ActivityService.instance.submit(new SyncActivity(panel, config));
				}
			}
			setVisible(false);
			dispose();
		} catch (Exception e) {
			log.error("Error joining archive backup", e);
			JOptionPane.showMessageDialog(this, "The archive backup could not be joined: " + e.getMessage(),
					"Error Joining Archive", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Closes without creating any folder or config.
	 */
	private void cancelButtonActionPerformed(ActionEvent evt) {
		setVisible(false);
		dispose();
	}
}
