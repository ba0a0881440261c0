/*
 * Shows and edits one storage cloud's settings: its ID, location and creation date, an access
 * policy of private, shared or public, a requester-pays flag, and a per-user permission grid. The
 * constructor reads the cloud's metadata and ACL into the labels, radio buttons and an
 * ACLTableModel. It then calls validateSettings, which enables or disables controls for the chosen
 * policy and refreshes the grid. On OK, doClose builds a fresh ACL from the policy and the grid
 * rows and hands the storage calls to UIService while a wait screen is shown. The dialog stays
 * open if the update reports an error.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.s3.Cloud;
import com.calvitia.archive.s3.acl.ACL;
import com.calvitia.archive.s3.acl.Grant;
import com.calvitia.archive.s3.acl.Group;
import com.calvitia.archive.s3.acl.Permission;
import com.calvitia.archive.s3.acl.User;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.activity.impl.AclUpdateActivity;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditCloudDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(EditCloudDialog.class);

    /**
     * Status recorded by doClose when the dialog is cancelled; ok() compares returnStatus against
     * OK, so CANCEL is only ever "not OK".
     */
    private static int CANCEL = -1;

    private static int OK = 1;

    /**
     * Starts at 0, which matches neither CANCEL nor OK, so ok() is false until doClose runs.
     */
    private int returnStatus;

    /**
     * Null only when the two-argument constructor is used; the constructor then skips every
     * metadata, ACL and grid setup step.
     */
    private Cloud cloud;

    /**
     * ACL read from the cloud in the constructor, and the source of the owner that doClose copies
     * into the new ACL. It stays null if cloud.getACL() throws.
     */
    private ACL acl;

    /**
     * Backs permissionsTable once a cloud is given; validateSettings calls refresh on it, so it
     * must be set before that call.
     */
    private ACLTableModel tableModel;

    /**
     * Copied from cloud.isOwner(); when false, validateSettings keeps the requester-pays box
     * disabled and doClose does not write the requester-pays setting.
     */
    private boolean owner = false;

    private ButtonGroup accessButtonGroup;

    private JButton addUserButton;

    private JButton addUserCancelButton;

    private JDialog addUserDialog;

    private JRadioButton addUserEmailRadioButton;

    private JTextField addUserField;

    private JRadioButton addUserIDRadioButton;

    private JButton addUserOKButton;

    private JLabel cloudIDLabel;

    private JLabel createdLabel;

    private JButton helpButton;

    private JLabel jLabel1;

    private JLabel jLabel10;

    private JLabel jLabel2;

    private JLabel jLabel3;

    private JLabel jLabel6;

    private JLabel jLabel7;

    private JScrollPane jScrollPane1;

    private JSeparator jSeparator1;

    private JLabel locationLabel;

    private JLabel openArchiveLabel;

    private JButton openCancelButton;

    private JButton openOkButton;

    private JTable permissionsTable;

    private JLabel privateIcon;

    private JRadioButton privateRadioButton;

    private JLabel publicIcon;

    private JRadioButton publicRadioButton;

    private JButton removeUserButton;

    private JCheckBox requesterPaysCheckBox;

    private JLabel sharedIcon;

    private JRadioButton sharedRadioButton;

    private ButtonGroup userTypeButtonGroup;

    /**
     * Creates new form EditCloudDialog
     */
    public EditCloudDialog(java.awt.Frame parent, boolean modal) {
        // Builds the dialog with no cloud, so the labels keep the sample texts set in
        // initComponents and no ACL or table model is loaded.
        this(parent, modal, null);
    }

    public EditCloudDialog(Frame parent, boolean modal, Cloud cloud) {
        super(parent, modal);
        this.cloud = cloud;
        initComponents();
        // Registers a "Cancel" action in the root pane's action map that runs the same handler as
        // the Cancel button. Any input binding to that name closes the dialog with CANCEL.
        getRootPane().getActionMap().put("Cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                openCancelButtonActionPerformed(evt);
            }
        });
        // Makes Enter in the main dialog press OK, which runs doClose(OK).
        getRootPane().setDefaultButton(openOkButton);


        if (cloud != null) {
            cloudIDLabel.setText(cloud.getMetadata().getId());
            String loc = cloud.getMetadata().getLocation();
            // A null location is shown as "US" and "EU" as "Europe"; any other value is shown as
            // returned.
            if (loc == null) {
                loc = "US";
            } else if ("EU".equals(loc)) {
                loc = "Europe";
            }
            locationLabel.setText(loc);
            Date date = cloud.getMetadata().getCreated();
            if (date != null) {
                // Formats with an abbreviated month name, day without padding and four-digit year;
                // a missing date leaves the label empty.
                createdLabel.setText(new SimpleDateFormat("MMM d, yyyy").format(date));
            } else {
                createdLabel.setText("");
            }

            try {
                acl = cloud.getACL();
                // Public is tested before shared, so an ACL that reports both selects the public
                // button; an ACL that reports neither selects private.
                if (acl.isPublic()) {
                    publicRadioButton.setSelected(true);
                } else if (acl.isShared()) {
                    sharedRadioButton.setSelected(true);
                } else {
                    privateRadioButton.setSelected(true);
                }
                // set up the acl table model;
                tableModel = new ACLTableModel(acl);
                permissionsTable.setModel(tableModel);
                // Widens the user column so addresses and IDs have room; the three check-box
                // columns keep their default width.
                permissionsTable.getColumnModel().getColumn(0).setPreferredWidth(200);

                requesterPaysCheckBox.setSelected(cloud.isRequesterPays());
                owner = cloud.isOwner();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                if (tableModel == null) {
                    tableModel = new ACLTableModel(null);
                    permissionsTable.setModel(tableModel);
                }
            }
            // Applies the selected policy to the icons, buttons, check box and table once all
            // fields are loaded; the constructor calls it only inside the cloud branch.
            validateSettings();
        }
        pack();
        // Centers the dialog over the parent after pack has fixed its size.
        setLocationRelativeTo(parent);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        accessButtonGroup = new ButtonGroup();
        // Secondary modal dialog for typing one grantee; it is built once here and reused, being
        // hidden and reset after each use rather than disposed.
        addUserDialog = new JDialog();
        jLabel3 = new JLabel();
        addUserField = new JTextField();
        addUserEmailRadioButton = new JRadioButton();
        addUserIDRadioButton = new JRadioButton();
        addUserCancelButton = new JButton();
        addUserOKButton = new JButton();
        userTypeButtonGroup = new ButtonGroup();
        openCancelButton = new JButton();
        openOkButton = new JButton();
        openArchiveLabel = new JLabel();
        jLabel2 = new JLabel();
        cloudIDLabel = new JLabel();
        jLabel7 = new JLabel();
        locationLabel = new JLabel();
        jSeparator1 = new JSeparator();
        jLabel10 = new JLabel();
        createdLabel = new JLabel();
        jLabel1 = new JLabel();
        privateRadioButton = new JRadioButton();
        sharedRadioButton = new JRadioButton();
        publicRadioButton = new JRadioButton();
        privateIcon = new JLabel();
        sharedIcon = new JLabel();
        publicIcon = new JLabel();
        requesterPaysCheckBox = new JCheckBox();
        jLabel6 = new JLabel();
        jScrollPane1 = new JScrollPane();
        permissionsTable = new JTable();
        addUserButton = new JButton();
        removeUserButton = new JButton();
        helpButton = new JButton();

        addUserDialog.setTitle("Add User");
        addUserDialog.setMinimumSize(new Dimension(380, 160));
        // Because this dialog is modal, the setVisible(true) call in addUserButtonActionPerformed
        // blocks until OK or Cancel hides it again.
        addUserDialog.setModal(true);
        addUserDialog.setName("addUserDialog");
        addUserDialog.setResizable(false);

        jLabel3.setText("Add User");
        jLabel3.setName("jLabel3"); // NOI18N

        addUserField.setName("addUserField"); // NOI18N
        // Pressing Enter in the text field runs the same handler as the OK button, so a typed
        // entry is added without clicking.
        addUserField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addUserOKButtonActionPerformed(evt);
            }
        });

        userTypeButtonGroup.add(addUserEmailRadioButton);
        // Email is the default grantee type; resetAddUserDialog selects it again after every use.
        addUserEmailRadioButton.setSelected(true);
        addUserEmailRadioButton.setText("Email Address");
        addUserEmailRadioButton.setName("addUserEmailRadioButton"); // NOI18N

        userTypeButtonGroup.add(addUserIDRadioButton);
        addUserIDRadioButton.setText("Amazon ID");
        addUserIDRadioButton.setName("addUserIDRadioButton"); // NOI18N

        addUserCancelButton.setText("Cancel");
        addUserCancelButton.setName("addUserCancelButton"); // NOI18N
        addUserCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addUserCancelButtonActionPerformed(evt);
            }
        });

        addUserOKButton.setText("OK");
        addUserOKButton.setName("addUserOKButton"); // NOI18N
        addUserOKButton.setSelected(true);
        addUserOKButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addUserOKButtonActionPerformed(evt);
            }
        });

        // Lays out the add-user dialog as a heading, an indented text field with the two type
        // buttons under it, and Cancel and OK aligned to the trailing edge.
        GroupLayout addUserDialogLayout = new GroupLayout(addUserDialog.getContentPane());
        addUserDialog.getContentPane().setLayout(addUserDialogLayout);
        addUserDialogLayout.setHorizontalGroup(
            addUserDialogLayout.createParallelGroup(GroupLayout.LEADING)
            .add(addUserDialogLayout.createSequentialGroup()
                .addContainerGap()
                .add(addUserDialogLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel3)
                    .add(addUserDialogLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(addUserDialogLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(addUserDialogLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(addUserEmailRadioButton)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(addUserIDRadioButton))
                            .add(addUserField, GroupLayout.DEFAULT_SIZE, 344, Short.MAX_VALUE)))
                    .add(GroupLayout.TRAILING, addUserDialogLayout.createSequentialGroup()
                        .add(addUserCancelButton)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(addUserOKButton)))
                .addContainerGap())
        );
        addUserDialogLayout.setVerticalGroup(
            addUserDialogLayout.createParallelGroup(GroupLayout.LEADING)
            .add(addUserDialogLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel3)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(addUserField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(addUserDialogLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(addUserEmailRadioButton)
                    .add(addUserIDRadioButton))
                .addPreferredGap(LayoutStyle.RELATED, 35, Short.MAX_VALUE)
                .add(addUserDialogLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(addUserOKButton)
                    .add(addUserCancelButton))
                .addContainerGap())
        );

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication"); // NOI18N
        setTitle(bundle.getString("OPEN_ARCHIVE_DIALOG_TITLE")); // NOI18N
        setResizable(false);
        // The main dialog has no window decorations, so closing happens through its Cancel or OK
        // buttons or the "Cancel" action.
        setUndecorated(true);

        openCancelButton.setText("Cancel");
        openCancelButton.setName("openCancelButton"); // NOI18N
        openCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openCancelButtonActionPerformed(evt);
            }
        });

        openOkButton.setText("OK");
        openOkButton.setName("openOkButton"); // NOI18N
        openOkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openOkButtonActionPerformed(evt);
            }
        });

        openArchiveLabel.setFont(openArchiveLabel.getFont().deriveFont(openArchiveLabel.getFont().getSize() + 3f));
        openArchiveLabel.setText("Edit Cloud");
        openArchiveLabel.setName("openArchiveLabel"); // NOI18N

        jLabel2.setText("ID:");
        jLabel2.setName("jLabel2"); // NOI18N

        // Sample texts for the ID, location and created labels; the constructor overwrites them
        // whenever a cloud is supplied.
        cloudIDLabel.setText("My Archive Name");
        cloudIDLabel.setName("cloudIDLabel"); // NOI18N

        jLabel7.setText("Location:");
        jLabel7.setName("jLabel7"); // NOI18N

        locationLabel.setText("Europe");
        locationLabel.setName("locationLabel"); // NOI18N

        jSeparator1.setName("jSeparator1"); // NOI18N

        jLabel10.setText("Created:");
        jLabel10.setName("jLabel10"); // NOI18N

        createdLabel.setText("Nov 11. 2009");
        createdLabel.setName("createdLabel"); // NOI18N

        jLabel1.setText("Cloud Access Policy");
        jLabel1.setName("jLabel1"); // NOI18N

        accessButtonGroup.add(privateRadioButton);
        // Private is preselected; the constructor changes it to match the cloud's ACL, and with no
        // cloud it stays selected.
        privateRadioButton.setSelected(true);
        privateRadioButton.setText("Private");
        privateRadioButton.setName("privateRadioButton"); // NOI18N
        privateRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                privateRadioButtonActionPerformed(evt);
            }
        });

        accessButtonGroup.add(sharedRadioButton);
        sharedRadioButton.setText("Shared");
        sharedRadioButton.setName("sharedRadioButton"); // NOI18N
        sharedRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                sharedRadioButtonActionPerformed(evt);
            }
        });

        accessButtonGroup.add(publicRadioButton);
        publicRadioButton.setText("Public");
        publicRadioButton.setName("publicRadioButton"); // NOI18N
        publicRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                publicRadioButtonActionPerformed(evt);
            }
        });

        privateIcon.setIcon(new ImageIcon(getClass().getResource("/private-icon.png"))); // NOI18N
        privateIcon.setName("privateIcon"); // NOI18N

        sharedIcon.setIcon(new ImageIcon(getClass().getResource("/shared-icon.png"))); // NOI18N
        sharedIcon.setName("sharedIcon"); // NOI18N

        publicIcon.setIcon(new ImageIcon(getClass().getResource("/public-icon.png"))); // NOI18N
        publicIcon.setName("publicIcon"); // NOI18N

        requesterPaysCheckBox.setText("Requester Pays");
        requesterPaysCheckBox.setName("requesterPaysCheckBox"); // NOI18N

        jLabel6.setText("Cloud Access List");
        jLabel6.setName("jLabel6"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Initial model with four empty rows under the grid's headers; the constructor replaces it
        // with an ACLTableModel when a cloud is given.
        permissionsTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "User", "Read", "Write", "Share"
            }
        ));
        permissionsTable.setName("permissionsTable"); // NOI18N
        jScrollPane1.setViewportView(permissionsTable);

        addUserButton.setText("Add User");
        addUserButton.setName("addUserButton"); // NOI18N
        addUserButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addUserButtonActionPerformed(evt);
            }
        });

        removeUserButton.setText("Remove");
        removeUserButton.setName("removeUserButton"); // NOI18N
        removeUserButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeUserButtonActionPerformed(evt);
            }
        });

        helpButton.setIcon(new ImageIcon(getClass().getResource("/iconHelp.png"))); // NOI18N
        helpButton.setName("helpButton"); // NOI18N
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });

        // Lays out the main dialog: heading, ID and help button, location and created date, a
        // separator, the policy buttons with icons, the requester-pays box, the access-list grid
        // with Add and Remove under it, and Cancel and OK at the bottom trailing edge.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(openArchiveLabel)
                            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                                .add(openCancelButton)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(openOkButton))
                            .add(layout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jLabel7)
                                    .add(jLabel2))
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(layout.createSequentialGroup()
                                        .add(locationLabel)
                                        .addPreferredGap(LayoutStyle.RELATED, 97, Short.MAX_VALUE)
                                        .add(jLabel10)
                                        .add(15, 15, 15)
                                        .add(createdLabel))
                                    .add(layout.createSequentialGroup()
                                        .add(cloudIDLabel)
                                        .addPreferredGap(LayoutStyle.RELATED, 145, Short.MAX_VALUE)
                                        .add(helpButton))))
                            .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
                            .add(layout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jLabel1)
                                    .add(jLabel6)
                                    .add(layout.createSequentialGroup()
                                        .add(12, 12, 12)
                                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                                            .add(requesterPaysCheckBox)
                                            .add(layout.createSequentialGroup()
                                                .add(privateIcon)
                                                .add(0, 0, 0)
                                                .add(privateRadioButton)
                                                .add(18, 18, 18)
                                                .add(sharedIcon)
                                                .add(0, 0, 0)
                                                .add(sharedRadioButton)
                                                .add(18, 18, 18)
                                                .add(publicIcon)
                                                .add(0, 0, 0)
                                                .add(publicRadioButton))))))))
                    .add(layout.createSequentialGroup()
                        .add(36, 36, 36)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(addUserButton)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(removeUserButton))
                            .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(openArchiveLabel)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jLabel2)
                            .add(cloudIDLabel)))
                    .add(helpButton))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel7)
                    .add(locationLabel)
                    .add(jLabel10)
                    .add(createdLabel))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(privateRadioButton)
                    .add(sharedRadioButton)
                    .add(publicRadioButton)
                    .add(privateIcon)
                    .add(sharedIcon)
                    .add(publicIcon))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(requesterPaysCheckBox)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel6)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 158, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.RELATED, 33, Short.MAX_VALUE)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(openOkButton)
                            .add(openCancelButton))
                        .addContainerGap())
                    .add(layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(addUserButton)
                            .add(removeUserButton))
                        .addContainerGap()))
            )
        );

        pack();
    }

    private void openCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(CANCEL);
    }

    private void openOkButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(OK);
    }

    /**
     * Each policy button re-runs validateSettings, which also refreshes the grid because row count
     * and Read values depend on the policy.
     */
    private void publicRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        validateSettings();
    }

    private void privateRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        validateSettings();
    }

    private void sharedRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        validateSettings();
    }

    private void addUserButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Centers the add-user dialog on this one before showing it; the call returns only after
        // that modal dialog is hidden.
        addUserDialog.setLocationRelativeTo(this);
        addUserDialog.setVisible(true);
    }

    private void removeUserButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Passes the selected view indices straight to the model; with nothing selected the array
        // is empty and only a refresh happens.
        tableModel.remove(permissionsTable.getSelectedRows());
    }

    private void addUserCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        addUserDialog.setVisible(false);
        resetAddUserDialog();
    }

    /**
     * Adds the field text as an email address or as an ID depending on the selected type, then
     * hides and resets the dialog. The text is passed through as typed, including an empty string.
     */
    private void addUserOKButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (addUserEmailRadioButton.isSelected()) {
            tableModel.addEmail(addUserField.getText());
        } else {
            tableModel.addID(addUserField.getText());
        }
        addUserDialog.setVisible(false);
        resetAddUserDialog();
    }

    private void helpButtonActionPerformed(ActionEvent evt) {
        HelpDialog.showHelp(this,"HELP_CLOUD_EDIT");
    }

    /**
     * Clears the field and restores the email type so the next open of the add-user dialog starts
     * from its defaults.
     */
    private void resetAddUserDialog() {
        addUserField.setText("");
        addUserEmailRadioButton.setSelected(true);
    }

    /**
     * Cancel just hides and disposes the dialog. OK builds a new ACL, starts the storage update,
     * and leaves the dialog open until the update finishes. returnStatus is set first, so ok()
     * reports the button pressed even while the update is still running.
     */
    private void doClose(int status) {
        returnStatus = status;
        if (status == OK) {
            // Builds the ACL from scratch rather than editing the loaded one, so every grant that
            // the steps below do not add is left out of the result. Group grants that were in the
            // loaded ACL are dropped this way.
            ACL newAcl = new ACL();
            newAcl.setOwner(acl.getOwner());
            List<Grant> grants = new ArrayList<Grant>();
            newAcl.setGrants(grants);
            // add in owner rights;
            Grant ownerGrant = new Grant();
            ownerGrant.setGrantee(acl.getOwner());
            ownerGrant.setPermission(Permission.FULL_CONTROL);
            grants.add(ownerGrant);

            // Public adds one READ grant to a group grantee identified by the given URI, in
            // addition to any grid grants.
            if (publicRadioButton.isSelected()) {
                Grant worldRead = new Grant();
                Group group = new Group();
                group.setUri("http://acs.amazonaws.com/groups/global/AuthenticatedUsers"); 
                worldRead.setPermission(Permission.READ);
                worldRead.setGrantee(group);
                grants.add(worldRead);
            }
            // Private ignores the grid entirely, so rows hidden by getRowCount are kept in the
            // model but produce no grants.
            if (!privateRadioButton.isSelected()) {
                // add in the grants from the grid;
                for (ACLTableRow row : tableModel.rows) {
                    // A shared row becomes a single FULL_CONTROL grant; continue skips the READ
                    // check, because full control already covers reading.
                    if (row.share) {
                        Grant full = new Grant();
                        full.setGrantee(row.user);
                        full.setPermission(Permission.FULL_CONTROL);
                        grants.add(full);
                        continue;
                    } else if (row.write) {
                        Grant write = new Grant();
                        write.setGrantee(row.user);
                        write.setPermission(Permission.WRITE);
                        grants.add(write);

                        Grant readACL = new Grant();
                        readACL.setGrantee(row.user);
                        readACL.setPermission(Permission.READ_ACP);
                        grants.add(readACL);

                    }
                    if (row.read) {
                      Grant read = new Grant();
                        read.setGrantee(row.user);
                        read.setPermission(Permission.READ);
                        grants.add(read);
                    }
                }
            }
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // The wait screen is created with the parent cast to CalviTiaFrame, so this path
            // expects that frame type as the dialog's parent.
            final SettingACLDialog waitScreen = new SettingACLDialog((CalviTiaFrame) getParent(), true);
            // prep performs the storage work and stores any exception in the task's field. run
            // then hides the wait screen, restores the cursor, and either shows the error with the
            // dialog kept open for another try, or hides and disposes the dialog.
            UIService.submit(new UITask() {
                Exception e;

                public void run() {
                    waitScreen.setVisible(false);
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    if (e != null) {
                        JOptionPane.showMessageDialog(EditCloudDialog.this,
                                "Error updating sharing information: " + e.getMessage(),
                                "Error Updating Settings", JOptionPane.ERROR_MESSAGE);
                    } else {
                        setVisible(false);
                        dispose();
                    }
                }

                public void prep() {
                    try {
                        // Writes the ACL, then requester pays if this user owns the cloud, then
                        // marks the metadata as updating and stores it, then queues an
                        // AclUpdateActivity. An exception at any step stops the remaining steps
                        // and is reported by run.
                        cloud.setACL(newAcl, false);
                        if (owner) {
                            cloud.setRequesterPays(requesterPaysCheckBox.isSelected());
                        }
                        cloud.getMetadata().setAclUpdating(true);
                        cloud.storeMetadata();
                        ActivityService.instance.submit(new AclUpdateActivity(cloud, null));
                    } catch (Exception e) {
                        log.error("Error Setting ACL", e);
                        this.e = e;
                    }
                }
            });
            // The task is submitted before the wait screen is shown, and run hides the screen
            // again when the work is done.
            waitScreen.setVisible(true);
        } else {
            setVisible(false);
            dispose();
        }
    }

    /**
     * True only after the OK button or default button has been used; Cancel, the "Cancel" action,
     * or never closing all give false.
     */
    public boolean ok() {
        return returnStatus == OK;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Opens the dialog on the event dispatch thread without a cloud, on a throwaway frame;
        // closing the window ends the JVM.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                EditCloudDialog dialog = new EditCloudDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Private disables the grid, the Add and Remove buttons, and the requester-pays box, and
     * clears that box; shared and public enable them all. Only the icon that matches the selected
     * policy is enabled. The owner check runs last so it overrides the enabling above. The final
     * refresh redraws the grid, since its row count and Read column depend on which policy button
     * is selected.
     */
    private void validateSettings() {
        if (privateRadioButton.isSelected()) {
            privateIcon.setEnabled(true);
            publicIcon.setEnabled(false);
            sharedIcon.setEnabled(false);
            requesterPaysCheckBox.setSelected(false);
            requesterPaysCheckBox.setEnabled(false);
            addUserButton.setEnabled(false);
            removeUserButton.setEnabled(false);
            permissionsTable.setEnabled(false);
        } else if (sharedRadioButton.isSelected()) {

            privateIcon.setEnabled(false);
            publicIcon.setEnabled(false);
            sharedIcon.setEnabled(true);
            requesterPaysCheckBox.setEnabled(true);
            addUserButton.setEnabled(true);
            removeUserButton.setEnabled(true);
            permissionsTable.setEnabled(true);

        } else {

            privateIcon.setEnabled(false);
            publicIcon.setEnabled(true);
            sharedIcon.setEnabled(false);
            requesterPaysCheckBox.setEnabled(true);
            addUserButton.setEnabled(true);
            removeUserButton.setEnabled(true);
            permissionsTable.setEnabled(true);

        }
        if (!owner) {
            requesterPaysCheckBox.setEnabled(false);
        }
        tableModel.refresh();
    }

    /**
     * Holds one row per non-owner user with three flags, and presents them as a User, Read, Write,
     * Share grid whose contents depend on the dialog's current policy buttons. doClose reads the
     * rows list directly to build grants.
     */
    private class ACLTableModel extends AbstractTableModel {

        private String[] columnNames = new String[]{"User", "Read", "Write", "Share"};

        List<ACLTableRow> rows = new ArrayList<ACLTableRow>();

        /**
         * Maps each User to its row while the constructor merges that user's grants; rows added
         * later through addEmail or addID are not entered here.
         */
        Map<User, ACLTableRow> userRows = new HashMap<User, ACLTableRow>();

        /**
         * Accepts null and then starts empty. Only User grantees other than the ACL owner,
         * compared by ID, become rows, so group grantees are not shown. Several grants for one
         * user merge into a single row: WRITE plus READ gives read and write. WRITE_ACP sets
         * share, FULL_CONTROL sets all three, and other permissions leave the flags unchanged.
         */
        private ACLTableModel(ACL acl) {
            if (acl != null) {
                for (Grant grant : acl.getGrants()) {
                    if (grant.getGrantee() instanceof User && !((User) grant.getGrantee()).getId().equals(acl.getOwner().getId())) {
                        User user = (User) grant.getGrantee();
                        ACLTableRow row = userRows.get(user);
                        if (row == null) {
                            row = new ACLTableRow();
                            row.user = user;
                            rows.add(row);
                            userRows.put(user, row);
                        }
                        if (grant.getPermission() == Permission.READ) {
                            row.read = true;
                        } else if (grant.getPermission() == Permission.WRITE) {
                            row.write = true;
                        } else if (grant.getPermission() == Permission.WRITE_ACP) {
                            row.share = true;
                        } else if (grant.getPermission() == Permission.FULL_CONTROL) {
                            row.read = true;
                            row.write = true;
                            row.share = true;
                        }
                    }
                }
            }
        }

        public int getColumnCount() {
            return 4;
        }

        public int getRowCount() {
            // In private mode the grid shows no rows, but rows keeps its contents, so switching
            // back to shared or public shows them again.
            if (privateRadioButton.isSelected()) {
                return 0;
            } else {
                return rows.size();
            }
        }

        public Object getValueAt(int row, int col) {
            ACLTableRow r = rows.get(row);
            if (col == 0) {
                return r.user;
            }
            if (col == 1) {
                // Read shows true whenever the policy is public or the row has write or share,
                // because those imply reading; otherwise it shows the stored flag. A public-mode
                // row with read false still displays a tick.
                if (!publicRadioButton.isSelected() && !r.write && !r.share) {
                    return r.read;
                } else {
                    return true;
                }
            } else if (col == 2) {
                // Write is displayed as set when share is set, matching the cascade in setValueAt.
                return r.write || r.share;
            } else if (col == 3) {
                return r.share;
            }
            return null;
        }

        @Override
        public Class getColumnClass(int c) {
            if (c == 0) {
                return String.class;
            } else {
                return Boolean.class;
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // The user column is never editable, and Read is locked in public mode because it is
            // always shown as true there.
            if (col == 0) {
                return false;
            }
            if (publicRadioButton.isSelected() && col == 1) {
                return false;
            }
            return true;
        }

        /**
         * Keeps the flags consistent as share implies write, and write implies read. Unticking
         * Read clears write and share. Ticking Write sets read, and unticking it clears share.
         * Ticking Share sets write and read. The row is redrawn whenever other columns change as a
         * result.
         */
        @Override
        public void setValueAt(Object value, int row, int col) {
            ACLTableRow r = rows.get(row);
            if (col == 1) {
                r.read = (Boolean) value;
                if (!r.read) {
                    r.write = false;
                    r.share = false;
                    fireTableRowsUpdated(row, row);
                }
            } else if (col == 2) {
                r.write = (Boolean) value;
                if (r.write) {
                    r.read = true;
                } else {
                    r.share = false;
                }
                fireTableRowsUpdated(row, row);
            } else if (col == 3) {
                r.share = (Boolean) value;
                if (r.share) {
                    r.write = true;
                    r.read = true;
                    fireTableRowsUpdated(row, row);
                }
            }
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * Appends a row for a user known only by email address, with read preselected; the new
         * last index, size minus one, is reported as inserted.
         */
        public void addEmail(String address) {
            User user = new User();
            user.setEmailAddress(address);
            ACLTableRow row = new ACLTableRow();
            row.user = user;
            row.read = true;
            rows.add(row);
            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }

        /**
         * Same as addEmail but identifies the user by ID instead of email.
         */
        public void addID(String id) {
            User user = new User();
            user.setId(id);
            ACLTableRow row = new ACLTableRow();
            row.user = user;
            row.read = true;
            rows.add(row);
            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }

        /**
         * Sorts the indices and removes from the highest down so each removal does not shift the
         * indices still to be removed; for selection {3, 1}, index 3 is removed before index 1.
         * The array passed in is sorted in place.
         */
        public void remove(int[] selectedRows) {
            Arrays.sort(selectedRows);
            for (int i = selectedRows.length - 1; i >= 0; i--) {
                rows.remove(selectedRows[i]);
            }
            fireTableDataChanged();
        }

        /**
         * Fires a full data change so the table rereads the row count and every value after a
         * policy change.
         */
        public void refresh() {
            fireTableDataChanged();
        }
    }

    /**
     * Mutable flags for one grantee; equality and hash come only from the user, so two rows for
     * the same user compare equal whatever their flags.
     */
    private static class ACLTableRow {

        private User user;

        private boolean read;

        private boolean write;

        private boolean share;

        @Override
        public boolean equals(Object o) {
            if (o instanceof ACLTableRow) {
                return ((ACLTableRow) o).user.equals(user);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return user.hashCode();
        }
    }
}
