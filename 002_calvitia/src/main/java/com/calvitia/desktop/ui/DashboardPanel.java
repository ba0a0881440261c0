/*
 * Welcome panel with five buttons, each delegating to a dialog or to the CalviTiaFrame. Creating
 * an archive opens a modal CreateArchiveDialog; only if it reports OK does the panel re-initialise
 * the frame's active tab and then open ArchivePreferencesDialog. The open and join buttons show
 * their dialogs without checking the result, and preferences and quit call straight into the
 * frame. Every handler uses the frame field, so the panel must be built with the one-argument
 * constructor for its buttons to work.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.CalviTiaFrame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class DashboardPanel extends JPanel {

	private JButton createArchiveButton;
	private JLabel jLabel1;
	private JButton joinBackupButton;
	private JButton openArchiveButton;
	private JButton preferencesButton;
	private JButton quitButton;

	/**
	 * Owner of every dialog the panel opens and target of the preferences and quit calls. It stays
	 * null when the no-argument constructor is used.
	 */
	private CalviTiaFrame frame;

	/** Creates new form DashboardPanel */
	public DashboardPanel(CalviTiaFrame frame) {
		// Builds the components first; the frame is stored afterwards, and it is only read when a
		// button is clicked.
		this();
		this.frame = frame;
	}

	public DashboardPanel() {
		initComponents();
	}

	private void initComponents() {
		jLabel1 = new JLabel();
		createArchiveButton = new JButton();
		openArchiveButton = new JButton();
		joinBackupButton = new JButton();
		preferencesButton = new JButton();
		quitButton = new JButton();

		jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getSize() + 6f));
		jLabel1.setText("Welcome to CalviTia Archives");

		createArchiveButton.setText("Create a New Archive");
		createArchiveButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				createArchiveButtonActionPerformed(evt);
			}
		});

		openArchiveButton.setText("Open an Archive");
		openArchiveButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openArchiveButtonActionPerformed(evt);
			}
		});

		joinBackupButton.setText("Join an Archive Backup");
		joinBackupButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				joinBackupButtonActionPerformed(evt);
			}
		});

		preferencesButton.setText("Update Preferences");
		preferencesButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				preferencesButtonActionPerformed(evt);
			}
		});

		quitButton.setText("Quit");
		quitButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				quitButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The heading sits at the left, and all five buttons are stacked beneath it, indented 24
		// pixels.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(jLabel1).add(
								layout.createSequentialGroup().add(24, 24, 24).add(
										layout.createParallelGroup(GroupLayout.LEADING).add(openArchiveButton).add(
												createArchiveButton).add(joinBackupButton).add(preferencesButton).add(
												quitButton)))).addContainerGap(170, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(jLabel1).add(18, 18, 18).add(createArchiveButton)
						.addPreferredGap(LayoutStyle.UNRELATED).add(openArchiveButton).addPreferredGap(
								LayoutStyle.UNRELATED).add(joinBackupButton).addPreferredGap(LayoutStyle.UNRELATED).add(
								preferencesButton).addPreferredGap(LayoutStyle.UNRELATED).add(quitButton).addContainerGap(
								65, Short.MAX_VALUE)));
	}

	private void createArchiveButtonActionPerformed(java.awt.event.ActionEvent evt) {
		CreateArchiveDialog jd = new CreateArchiveDialog(frame, true);
		// The dialog is modal, so this call blocks until it closes, and jd.ok() then reads the
		// final result.
		jd.setVisible(true);
		if (jd.ok()) {
			// The tab is re-initialised before the preferences dialog opens, so the new archive's
			// state is loaded when preferences are edited.
			frame.getActiveTab().init();
			// after creation walk user through the preference settings
			new ArchivePreferencesDialog(frame, true).setVisible(true);
		}
	}

	private void openArchiveButtonActionPerformed(java.awt.event.ActionEvent evt) {
		JDialog jd = new OpenArchiveDialog(frame, true);
		// The result is not read here; whatever happens on open is left to OpenArchiveDialog.
		jd.setVisible(true);
	}

	private void joinBackupButtonActionPerformed(java.awt.event.ActionEvent evt) {
		RestoreArchiveDialog dialog = new RestoreArchiveDialog(frame, true);
		dialog.setVisible(true);
	}

	private void preferencesButtonActionPerformed(java.awt.event.ActionEvent evt) {
		frame.preferences();
	}

	private void quitButtonActionPerformed(java.awt.event.ActionEvent evt) {
		frame.shutdown();
	}

}
