/*
 * Opens an archive in a new tab of the owning frame, either from the list of closed archives or by
 * browsing for a folder that ArchiveManager accepts as an archive. Both paths end in open, which
 * asks the frame to add a tab and closes the dialog only when a tab was added. If the frame
 * reports the archive already open, a message is shown and the dialog stays. Exceptions while
 * opening are logged and shown in an error box, leaving the dialog open. The parent must be a
 * CalviTiaFrame, because both paths reach it through casts.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.ArchiveManager;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.hash.Hash;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reopens a closed archive, or opens an archive folder found on disk.
 */
public class OpenArchiveDialog extends JDialog {

	private static Logger log = LoggerFactory.getLogger(OpenArchiveDialog.class);

	private JLabel headerLabel;
	private JLabel closedLabel;
	private JScrollPane archiveScrollPane;
	private JList archiveList;
	private JButton browseButton;
	private JButton cancelButton;
	private JButton okButton;

	public OpenArchiveDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancelButtonActionPerformed(e);
			}
		});

		// The list is filled once at construction from the manager's closed archives and is not
		// refreshed while the dialog stays open.
		DefaultListModel model = new DefaultListModel();
		for (ArchiveConfig config : ((CalviTiaFrame) parent).getHomeArchiveManager().listClosed()) {
			model.addElement(config);
		}
		archiveList.setModel(model);
		// OK starts disabled because nothing is selected yet; the selection listener enables it
		// whenever a value is selected.
		okButton.setEnabled(false);
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		headerLabel = new JLabel();
		closedLabel = new JLabel();
		archiveScrollPane = new JScrollPane();
		archiveList = new JList();
		browseButton = new JButton();
		cancelButton = new JButton();
		okButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		setTitle(bundle.getString("OPEN_ARCHIVE_DIALOG_TITLE"));

		headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() + 3f));
		headerLabel.setText(bundle.getString("OPEN_ARCHIVE_DIALOG_TITLE"));

		closedLabel.setText(bundle.getString("OPEN_ARCHIVE_CLOSED_LABEL"));

		archiveList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		archiveList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				okButton.setEnabled(archiveList.getSelectedValue() != null);
			}
		});
		archiveList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click opens the selected archive directly. The null check skips double
				// clicks made when nothing is selected. Passing null as the event is fine because
				// the handler never reads it.
				if (e.getClickCount() == 2 && archiveList.getSelectedValue() != null) {
					okButtonActionPerformed(null);
				}
			}
		});
		archiveScrollPane.setViewportView(archiveList);

		browseButton.setText(bundle.getString("OPEN_ARCHIVE_BROWSE_BUTTON"));
		browseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				browseButtonActionPerformed(evt);
			}
		});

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
						layout.createParallelGroup(GroupLayout.LEADING).add(headerLabel).add(closedLabel).add(
								layout.createSequentialGroup().add(12, 12, 12).add(archiveScrollPane,
										GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)).add(
								layout.createSequentialGroup().add(browseButton).addPreferredGap(
										LayoutStyle.RELATED, 40, Short.MAX_VALUE).add(cancelButton).addPreferredGap(
										LayoutStyle.RELATED).add(okButton))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(headerLabel).add(18, 18, 18).add(closedLabel)
						.addPreferredGap(LayoutStyle.RELATED).add(archiveScrollPane, GroupLayout.DEFAULT_SIZE, 160,
								Short.MAX_VALUE).add(18, 18, 18).add(
								layout.createParallelGroup(GroupLayout.BASELINE).add(browseButton).add(okButton).add(
										cancelButton)).addContainerGap()));
	}

	private void browseButtonActionPerformed(ActionEvent evt) {
		CalviTiaFrame frame = (CalviTiaFrame) getOwner();
		FileChooserDialog fcd = new FileChooserDialog(frame, true);
		fcd.setTitle("Choose an archive folder");
		fcd.setHelp("Select the folder where an existing archive is stored");
		fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
		fcd.setSelectionFilter(new FileFilter() {
			public boolean accept(File f) {
				// Only folders that ArchiveManager recognises as archives can be selected in the
				// chooser.
				return ArchiveManager.isArchive(f);
			}
		});
		fcd.setCurrentDirectory(frame.getHomeArchiveManager().getDefaultArchiveRoot());
		fcd.setVisible(true);
		if (fcd.ok()) {
			// Only the first selected folder is used.
			File dir = fcd.getSelectedFiles()[0];
			HomeArchiveManager hm = frame.getHomeArchiveManager();
			try {
				// an archive known but closed (possibly moved) keeps its configuration
				Hash id = new Hash(ArchiveManager.getId(dir));
				ArchiveConfig config = null;
				for (ArchiveConfig closed : hm.listClosed()) {
					if (id.equals(closed.getArchived().getHash())) {
						config = closed;
						break;
					}
				}
				if (config == null) {
					// With no match, a new configuration is created for the home archive manager.
					config = new ArchiveConfig(hm);
				}
				// The directory is set in both cases, replacing the stored location of a reused
				// configuration with the folder just chosen.
				config.setLocalDirectory(dir.toURI());
				open(config);
			} catch (Exception e) {
				log.error("Error opening archive " + dir, e);
				JOptionPane.showMessageDialog(this, "The archive could not be opened: " + e.getMessage(),
						"Error Opening Archive", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		ArchiveConfig config = (ArchiveConfig) archiveList.getSelectedValue();
		if (config != null) {
			try {
				open(config);
			} catch (Exception e) {
				log.error("Error opening archive " + config.getLocalDirectory(), e);
				JOptionPane.showMessageDialog(this, "The archive could not be opened: " + e.getMessage(),
						"Error Opening Archive", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void open(ArchiveConfig config) throws Exception {
		// A null result from addTab means the archive is already open. The dialog stays so that
		// another archive can be chosen.
		if (((CalviTiaFrame) getOwner()).addTab(config, true) == null) {
			JOptionPane.showMessageDialog(this, "This archive is already open.", "Open Archive",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Reached only after a tab was added. If addTab throws, this is skipped and the exception
		// goes to the caller's error box.
		setVisible(false);
		dispose();
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		setVisible(false);
		dispose();
	}
}
