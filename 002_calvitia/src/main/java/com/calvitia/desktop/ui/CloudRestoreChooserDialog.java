/*
 * A modal Swing dialog where the user names or picks a cloud, loads the archives stored in it and
 * chooses one. The constructor builds the components and then submits a UITask. That task's prep
 * fetches the user's clouds when online authorization succeeds, and its run fills the combo box.
 * Choosing a cloud or pressing Show Archives submits a second task that resolves the cloud, lists
 * its archive hashes and swaps in a list of descriptors. Selecting an entry enables OK. Closing
 * records the status and, on OK, copies the selected entry into a shared ChosenCloudArchive that
 * callers read through ok() and getSelectedArchive().
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.ArchiveDescription;
import com.calvitia.archive.s3.Cloud;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.ui.model.CloudListCellRenderer;
import com.calvitia.hash.Hash;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudRestoreChooserDialog extends javax.swing.JDialog {

	private static Logger log = LoggerFactory
			.getLogger(CloudRestoreChooserDialog.class);
	/**
	 * returnStatus starts at 0, which is neither CANCEL nor OK, so ok() stays false until the OK
	 * path runs doClose.
	 */
	private static int CANCEL = -1;
	private static int OK = 1;
	/**
	 * Transparent placeholder icon that keeps the error label's width when no error is shown, so
	 * the layout does not shift when the error icon appears.
	 */
	private ImageIcon spacer = new ImageIcon(getClass().getResource(
			"/spacer.png"));
	private ImageIcon errorIcon = new ImageIcon(getClass().getResource(
			"/iconError.png"));

	/**
	 * Replaces the placeholder model set in initComponents and is filled by the cloud-loading
	 * task.
	 */
	DefaultComboBoxModel comboModel;

	private int returnStatus; // to test return status after showing the dialog
	// box
	private ChosenCloudArchive chosenCloudArchive = new ChosenCloudArchive();
	HomeArchiveManager homeArchiveManager;

	public CloudRestoreChooserDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		selectCloudComboBox.setRenderer(new CloudListCellRenderer());

		// Register a "Cancel" action that closes the dialog
		this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {

			// Sends the Cancel action through the same close path as the Cancel button, so it ends
			// with status CANCEL.
			public void actionPerformed(ActionEvent e) {
				cancelButtonActionPerformed(e);
			}
		});

		// Stays disabled until archiveListValueChanged sees a selected archive.
		okButton.setEnabled(false);
		cloudErrorLabel.setIcon(spacer);
		cloudErrorLabel.setToolTipText(null);
		comboModel = new DefaultComboBoxModel();
		// The parent must be a CalviTiaFrame, otherwise this cast throws ClassCastException.
		homeArchiveManager = ((CalviTiaFrame) parent).getHomeArchiveManager();
		selectCloudComboBox.setModel(comboModel);

		UIService.submit(new UITask() {

			List<Cloud> clouds;

			@Override
			public void run() {
				// clouds stays null when authorization fails or listing throws; the combo box then
				// stays empty and only the loading text is cleared.
				if (clouds != null) {
					for (Cloud cloud : clouds) {
						comboModel.addElement(cloud);
					}
				}
				cloudLoadingLabel.setText(null);
			}

			@Override
			public void prep() {
				try {
					boolean auth = false;
					try {
						// On failure auth stays false, so no clouds are listed and the error icon
						// and tooltip tell the user why.
						auth = homeArchiveManager.isOnlineAuthorized();
					} catch (Exception e) {
						cloudErrorLabel.setIcon(errorIcon);
						cloudErrorLabel
								.setToolTipText("Cannot connect to CalviTia online "
										+ e.getMessage());
					}
					if (auth) {
						clouds = homeArchiveManager.getCloudManager()
								.listMyClouds();
					}
				} catch (Exception e) {
					if (log.isDebugEnabled()) {
						log.debug("Error listing clouds", e);
					}
				}
			}
		});

		selectCloudComboBox.requestFocusInWindow();

		setLocationRelativeTo(parent);
	}

	/**
	 * Builds every component and wires each listener to its handler method; the constructor relies
	 * on these fields existing before it sets the models and renderer.
	 */
	private void initComponents() {
		headerLabel = new JLabel();
		cancelButton = new JButton();
		okButton = new JButton();
		jLabel9 = new JLabel();
		cloudErrorLabel = new JLabel();
		selectCloudComboBox = new JComboBox();
		jScrollPane1 = new JScrollPane();
		archiveList = new JList();
		showArchivesButton = new JButton();
		cloudLoadingLabel = new JLabel();
		helpButton = new JButton();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		headerLabel.setFont(headerLabel.getFont().deriveFont(
				headerLabel.getFont().getSize() + 3f));
		headerLabel.setText("Join Archive from a Cloud");

		ResourceBundle bundle = ResourceBundle
				.getBundle("CalviTiaApplication");
		cancelButton.setText(bundle.getString("CANCEL_BUTTON"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		okButton.setText(bundle.getString("OK_BUTTON"));
		okButton.setSelected(true);
		okButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		jLabel9.setText("Enter a Cloud Name or select from your clouds");

		cloudErrorLabel.setIcon(new ImageIcon(getClass().getResource(
				"/iconError.png")));

		// Editable so the user can type a cloud name; typed text reaches
		// showArchivesButtonActionPerformed as a String rather than a Cloud.
		selectCloudComboBox.setEditable(true);
		// Placeholder items only; the constructor replaces this model with comboModel.
		selectCloudComboBox.setModel(new DefaultComboBoxModel(new String[] {
				"Item 1", "Item 2", "Item 3", "Item 4" }));
		// Fires when an item is chosen or an edit is confirmed, and each firing starts a fresh
		// archive listing.
		selectCloudComboBox.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
				selectCloudComboBoxActionPerformed(evt);
			}
		});

		archiveList.addListSelectionListener(new ListSelectionListener() {
			@Override
            public void valueChanged(ListSelectionEvent evt) {
				archiveListValueChanged(evt);
			}
		});

		jScrollPane1.setViewportView(archiveList);

		showArchivesButton.setText("Show Archives");
		showArchivesButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
				showArchivesButtonActionPerformed(evt);
			}
		});

		cloudLoadingLabel.setText("Loading . . .");

		helpButton.setIcon(new ImageIcon(getClass().getResource(
				"/iconHelp.png")));
		helpButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
				helpButtonActionPerformed(evt);
			}
		});

		// Uses the org.jdesktop GroupLayout; the fixed gaps and sizes here set the dialog's
		// preferred size before pack().
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				GroupLayout.TRAILING,
				layout.createSequentialGroup().add(
						layout.createParallelGroup(
								GroupLayout.TRAILING).add(
								GroupLayout.LEADING,
								layout.createSequentialGroup().addContainerGap()
										.add(layout.createParallelGroup(
												GroupLayout.LEADING)
										.add(headerLabel)
										.add(layout.createSequentialGroup()
								        .add(12, 12, 12)
								        .add(jLabel9))).addPreferredGap(LayoutStyle.RELATED, 20, Short.MAX_VALUE)
										.add(helpButton)).add(layout.createSequentialGroup().add(cancelButton).addPreferredGap(LayoutStyle.RELATED).add(okButton)).add(GroupLayout.LEADING, layout.createSequentialGroup().add(24, 24, 24).add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 359, Short.MAX_VALUE)).add(GroupLayout.LEADING, layout.createSequentialGroup().addContainerGap().add(cloudErrorLabel).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(
                        GroupLayout.LEADING).add(layout.createSequentialGroup().add(showArchivesButton).addPreferredGap(LayoutStyle.RELATED, 153, Short.MAX_VALUE).add(cloudLoadingLabel)).add(selectCloudComboBox, 0, 331, Short.MAX_VALUE)))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap()
						.add(layout.createParallelGroup(
								GroupLayout.LEADING).add(
								layout.createSequentialGroup().add(headerLabel)
										.addPreferredGap(LayoutStyle.UNRELATED)
										.add(jLabel9))
						.add(helpButton))
						.addPreferredGap(LayoutStyle.UNRELATED)
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(selectCloudComboBox,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.add(cloudErrorLabel))
						.addPreferredGap(LayoutStyle.UNRELATED)
						.add(layout.createParallelGroup(GroupLayout.BASELINE)
								.add(showArchivesButton)
                        .add(cloudLoadingLabel)).add(8, 8, 8).add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(layout.createParallelGroup(GroupLayout.BASELINE).add(okButton).add(cancelButton)).addContainerGap()));
		pack();
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		doClose(CANCEL);
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		doClose(OK);
	}

	/**
	 * Reloads the archive list for whatever the combo box holds, whether a Cloud from the list or
	 * a typed name.
	 */
	private void showArchivesButtonActionPerformed(ActionEvent evt) {
		cloudLoadingLabel.setText("Loading . . .");
		UIService.submit(new UITask() {

			String error;
			// A new model is made for each run and set on the list as a whole, so an early error
			// return still replaces the old entries with an empty list.
			DefaultListModel model = new DefaultListModel();

			@Override
			public void run() {
				cloudLoadingLabel.setText(null);
				if (error != null) {
					cloudErrorLabel.setIcon(errorIcon);
					cloudErrorLabel.setToolTipText(error);
				} else {
					cloudErrorLabel.setIcon(spacer);
					cloudErrorLabel.setToolTipText(null);
				}
				archiveList.setModel(model);
			}

			@Override
			public void prep() {
				// The item is a Cloud when picked from comboModel, or a String when typed.
				Object cld = selectCloudComboBox.getSelectedItem();
				Cloud cloud = null;
				if (cld instanceof Cloud) {
					cloud = (Cloud) cld;
				} else {
					try {
						cloud = homeArchiveManager.getCloudManager().getCloud(
								String.valueOf(cld));
					} catch (Exception e) {
						error = "Cannot locate cloud " + e.getMessage();
						return;
					}
				}
				// If getCloud returns null, nothing is listed and no error is set, so the list
				// simply ends up empty.
				if (cloud != null) {

					// The cloud id and icon are stored before the archives are listed, so they
					// keep the last resolved cloud even if listing fails below.
					chosenCloudArchive.cloud = cloud.getMetadata().getId();
					chosenCloudArchive.icon  = CloudListCellRenderer.getCloudIcon(cloud);

					List<Hash> archives;
					try {
						archives = cloud.listArchives();
					} catch (Exception e) {
						error = "Cannot list archives for cloud " + cloud.getMetadata().getId() + ": " + e.getMessage();
						return;
					}
					// Each failure is caught per archive, so one bad archive is logged and skipped
					// without stopping the rest; hashes with a null description are also left out.
					for (Hash hash : archives) {
						try {
							ArchiveDescriptor descriptor = new ArchiveDescriptor();
							descriptor.uri = cloud.getArchiveURI(hash);
							ArchiveDescription ad = cloud
									.getArchiveDescription(hash);
							if (ad != null) {
								descriptor.title = ad.getTitle();
								if (log.isDebugEnabled()) {
									log.debug("Listing archive "
											+ ad.getTitle() + " in cloud "
											+ cloud.getMetadata().getId());
								}
								model.addElement(descriptor);
							}
						} catch (Exception e) {
							log.error("Error getting archive description", e);
						}
					}
				}
			}
		});
	}

	/**
	 * OK is disabled and the default button cleared first because the reload replaces the list
	 * model and drops any earlier selection.
	 */
	private void selectCloudComboBoxActionPerformed(ActionEvent evt) {
		okButton.setEnabled(false);
		this.getRootPane().setDefaultButton(null);
		showArchivesButtonActionPerformed(evt);
	}

	/**
	 * Keeps OK and the Enter-key default button tied to whether an archive is selected, so OK can
	 * never close the dialog with nothing chosen.
	 */
	private void archiveListValueChanged(ListSelectionEvent evt) {
		if (archiveList.getSelectedValue() != null) {
			okButton.setEnabled(true);
			this.getRootPane().setDefaultButton(okButton);
		} else {
			okButton.setEnabled(false);
			this.getRootPane().setDefaultButton(null);
		}
	}

	private void helpButtonActionPerformed(ActionEvent evt) {
		HelpDialog.showHelp(this, "HELP_CLOUD_RESTORE_CHOOSER");
	}

	/**
	 * The status is recorded before hiding so ok() is correct afterwards; the selection is read
	 * after dispose(), which works because the list object and its model are still held by this
	 * dialog.
	 */
	private void doClose(int status) {
		returnStatus = status;
		setVisible(false);
		dispose();
		if (ok()) {
			Object o = archiveList.getSelectedValue();
			if (o != null) {
				// The list holds only ArchiveDescriptor entries added by the listing task, so this
				// cast matches what the model contains.
				chosenCloudArchive.uri = ((ArchiveDescriptor)o).uri;
				chosenCloudArchive.title = ((ArchiveDescriptor)o).title;
			}
		}
	}

	/**
	 * @return the chosen archive, or null if none was selected
	 */
	public ChosenCloudArchive getSelectedArchive() {
		// A null uri means OK was never pressed with a selection, so callers get null even though
		// cloud and icon may already be set.
		if (chosenCloudArchive.uri == null) {
			return null;
		}
		return chosenCloudArchive;
	}

	public boolean ok() {
		return returnStatus == OK;
	}

	/**
	 * Runs the dialog on the event thread, and closing its window ends the JVM.
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				CloudRestoreChooserDialog dialog = new CloudRestoreChooserDialog(
						new javax.swing.JFrame(), true);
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

	// Variables declaration
	private JList archiveList;
	private JButton cancelButton;
	private JLabel cloudErrorLabel;
	private JLabel cloudLoadingLabel;
	private JLabel headerLabel;
	private JButton helpButton;
	private JLabel jLabel9;
	private JScrollPane jScrollPane1;
	private JButton okButton;
	private JComboBox selectCloudComboBox;
	private JButton showArchivesButton;
	// End of variables declaration

	private static class ArchiveDescriptor {
		private URI uri;
		private String title;

		@Override
		public String toString() {
			return title;
		}
	}
	
	/**
	 * Result handed to callers: uri and title come from the chosen list entry, and cloud and icon
	 * come from the cloud that was listed.
	 */
	public static class ChosenCloudArchive {
		public URI uri;
		public String title;
		public String cloud;
		public ImageIcon icon;
	}

}
