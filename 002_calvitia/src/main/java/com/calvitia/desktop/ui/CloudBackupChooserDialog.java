/*
 * Dialog for picking the cloud that a backup goes to: one of the user's own clouds, a cloud looked
 * up by its typed name, or a newly created one. The URI constructor submits a UITask. Its prep
 * fills the task's clouds list, current index and error from the frame's cloud manager, and its
 * run copies them into the shared list model and selects the cloud that matches the current
 * location. run iterates over the clouds list that only prep creates, so prep must come first. OK
 * stays disabled until that load succeeds. Closing through OK stores the selected list value,
 * which the caller reads through ok() and getCloud() once the modal dialog returns.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.s3.Cloud;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.ui.model.CloudListCellRenderer;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudBackupChooserDialog extends javax.swing.JDialog {
	
	/**
	 * Written to only when the current location's cloud cannot be fetched on its own.
	 */
	private static Logger log = LoggerFactory.getLogger(CloudBackupChooserDialog.class);

    public static enum Mode {WRITABLE_CLOUD, READABLE_ARCHIVE};

    /**
     * Values stored in returnStatus. That field starts at 0, which matches neither, so a dialog
     * closed any other way reports ok() as false.
     */
    private static int CANCEL = -1;
    private static int OK = 1;

    /**
     * The error icon and the blank spacer take turns in cloudErrorLabel; the error text itself
     * goes in that label's tooltip.
     */
    private ImageIcon errorIcon = new ImageIcon(this.getClass().getResource("/iconError.png"));
    private ImageIcon spacer = new ImageIcon(this.getClass().getResource("/spacer.png"));

    private int returnStatus;

    /**
     * The selected cloud
     */
    private Cloud cloud;

    /**
     * Taken from the parent frame in the URI constructor; both tasks and the create and edit paths
     * get the cloud manager from it, so it stays null when only the two-argument constructor runs.
     */
    private HomeArchiveManager homeArchiveManager;


    /** Creates new form CloudBackupChooserDialog */
    public CloudBackupChooserDialog(java.awt.Frame parent, boolean modal) {
        // Builds and packs the widgets only: no model is attached, no clouds are loaded and OK
        // stays disabled; main uses this form.
        super(parent, modal);

        initComponents();
        pack();
    }

    /** Creates new form CloudBackupChooserDialog */
    public CloudBackupChooserDialog(URI currentLocation, 
    		java.awt.Frame parent, 
    		boolean modal) {
        // Runs the two-argument constructor first so every widget exists before the code below
        // wires it up.
        this(parent, modal);
        
        // Cancel action
        getRootPane().getActionMap().put("Cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
            	cancelButtonActionPerformed(evt);
            }
          }
        );
        
        // Reduce an https location to its cloud root
        final URI currentCloud = (currentLocation != null && currentLocation.getScheme().equals("https"))
            ? currentLocation.resolve("/") : null;

        // Set the default to OK
        getRootPane().setDefaultButton(okButton);

        // The parent must be a CalviTiaFrame; otherwise this cast throws ClassCastException.
        homeArchiveManager = ((CalviTiaFrame)parent).getHomeArchiveManager();

        cloudList.setModel(model);
        cloudList.setCellRenderer(new CloudListCellRenderer());

        // Default to nothing showing
        cloudErrorLabel.setIcon(spacer);

        /**
         * Task to load the clouds
         */
        UITask task = new UITask() {
            String error;
            ArrayList<Cloud> clouds;
            // -1 means the current cloud was not found. Otherwise it is the cloud's position in
            // clouds, which equals its model index because run appends clouds in order to a model
            // that is still empty.
            int currentIndex = -1;
            boolean shareable = false;

            // clouds is created before anything in prep can throw, so it is non-null here even
            // after an error, and whatever was collected is shown.
            public void run() {
                for (@SuppressWarnings("hiding") Cloud cloud : clouds) {
                    model.addElement(cloud);
                }

                // Clearing the text removes the loading notice whether or not loading failed.
                cloudLoadingLabel.setText(null);

                if (error != null) {
                    cloudErrorLabel.setIcon(errorIcon);
                    cloudErrorLabel.setToolTipText(error);
                } else {
                    cloudList.setModel(model);
                    if (currentIndex >= 0) {
                        // Selecting fires cloudListValueChanged, which sets the edit button from
                        // the selected cloud; the next line sets it again from the shareable flag
                        // that prep recorded.
                        cloudList.setSelectedIndex(currentIndex);
                        editCloudButton.setEnabled(shareable);
                    } else {
                        editCloudButton.setEnabled(false);
                    }

                    cloudErrorLabel.setIcon(spacer);
                    cloudErrorLabel.setToolTipText(null);
                    // When loading fails this branch is skipped, so OK stays disabled while the
                    // create and lookup controls still work.
                    okButton.setEnabled(true); // not enabled until after clouds retrieved
                }
            }

            public void prep() {
                try {
                    clouds = new ArrayList<Cloud>();

                	// If listing fails, control goes to the outer catch, leaving clouds empty and
                	// error holding the exception message.
                	List<Cloud> mc = homeArchiveManager.getCloudManager().listMyClouds();
                	for (int i = 0; i < mc.size(); i++) {
                		Cloud cloud = mc.get(i);
                		clouds.add(cloud);

                        if (currentCloud != null && cloud.getURI().equals(currentCloud)) {
                            currentIndex = i;
                            shareable = cloud.isShareable();
                        }
                	}

                    // If the currentCloud is defined but we haven't found it in the cloud list, add it.
                    if (currentCloud != null && currentIndex == -1) {
                        try {
                            Cloud other = homeArchiveManager.getCloudManager().getCloud(currentCloud);
                            clouds.add(0, other);
                            currentIndex = 0;
                            shareable = other.isShareable();
                        } catch (Exception e) {
                            log.error("Error getting cloud", e);
                        }
                    }

                } catch (Exception e) {
                    error = e.getMessage();
                }
            }

        };
        UIService.submit(task);

        cloudList.requestFocusInWindow();
        
        // Centres the dialog over the parent frame.
        setLocationRelativeTo(parent);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        headerLabel = new javax.swing.JLabel();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        cloudList = new javax.swing.JList<Object>();
        createCloudButton = new javax.swing.JButton();
        cloudLoadingLabel = new javax.swing.JLabel();
        helpButton = new javax.swing.JButton();
        editCloudButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        cloudTextField = new javax.swing.JTextField();
        cloudErrorLabel = new javax.swing.JLabel();

        // Closing from the title bar disposes the dialog without calling doClose, so returnStatus
        // stays 0 and cloud stays null.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() + 3f));
        headerLabel.setText("Choose a Cloud to Store Backup");

        // The bundle must define CANCEL_BUTTON and OK_BUTTON, or getString throws
        // MissingResourceException.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("CalviTiaApplication");
        cancelButton.setText(bundle.getString("CANCEL_BUTTON"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(bundle.getString("OK_BUTTON"));
        // Only the load task's run enables it, and only after the clouds were listed without
        // error.
        okButton.setEnabled(false);
        okButton.setSelected(true);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        // With single selection, getSelectedValue yields at most one entry, which doClose and the
        // edit handler cast to Cloud.
        cloudList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        cloudList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                cloudListValueChanged(evt);
            }
        });

        jScrollPane1.setViewportView(cloudList);

        createCloudButton.setText("New Cloud");
        createCloudButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createCloudButtonActionPerformed(evt);
            }
        });

        cloudLoadingLabel.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/spacer.png")));
        cloudLoadingLabel.setText("Loading . . .");

        helpButton.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/iconHelp.png")));
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });

        editCloudButton.setText("Edit");
        editCloudButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editCloudButtonActionPerformed(evt);
            }
        });

        jLabel1.setText("Enter a Cloud Name or select a cloud below");

        // Fires when Enter is pressed in the field, starting a lookup by name.
        cloudTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cloudTextFieldActionPerformed(evt);
            }
        });

        // The URI constructor replaces this with the spacer, so the error icon stays visible only
        // when the two-argument constructor is used alone.
        cloudErrorLabel.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/iconError.png")));

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(jLabel1))
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 385, Short.MAX_VALUE)
                    .add(headerLabel)
                    .add(layout.createSequentialGroup()
                        .add(createCloudButton)
                        .add(57, 57, 57)
                        .add(cloudLoadingLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 150, Short.MAX_VALUE)
                        .add(editCloudButton))
                    .add(layout.createSequentialGroup()
                        .add(cloudErrorLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(cloudTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 345, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(cancelButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(okButton)))
                .addContainerGap())
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .addContainerGap(359, Short.MAX_VALUE)
                    .add(helpButton)
                    .addContainerGap()))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(headerLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(cloudErrorLabel)
                    .add(cloudTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
                .add(4, 4, 4)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(createCloudButton)
                    .add(editCloudButton)
                    .add(cloudLoadingLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 18, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(okButton)
                    .add(cancelButton))
                .addContainerGap())
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .addContainerGap()
                    .add(helpButton)
                    .addContainerGap(399, Short.MAX_VALUE)))
        );

        pack();
    }//GEN-END:initComponents

    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(CANCEL);
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(OK);
    }

    private void createCloudButtonActionPerformed(ActionEvent evt) {
    	// getParent returns this dialog's owner frame, which must be a CalviTiaFrame. The child
    	// dialog is modal, so setVisible blocks until it closes and the lines after it see its
    	// result.
    	CreateCloudDialog dialog = new CreateCloudDialog((CalviTiaFrame)getParent(), true,
    			homeArchiveManager.getCloudManager());
    	dialog.setVisible(true);

        // Only a confirmed, non-null cloud is appended to the end of the model and selected; the
        // true argument scrolls the list to it.
        if (dialog.ok() && dialog.getCloud() != null) {
            model.addElement(dialog.getCloud());
            cloudList.setSelectedValue(dialog.getCloud(), true);
        }
    }

    private void helpButtonActionPerformed(ActionEvent evt) {
        HelpDialog.showHelp(this, "HELP_CLOUD_BACKUP_CHOOSER");
    }

    private void cloudTextFieldActionPerformed(ActionEvent evt) {
        UITask task = new UITask() {
            String error;
            Cloud cloud;

            public void run() {
                if (error != null) {
                    cloudErrorLabel.setIcon(errorIcon);
                    cloudErrorLabel.setToolTipText(error);
                } else {
                    cloudErrorLabel.setIcon(spacer);
                    cloudErrorLabel.setToolTipText(null);

                    // indexOf compares with equals, so a cloud already listed is only selected; an
                    // unlisted one is inserted at the top and selected. The field is cleared only
                    // on success, so a wrong name stays there to be corrected.
                    int index = model.indexOf(cloud);
                    if (index >= 0) {
                        cloudList.setSelectedIndex(index);
                    } else {
                        model.add(0, cloud);
                        cloudList.setSelectedIndex(0);
                    }
                    cloudTextField.setText("");

                }
            }

            public void prep() {
                try {
                	// Any exception becomes the tooltip text "Cannot locate cloud " followed by
                	// the exception message.
                	cloud = homeArchiveManager.getCloudManager().getCloud(String.valueOf(cloudTextField.getText()));
                } catch (Exception e) {
                    error = "Cannot locate cloud " + e.getMessage();
                }
            }
        };
        UIService.submit(task);
    }

    private void editCloudButtonActionPerformed(ActionEvent evt) {

    	// The edit dialog gets the selected Cloud object, and the list is repainted once the modal
    	// dialog closes so the renderer redraws the entry from that object's current state.
    	EditCloudDialog dialog = new EditCloudDialog(
        		(com.calvitia.desktop.CalviTiaFrame)getParent(), true, (Cloud)cloudList.getSelectedValue());
        dialog.setVisible(true);
        
        cloudList.repaint();
    }

    private void cloudListValueChanged(javax.swing.event.ListSelectionEvent evt) {
       Cloud cloud = (Cloud)cloudList.getSelectedValue();
       // Editing is offered only for shareable clouds; this check runs on each selection change.
       if (cloud.isShareable()) {
           editCloudButton.setEnabled(true);
       } else {
           editCloudButton.setEnabled(false);
       }
    }

    private void doClose(int status) {
        // returnStatus is set first because ok() below reads it; dispose leaves the list and its
        // selection in place, so the selection can still be read afterwards.
        returnStatus = status;
        setVisible(false);
        dispose();
        
    	// Only OK captures a cloud, and even then the value is null if no row was selected when OK
    	// was pressed.
    	if (ok()) {
    		cloud = (Cloud)cloudList.getSelectedValue();
    	}
    }

    /**
     * True only after the OK button closed the dialog; cancel or closing the window gives false.
     */
    public boolean ok() {
        return returnStatus == OK;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone preview built on the event thread with a plain JFrame owner; it uses the
        // two-argument constructor, which does not cast the owner, and ends the JVM when the
        // window closes.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                CloudBackupChooserDialog dialog = new CloudBackupChooserDialog(new javax.swing.JFrame(), true);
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
     * One model shared by the load task, the name lookup and the new-cloud handler; it holds Cloud
     * objects, which the cell renderer and the casts of the selected value rely on.
     */
    DefaultListModel<Object> model = new DefaultListModel<Object>();
    

    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel cloudErrorLabel;
    private javax.swing.JList<Object> cloudList;
    private javax.swing.JLabel cloudLoadingLabel;
    private javax.swing.JTextField cloudTextField;
    private javax.swing.JButton createCloudButton;
    private javax.swing.JButton editCloudButton;
    private javax.swing.JLabel headerLabel;
    private javax.swing.JButton helpButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton okButton;

    /**
     * Returns the cloud selected when OK closed the dialog, or null if it was closed any other way
     * or nothing was selected.
     */
    public Cloud getCloud() {
    	return cloud;
    }
    
}
