/*
 * Swing dialog that creates a new cloud from a name and a location chosen by the user. When OK is
 * pressed, doClose builds a CloudMetadata from the text field and radio buttons and passes it to
 * the CloudManager given to the constructor. On success the dialog hides and disposes itself, then
 * opens an EditCloudDialog on the returned cloud. On failure it stays open and shows an error icon
 * whose tooltip holds the exception message. Once a modal setVisible(true) returns, callers read
 * ok() and getCloud().
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.s3.Cloud;
import com.calvitia.archive.s3.CloudManager;
import com.calvitia.archive.s3.CloudMetadata;
import com.calvitia.desktop.CalviTiaFrame;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCloudDialog extends JDialog {

	private static Logger log = LoggerFactory.getLogger(CreateCloudDialog.class);

	/**
	 * Status codes stored in returnStatus; ok() compares only against OK.
	 */
	private static int CANCEL = -1;
	private static int OK = 1;
	/**
	 * The error label shows this icon while there is no error; the constructor swaps it in for the
	 * error icon set during layout.
	 */
	private ImageIcon spacer = new ImageIcon(this.getClass().getResource("/spacer.png"));
	private ImageIcon errorIcon = new ImageIcon(this.getClass().getResource("/iconError.png"));

	/**
	 * Starts at 0, which is neither OK nor CANCEL. Closing the window from its title bar disposes
	 * the dialog without going through doClose, so ok() is false in that case.
	 */
	private int returnStatus;
	private CloudManager manager;
	/**
	 * Set only when createCloud returns; it stays null after a cancel or a failed creation.
	 */
	private Cloud cloud;

	private ButtonGroup cloudAccessButtonGroup;
	private JLabel createCloudErrorLabel;
	private JRadioButton europeLocationButton;
	private JButton helpButton;
	private JLabel jLabel6;
	private JLabel jLabel8;
	private ButtonGroup locationButtonGroup;
	private JButton openCancelButton;
	private JTextField idTextField;
	private JLabel openArchiveLabel;
	private JButton openOkButton;
	private JRadioButton usLocationButton;

	public CreateCloudDialog(final java.awt.Frame parent, boolean modal, CloudManager manager) {
		super(parent, modal);
		initComponents();
		// Maps the action name "Cancel" to the same handler as the Cancel button, so any input-map
		// binding to that name closes the dialog with CANCEL.
		this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				openCancelButtonActionPerformed(e);
			}
		});

		// Enter in the name field triggers OK, which attempts the creation.
		getRootPane().setDefaultButton(openOkButton);
		// Clears the error state that initComponents left on the label (error icon, no tooltip).
		createCloudErrorLabel.setIcon(spacer);
		createCloudErrorLabel.setToolTipText(null);
		this.manager = manager;
		idTextField.requestFocusInWindow();
		// Runs after the pack() in initComponents, so centring uses the final dialog size.
		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		cloudAccessButtonGroup = new ButtonGroup();
		locationButtonGroup = new ButtonGroup();
		openCancelButton = new JButton();
		openOkButton = new JButton();
		openArchiveLabel = new JLabel();
		createCloudErrorLabel = new JLabel();
		jLabel6 = new JLabel();
		usLocationButton = new JRadioButton();
		europeLocationButton = new JRadioButton();
		jLabel8 = new JLabel();
		idTextField = new JTextField();
		helpButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Create a Cloud");

		openCancelButton.setText("Cancel");
		openCancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openCancelButtonActionPerformed(evt);
			}
		});

		openOkButton.setText("OK");
		openOkButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openOkButtonActionPerformed(evt);
			}
		});

		openArchiveLabel.setFont(openArchiveLabel.getFont().deriveFont(openArchiveLabel.getFont().getSize() + 3f));
		openArchiveLabel.setText("Create a Cloud");

		// The error icon is present when pack() runs, so the label's column is laid out wide
		// enough for it before the constructor replaces it with the spacer.
		createCloudErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png")));

		jLabel6.setText("Location");

		locationButtonGroup.add(usLocationButton);
		// US is the default choice. doClose only sets a location for Europe, so a US cloud gets
		// metadata with no location set.
		usLocationButton.setSelected(true);
		usLocationButton.setText("US");

		locationButtonGroup.add(europeLocationButton);
		europeLocationButton.setText("Europe");

		jLabel8.setText("Name");

		helpButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconHelp.png")));
		helpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				helpButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The top row holds the title and help button, and the Cancel/OK pair sits at the trailing
		// edge. The error label forms a left column beside the name field and the location radio
		// buttons.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(
								layout.createSequentialGroup().add(
										layout.createParallelGroup(GroupLayout.LEADING).add(
												GroupLayout.TRAILING,
												layout.createSequentialGroup().add(openCancelButton).addPreferredGap(
														LayoutStyle.RELATED).add(openOkButton)).add(
												layout.createSequentialGroup().add(openArchiveLabel).addPreferredGap(
														LayoutStyle.RELATED, 207, Short.MAX_VALUE).add(helpButton)
														.addPreferredGap(LayoutStyle.RELATED))).add(12, 12, 12)).add(
								layout.createSequentialGroup().add(createCloudErrorLabel).add(12, 12, 12).add(
										layout.createParallelGroup(GroupLayout.LEADING).add(
												layout.createSequentialGroup().add(12, 12, 12).add(idTextField,
														GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE).addContainerGap())
												.add(layout.createSequentialGroup().add(jLabel8).add(190, 190, 190)).add(
														layout.createSequentialGroup().add(
																layout.createParallelGroup(GroupLayout.LEADING).add(
																		jLabel6).add(
																		layout.createSequentialGroup().add(34, 34, 34)
																				.add(usLocationButton).add(65, 65, 65)
																				.add(europeLocationButton))).addContainerGap()))))));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(
								layout.createSequentialGroup().add(openArchiveLabel).addPreferredGap(LayoutStyle.RELATED)
										.add(jLabel8)).add(helpButton)).addPreferredGap(LayoutStyle.RELATED).add(
						layout.createParallelGroup(GroupLayout.LEADING).add(
								layout.createSequentialGroup().add(idTextField, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(18, 18, 18).add(
										jLabel6).addPreferredGap(LayoutStyle.RELATED).add(
										layout.createParallelGroup(GroupLayout.BASELINE).add(usLocationButton).add(
												europeLocationButton)).addPreferredGap(LayoutStyle.RELATED,
										GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(
										layout.createParallelGroup(GroupLayout.BASELINE).add(openCancelButton).add(
												openOkButton))).add(createCloudErrorLabel)).addContainerGap()));
		pack();
	}

	private void openCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		doClose(CANCEL);
	}

	private void openOkButtonActionPerformed(java.awt.event.ActionEvent evt) {
		doClose(OK);
	}

	private void helpButtonActionPerformed(java.awt.event.ActionEvent evt) {
		HelpDialog.showHelp(this, "HELP_CREATE_CLOUD");
	}

	/**
	 * CANCEL only hides and disposes. OK tries the creation, and the dialog closes only if
	 * createCloud succeeds.
	 */
	private void doClose(int status) {
		this.returnStatus = status;
		if (status == OK) {
			// createCloud runs on the event thread, so a wait cursor is shown until the finally
			// block restores it.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// create the new cloud using the manager
			String id = idTextField.getText();
			CloudMetadata meta = new CloudMetadata();
			meta.setId(id);
			// Records the moment OK was pressed as the creation time.
			meta.setCreated(new Date());
			if (europeLocationButton.isSelected()) {
				meta.setLocation("EU");
			}

			try {
				// If this throws, the setVisible/dispose lines are skipped and the dialog remains
				// open for another try.
				cloud = manager.createCloud(meta);
				setVisible(false);
				dispose();
			} catch (Exception e) {
				// Undoes the OK status set above, so ok() reports false after a failed attempt.
				this.returnStatus = CANCEL;
				createCloudErrorLabel.setIcon(errorIcon);
				// show a create error
				createCloudErrorLabel.setToolTipText("Error creating cloud: " + e.getMessage());
				log.error("Error crearing cloud", e);
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}

			// open the new cloud for editing
			if (cloud != null) {
				// This dialog is already disposed here. Because the edit dialog is modal, doClose
				// does not return until the user closes it.
				EditCloudDialog dialog = new EditCloudDialog((CalviTiaFrame)this.getParent(), true, cloud);
				dialog.setVisible(true);
			}
		} else {
			setVisible(false);
			dispose();
		}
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
				// Standalone preview with no CloudManager, exiting the JVM when the window closes.
				CreateCloudDialog dialog = new CreateCloudDialog(new javax.swing.JFrame(), true, null);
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

	/**
	 * Null unless a creation succeeded.
	 */
	public Cloud getCloud() {
		return cloud;
	}

}
