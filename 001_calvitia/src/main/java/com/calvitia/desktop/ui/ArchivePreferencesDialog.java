/*
 * Shows a modal settings dialog for the archive in the main frame's active tab and writes the
 * edited settings back when OK is pressed. The constructor copies values from that tab's
 * ArchiveConfig and the archive description into six preference panels, which are picked from a
 * list on the left. Until the archive passphrase has been accepted, the list and OK stay disabled
 * and an authentication panel fills the right side. Every relevant edit reruns
 * validateConfiguration, which marks failing panels in the list renderer and enables OK only when
 * every check passes. doClose then saves the description, the config flags, the backup destination
 * and schedule, and any encryption change, and reopens the tab. The chosen destination (remoteURI,
 * remoteFolder) and the home folder (workingDirectory) live in fields shared by the choosers, the
 * validation and the save.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.ArchiveDescription;
import com.calvitia.archive.ArchiveManager;
import com.calvitia.archive.s3.Cloud;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.model.CloudListCellRenderer;
import com.calvitia.desktop.ui.model.IconListRenderer;
import com.calvitia.desktop.ui.model.TextFieldChangeListener;
import com.calvitia.desktop.util.PasswordUtil;
import com.calvitia.hash.Hash;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.ResourceBundle;

import javax.security.auth.login.FailedLoginException;
import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The list rows and prefPanels share index order 0..5 (Description, Home Folder, Filters, Backup,
 * Schedule, Encryption), so the renderer error indices 0, 3 and 5 used below mark the Description,
 * Backup and Encryption rows.
 */
public class ArchivePreferencesDialog extends JDialog {
    private static Logger log = LoggerFactory.getLogger(ArchivePreferencesDialog.class);
    /**
     * Values doClose stores in returnStatus; returnStatus starts at 0, so ok() is false until the
     * OK path has run.
     */
    private static int CANCEL = -1;
    private static int OK = 1;

    private static final int BACKUP_NO = 0;
    private static final int BACKUP_ONLINE = 1;
    private static final int BACKUP_FOLDER = 2;

    /**
     * Millisecond units that convert the backup interval both ways: MINUTE is 60,000, HOUR is
     * 3,600,000 and DAY is 86,400,000.
     */
    private static long MINUTE = 60 * 1000;
    private static long HOUR = 60 * MINUTE;
    private static long DAY = 24 * HOUR;

    /**
     * Validation swaps these two icons into the error labels and list rows; spacer takes the icon
     * slot when a check passes.
     */
    private ImageIcon spacer = new ImageIcon(getClass().getResource("/spacer.png"));
    private ImageIcon errorIcon = new ImageIcon(getClass().getResource("/iconError.png"));
    /**
     * Tooltip shown beside the verify field when the two passphrase entries are rejected as a
     * pair.
     */
    private String passwordError = "Please enter the same password to verify";

    /**
     * Set by doClose before the dialog is hidden and read back through ok().
     */
    private int returnStatus;
    private ArchiveConfig config;
    /**
     * The folder picked for a disk backup; set to null when an online destination is chosen.
     */
    private File remoteFolder;
    /**
     * Home folder for import and export, written to the config as a URI on OK.
     */
    private File workingDirectory;
    /**
     * Panels indexed by list position; preferenceListValueChanged and gotoPanel both index into
     * this array.
     */
    private JPanel[] prefPanels;
    private IconListRenderer listRenderer;
    private ArchiveManager manager;
    private boolean ready = false;
    /**
     * The backup destination the dialog will save; its scheme, file or https, must match the
     * selected backup radio for validation to pass.
     */
    private URI remoteURI = null;

    /**
     * Creates new form ArchivePreferencesDialog
     */
    public ArchivePreferencesDialog(Frame parent, boolean modal) {
        // Builds the widgets, then loads state from the owner frame's active tab; with no active
        // tab, config stays null, the fields keep their defaults and OK stays disabled.
        super(parent, modal);
        ResourceBundle.getBundle("CalviTiaApplication");

        initComponents();

        // Adds a copy and paste context menu to the four editable text fields.
        CopyPasteContextMenu.decorate(titleField, filterTextArea, descriptionFIeld, creatorField);

        // Cancel action, same as the cancel button
        getRootPane().getActionMap().put("Cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        // Enter presses OK, which only acts while validation has left OK enabled.
        getRootPane().setDefaultButton(okButton);
        pack();

        // Each title edit reruns validateConfiguration, including the setText below that loads the
        // stored title, so listRenderer and prefPanels must exist before that text is set.
        titleField.getDocument().addDocumentListener(validationListener);
        prefPanels = new JPanel[]{decriptionPanel, importExportPanel, filterPanel, backupPanel,
                schedulePanel, encryptionPanel};

        // One icon slot per panel row; validation resets them all to spacer and then marks failing
        // rows.
        listRenderer = new IconListRenderer(prefPanels.length);
        preferenceList.setCellRenderer(listRenderer);

        // The owner must be the application frame; the home archive manager, active tab and tab
        // label all come through it.
        CalviTiaFrame frame = (CalviTiaFrame) getOwner();
        frame.getHomeArchiveManager();
        ArchivePanel panel = frame.getActiveTab();
        if (panel != null) {
            config = panel.getArchiveConfig();

            // Copies the stored flags into the checkboxes; the full-sync box is the inverse of
            // lazy restore, so a lazy-restore config shows it unchecked.
            autoImportCheckbox.setSelected(config.isAutoImport());
            autoExportCheckBox.setSelected(config.isAutoExport());
            filterHiddenCheckBox.setSelected(config.isFilterHidden());
            filterTextArea.setText(config.getFilterSpec());
            syncFullCheckBox.setSelected(!config.isLazyRestore());

            // If the archive manager or description cannot be read, the error is logged and the
            // three description fields keep their initial empty text.
            try {

                manager = config.getArchiveManager();
                ArchiveDescription desc = manager.getArchiveDescription();
                titleField.setText(desc.getTitle());
                descriptionFIeld.setText(desc.getDescription());
                creatorField.setText(desc.getCreator());
            } catch (FailedLoginException e) {
                log.error(e.getMessage(), e);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }

            // An authenticated tab opens straight onto the first panel, since selecting index 0
            // fires preferenceListValueChanged; otherwise the authentication panel stays on the
            // right until authButtonActionPerformed accepts a passphrase.
            if (panel.isAuthenticated()) {
                preferenceList.setEnabled(true);
                okButton.setEnabled(true);
                preferenceList.setSelectedIndex(0);

            } else {
                prefSplitPane.setRightComponent(authenticatePanel);
            }

            // Without a stored working directory, the user's home directory from the "user.home"
            // property is shown and later saved.
            URI wd = config.getWorkingDirectory();
            if (wd != null) {
                workingDirectory = new File(wd);
            } else {
                workingDirectory = new File(System.getProperty("user.home"));
            }
            workingPathLabel.setText(workingDirectory.toString());
            storageLabel.setText(config.getLocalDirectory().toString());

            // The destination scheme picks the radio: file URIs become a folder path, https URIs
            // an online backup; with no destination the no-backup radio is selected, which is also
            // its default from initComponents.
            if (config.getRemoteDirectory() != null) {
                remoteURI = config.getRemoteDirectory();
                if (remoteURI.getScheme().equals("file")) {
                    remoteFolder = new File(remoteURI);
                    remoteURILabel.setText(remoteFolder.toString());
                    diskBackupRadioButton.setSelected(true);
                } else if (remoteURI.getScheme().equals("https")) {
                    remoteURILabel.setText(config.getRemoteDirectory().toString());
                    onlineBackupRadioButton.setSelected(true);
                }
            } else {
                noBackupRadioButton.setSelected(true);
            }
            // A positive timestamp produces, for example, "Last backup completed Mar 04, 2021
            // 09:15 PM", or "failed" in its place when an error is stored; zero or less reads
            // "Never backed up".
            long lastBackup = config.getLastBackupTime();
            if (lastBackup > 0) {
                String intro = config.getLastBackupError() == null ?
                        "Last backup completed " : "Last backup failed ";
                backupStatusLabel.setText(intro + new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(lastBackup)));
            } else {
                backupStatusLabel.setText("Never backed up");
            }
            // The schedule error icon is hidden when there is no stored error; otherwise its
            // tooltip carries the stored error text.
            if (config.getLastBackupError() == null) {
                scheduleErrorIcon.setVisible(false);
            } else {
                scheduleErrorIcon.setToolTipText(config.getLastBackupError());
            }

            // Converts milliseconds to the largest readable unit: 45 minutes stays 45 minute(s);
            // 180 minutes exceeds 120 and becomes 3 hour(s); 2880 minutes is 48 hours, divisible
            // by 24, so 2 day(s); 150 hours exceeds 120 and truncates to 6 day(s), losing the
            // 6-hour remainder.
            long interval = config.getBackupInterval();
            if (interval > 0) {
                long val = interval / MINUTE;
                int index = 2; //minutes
                if (val > 120) {
                    index = 1; // hours
                    val = val / 60;
                    if (val > 120 || (val % 24) == 0) {
                        index = 0; // days
                        val = val / 24;
                    }
                }
                // Index 0, 1 and 2 follow the combo order day(s), hour(s), minute(s), the same
                // order doClose uses to multiply back.
                intervalUnitComboBox.setSelectedIndex(index);
                intervalSpinner.setValue((int) val);
                // Only a positive stored interval ticks the schedule checkbox; zero or negative
                // leaves scheduling off.
                scheduleCheckBox.setSelected(true);

            }

            rememberCheckbox.setSelected(config.isRememberKey());
            // First full validation, so loaded values that fail a check are marked before the
            // dialog is shown.
            validateConfiguration();
        }
        setLocationRelativeTo(parent);

        ready = true;

    }

    /**
     * Recomputes every marker from scratch: all row icons are reset to spacer, then the title, the
     * backup destination and the encryption fields are checked in turn, and OK is enabled only
     * when all three pass.
     */
    private void validateConfiguration() {

        boolean ok = true;
        listRenderer.setAll(spacer);
        // A title of only spaces, such as "   ", trims to length 0 and fails.
        if (titleField.getText().trim().length() == 0){
            ok = false;
            listRenderer.setError(0);
            titleErrorLabel.setIcon(errorIcon);
            titleErrorLabel.setToolTipText("Cannot have an empty archive title");
        }
        else{
            titleErrorLabel.setIcon(spacer);
            titleErrorLabel.setToolTipText(null);
        }
        // Clears any cloud icon from an earlier run; the online lookup below may set a fresh one.
        remoteURILabel.setIcon(null);
        // With no backup there is nothing to choose or restore from, so the location button and
        // full-sync option are disabled and the backup row cannot fail.
        if (noBackupRadioButton.isSelected()){
            remoteURILabel.setText("-");
            changeLocationButton.setEnabled(false);
            createRemoteErrorIcon.setIcon(spacer);
            createRemoteErrorIcon.setToolTipText(null);
            syncFullCheckBox.setEnabled(false);
        }
        else{
            changeLocationButton.setEnabled(true);
            syncFullCheckBox.setEnabled(true);
            // A destination only passes when its scheme matches the selected radio; for example, a
            // file URI kept from before while the online radio is now selected is marked as an
            // error.
            if (remoteURI != null) {
                if ((remoteURI.getScheme().equals("https") && onlineBackupRadioButton.isSelected())
                        || (remoteURI.getScheme().equals("file") && diskBackupRadioButton.isSelected())) {
                    createRemoteErrorIcon.setIcon(spacer);
                    if (remoteURI.getScheme().equals("https")) {
                        // The title is captured now so the asynchronous label update uses the
                        // value present when this validation ran.
                        final String aname = titleField.getText();
                        // Interim text that stays if the cloud lookup fails.
                        remoteURILabel.setText("... / ".concat(aname));
                        // prep looks up the cloud for the destination and its icon; run rewrites
                        // the label as "<cloud id> / <title>" with that icon, and does nothing
                        // when the lookup left cloud null.
                        UIService.submit(new UITask() {
                                Cloud cloud;
                                private ImageIcon icon;

                                public void run() {
                                    if (cloud != null) {
                                        remoteURILabel.setText(cloud.getMetadata().getId() + " / ".concat(aname));
                                        remoteURILabel.setIcon(icon);

                                    }

                                }
                                public void prep() {
                                    try {

                                        cloud = ((CalviTiaFrame) getOwner()).getHomeArchiveManager().getCloudManager().getCloud(remoteURI.resolve("/"));
                                        icon = CloudListCellRenderer.getCloudIcon(cloud);

                                    } catch (IOException e) {
                                        // A failed lookup is only logged; cloud stays null and run
                                        // leaves the label as is.
                                        log.error("Error looking up cloud", e);
                                    }
                                }
                            }

                        );
                    } else {
                        // File destinations show the URI text, for example file:/backups/photos/.
                        remoteURILabel.setText(remoteURI.toString());
                    }
                    createRemoteErrorIcon.setToolTipText(null);
                } else {
                    // Scheme and radio disagree, so the Backup row is marked and OK will stay
                    // disabled.
                    ok = false;
                    listRenderer.setError(3);
                    createRemoteErrorIcon.setIcon(errorIcon);
                    createRemoteErrorIcon.setToolTipText("Select a backup destination for this archive");
                    remoteURILabel.setText("...");

                }
            } else {
                // A backup radio is selected but no destination has been chosen yet.
                ok = false;
                listRenderer.setError(3);
                createRemoteErrorIcon.setIcon(errorIcon);
                createRemoteErrorIcon.setToolTipText("Select a backup destination for this archive");
                remoteURILabel.setText("...");

            }
        }
        // Short-circuit: when an earlier check already failed, validateEncryptionSettings is not
        // called, so the encryption controls and their marker are not refreshed in this pass.
        ok = ok && validateEncryptionSettings();

        // Repaints the list so icon changes in the renderer become visible.
        preferenceList.repaint();
        okButton.setEnabled(ok);
    }

    /**
     * Works in two stages: the account password decides whether the encryption controls are
     * unlocked, then, if unlocked, the passphrase pair is checked; only a rejected pair returns
     * false.
     */
    private boolean validateEncryptionSettings(){
        boolean ok = true;

        // validateAccountPassword derives and checks a key on each call, so every validation pass
        // retries whatever is in the account field.
        if (validateAccountPassword()){
          // Once the account password is accepted, its field and button are disabled so the value
          // that unlocked the controls stays in place.
          authEncryptionButton.setEnabled(false);
          authPasswordField.setEnabled(false);
          authEncryptionErrorLabel.setIcon(spacer);
          authEncryptionErrorLabel.setToolTipText(null);
          passwordField.setEnabled(true);
          verifyField.setEnabled(true);
          noEncryptionOption.setEnabled(true);
          encryptOption.setEnabled(true);
          verifyPasswordLabel.setEnabled(true);
          rememberCheckbox.setEnabled(true);
        }
        else{
          // Locked state: encryption choices cannot be edited and no passphrase error is shown.
          passwordField.setEnabled(false);
          verifyField.setEnabled(false);
          noEncryptionOption.setEnabled(false);
          encryptOption.setEnabled(false);
          verifyPasswordLabel.setEnabled(false);
          rememberCheckbox.setEnabled(false);
          verifyErrorLabel.setIcon(spacer);
          verifyErrorLabel.setToolTipText(null);
        }

        // The enabled state of passwordField carries the first stage's result into this second
        // stage.
        if (passwordField.isEnabled()){
            // Choosing no encryption disables the passphrase fields again, and no pair check is
            // made.
            if (noEncryptionOption.isSelected()){
                verifyErrorLabel.setIcon(spacer);
                verifyErrorLabel.setToolTipText(null);
                passwordField.setEnabled(false);
                verifyField.setEnabled(false);
                verifyPasswordLabel.setEnabled(false);
                rememberCheckbox.setEnabled(false);
            }
            else if ((passwordField.getPassword().length > 0 || verifyField.getPassword().length > 0)
                  && ! CalviTiaFrame.verifyPassword (passwordField, verifyField)){
                ok = false;
                verifyErrorLabel.setIcon(errorIcon);
                verifyErrorLabel.setToolTipText(passwordError);
                listRenderer.setError(5);
            }
            else{
                verifyErrorLabel.setIcon(spacer);
                verifyErrorLabel.setToolTipText(null);
            }
        }
        else {

            // While locked, the radios mirror the archive's current state: no stored key selects
            // "Do not encrypt", otherwise the passphrase option.
            if (config.getEncryption() == null)
              noEncryptionOption.setSelected(true);

            else
              encryptOption.setSelected(true);
        }
        return ok;
    }

    /**
     * Returns true only when a key derived from the account password and the home archive
     * manager's salt passes validateKey; an empty field returns false without trying, and any
     * exception from lookup, derivation or validation also returns false.
     */
    private boolean validateAccountPassword(){
        if (accountPasswordField.getPassword().length > 0)  {

            try{
                ArchiveManager am = ((CalviTiaFrame) getOwner()).getHomeArchiveManager().getManager();
                // derive the key from the password and the salt
                Key tk = PasswordUtil.getKey(accountPasswordField.getPassword(), am.getSalt());
                am.validateKey(tk);
                return true;

            }catch (Exception e){
                return false;

            }
        }
        else
            return false;

    }
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    //GEN-BEGIN:initComponents
    private void initComponents() {
        // Creates every widget before any layout refers to it; the action listeners attached here
        // route to the handler methods further down.
        decriptionPanel = new JPanel();
        headerLabel = new JLabel();
        creatorField = new JTextField();
        titleField = new JTextField();
        jLabel4 = new JLabel();
        jLabel1 = new JLabel();
        jScrollPane2 = new JScrollPane();
        descriptionFIeld = new JTextArea();
        jLabel5 = new JLabel();
        jLabel3 = new JLabel();
        storageLabel = new JLabel();
        titleErrorLabel = new JLabel();
        authenticatePanel = new JPanel();
        jLabel2 = new JLabel();
        authPasswordField = new JPasswordField();
        authButton = new JButton();
        encryptionPanel = new JPanel();
        rememberCheckbox = new JCheckBox();
        passwordField = new JPasswordField();
        verifyField = new JPasswordField();
        encryptOption = new JRadioButton();
        noEncryptionOption = new JRadioButton();
        verifyPasswordLabel = new JLabel();
        verifyErrorLabel = new JLabel();
        jLabel13 = new JLabel();
        jLabel8 = new JLabel();
        accountPasswordField = new JPasswordField();
        jSeparator1 = new JSeparator();
        authEncryptionButton = new JButton();
        authEncryptionErrorLabel = new JLabel();
        locationPanel = new JPanel();
        createLocalErrorIcon = new JLabel();
        jLabel6 = new JLabel();
        browseLocationButton = new JButton();
        jLabel7 = new JLabel();
        importExportPanel = new JPanel();
        autoImportCheckbox = new JCheckBox();
        workingPathLabel = new JLabel();
        browseWorkingButton = new JButton();
        jLabel9 = new JLabel();
        headerLabel1 = new JLabel();
        jSeparator3 = new JSeparator();
        autoExportCheckBox = new JCheckBox();
        jLabel15 = new JLabel();
        filterPanel = new JPanel();
        filterHiddenCheckBox = new JCheckBox();
        jLabel11 = new JLabel();
        jScrollPane3 = new JScrollPane();
        filterTextArea = new JTextArea();
        jLabel14 = new JLabel();
        backupPanel = new JPanel();
        syncFullCheckBox = new JCheckBox();
        changeLocationButton = new JButton();
        remoteURILabel = new JLabel();
        headerLabel2 = new JLabel();
        createRemoteErrorIcon = new JLabel();
        jSeparator2 = new JSeparator();
        jLabel12 = new JLabel();
        noBackupRadioButton = new JRadioButton();
        onlineBackupRadioButton = new JRadioButton();
        diskBackupRadioButton = new JRadioButton();
        jSeparator4 = new JSeparator();
        jLabel10 = new JLabel();
        schedulePanel = new JPanel();
        intervalUnitComboBox = new JComboBox<>();
        backupStatusLabel = new JLabel();
        scheduleErrorIcon = new JLabel();
        intervalSpinner = new JSpinner();
        scheduleCheckBox = new JCheckBox();
        headerLabel3 = new JLabel();
        encryptionButtonGroup = new ButtonGroup();
        backupButtonGroup = new ButtonGroup();
        prefSplitPane = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        preferenceList = new JList<>();
        cancelButton = new JButton();
        okButton = new JButton();

        // Preferred size for the description panel as it sits on the right side of the split pane.
        decriptionPanel.setPreferredSize(new Dimension(227, 326));
        headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize()+3f));
        headerLabel.setText("Description");

        jLabel4.setText("Description");

        jLabel1.setText("Title");

        descriptionFIeld.setColumns(20);
        descriptionFIeld.setLineWrap(true);
        descriptionFIeld.setRows(5);
        descriptionFIeld.setPreferredSize(new Dimension(240, 75));
        jScrollPane2.setViewportView(descriptionFIeld);

        jLabel5.setText("Creator");

        jLabel3.setText("Storage location");

        storageLabel.setText("/really/long/path/to/archive/folder");

        // Starts with the error icon; validateConfiguration switches it to spacer once the title
        // is non-blank.
        titleErrorLabel.setIcon(new ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N

        // Labels are indented 12 pixels and the fields 52, so each field sits under and to the
        // right of its caption.
        GroupLayout decriptionPanelLayout = new GroupLayout(decriptionPanel);
        decriptionPanel.setLayout(decriptionPanelLayout);
        decriptionPanelLayout.setHorizontalGroup(
            decriptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(decriptionPanelLayout.createSequentialGroup()
                .add(decriptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(decriptionPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(decriptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(decriptionPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(jLabel1))
                            .add(headerLabel)
                            .add(decriptionPanelLayout.createSequentialGroup()
                                .add(titleErrorLabel)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(titleField, GroupLayout.DEFAULT_SIZE, 184, Short.MAX_VALUE))
                            .add(decriptionPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(decriptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jLabel4)
                                    .add(jLabel5)
                                    .add(jLabel3)))))
                    .add(decriptionPanelLayout.createSequentialGroup()
                        .add(52, 52, 52)
                        .add(creatorField, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE))
                    .add(decriptionPanelLayout.createSequentialGroup()
                        .add(52, 52, 52)
                        .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE))
                    .add(decriptionPanelLayout.createSequentialGroup()
                        .add(52, 52, 52)
                        .add(storageLabel, GroupLayout.PREFERRED_SIZE, 172, Short.MAX_VALUE)))
                .addContainerGap())
        );
        decriptionPanelLayout.setVerticalGroup(
            decriptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(decriptionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(headerLabel)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(decriptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(titleErrorLabel)
                    .add(titleField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel5)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(creatorField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabel4)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(jLabel3)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(storageLabel)
                .addContainerGap(8, Short.MAX_VALUE))
        );

        // The HTML wrapper lets the label wrap inside the authentication panel's width.
        jLabel2.setText("<html>Confirm the archive passphrase to unlock preferences</html>");

        authButton.setText("Authenticate");
        // Runs the passphrase check that unlocks the list and OK button.
        authButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                authButtonActionPerformed(evt);
            }
        });

        GroupLayout authenticatePanelLayout = new GroupLayout(authenticatePanel);
        authenticatePanel.setLayout(authenticatePanelLayout);
        authenticatePanelLayout.setHorizontalGroup(
            authenticatePanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(authenticatePanelLayout.createSequentialGroup()
                .add(authenticatePanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(authenticatePanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(jLabel2, GroupLayout.DEFAULT_SIZE, 248, Short.MAX_VALUE))
                    .add(authenticatePanelLayout.createSequentialGroup()
                        .add(24, 24, 24)
                        .add(authenticatePanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(authButton)
                            .add(authPasswordField, GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE))))
                .addContainerGap())
        );
        authenticatePanelLayout.setVerticalGroup(
            authenticatePanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(authenticatePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel2)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(authPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(authButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        rememberCheckbox.setText("Remember this passphrase");

        // The two encryption radios share a group, so selecting one clears the other; "Do not
        // encrypt" is the default until validation sets the radios from the config.
        encryptionButtonGroup.add(encryptOption);
        encryptOption.setText("Use a passphrase to encrypt this archive");
        encryptOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                encryptOptionActionPerformed(evt);
            }
        });

        encryptionButtonGroup.add(noEncryptionOption);
        noEncryptionOption.setSelected(true);
        noEncryptionOption.setText("Do not encrypt this archive");
        noEncryptionOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                noEncryptionOptionActionPerformed(evt);
            }
        });

        verifyPasswordLabel.setText("Verify the passphrase");

        verifyErrorLabel.setIcon(new ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N

        jLabel13.setFont(jLabel13.getFont().deriveFont(jLabel13.getFont().getSize()+3f));
        jLabel13.setText("Encryption");

        jLabel8.setText("Enter your account password to make changes");

        // Pressing Enter in the account field reruns validation, which is how the encryption
        // controls get unlocked.
        accountPasswordField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                accountPasswordFieldActionPerformed(evt);
            }
        });

        // This button adds no work of its own; the full validation it triggers tries the account
        // password.
        authEncryptionButton.setText("Authenticate");
        authEncryptionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                authEncryptionButtonActionPerformed(evt);
            }
        });

        // Starts with the error icon and a hint tooltip; it is set to spacer once the account
        // password is accepted.
        authEncryptionErrorLabel.setIcon(new ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N
        authEncryptionErrorLabel.setToolTipText("Enter your account password to unlock encryption options for this archive");

        // Passphrase edits revalidate at once, so the mismatch marker follows typing.
        passwordField.getDocument().addDocumentListener(validationListener);
        verifyField.getDocument().addDocumentListener(validationListener);

        GroupLayout encryptionPanelLayout = new GroupLayout(encryptionPanel);
        encryptionPanel.setLayout(encryptionPanelLayout);
        encryptionPanelLayout.setHorizontalGroup(
            encryptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(encryptionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(encryptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel13)
                    .add(encryptionPanelLayout.createSequentialGroup()
                        .add(authEncryptionErrorLabel)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(encryptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabel8)
                            .add(encryptionPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(encryptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                    .add(authEncryptionButton)
                                    .add(accountPasswordField, GroupLayout.DEFAULT_SIZE, 301, Short.MAX_VALUE)))))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE)
                    .add(encryptionPanelLayout.createSequentialGroup()
                        .add(verifyErrorLabel)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(encryptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(verifyField, GroupLayout.DEFAULT_SIZE, 313, Short.MAX_VALUE)
                            .add(passwordField, GroupLayout.DEFAULT_SIZE, 313, Short.MAX_VALUE)
                            .add(rememberCheckbox)
                            .add(verifyPasswordLabel)))
                    .add(encryptionPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(encryptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(encryptOption)
                            .add(noEncryptionOption))))
                .addContainerGap())
        );
        encryptionPanelLayout.setVerticalGroup(
            encryptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(encryptionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel13)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel8)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(encryptionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(encryptionPanelLayout.createSequentialGroup()
                        .add(accountPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(authEncryptionButton))
                    .add(authEncryptionErrorLabel))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(noEncryptionOption)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(encryptOption)
                .add(16, 16, 16)
                .add(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(verifyPasswordLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(encryptionPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(verifyErrorLabel)
                    .add(verifyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(rememberCheckbox)
                .addContainerGap(16, Short.MAX_VALUE))
        );

        createLocalErrorIcon.setIcon(new ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N
        // The same resource bundle supplies the backup header, tooltips, the schedule option text
        // and the button labels below.
        ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
        createLocalErrorIcon.setToolTipText(bundle.getString("CREATE_LOCAL_ERROR_TEXT"));

        jLabel6.setText("Archive Location");

        browseLocationButton.setText("Browse");

        jLabel7.setText("/path/to/archive");

        GroupLayout locationPanelLayout = new GroupLayout(locationPanel);
        locationPanel.setLayout(locationPanelLayout);
        locationPanelLayout.setHorizontalGroup(
            locationPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(locationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(locationPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel6)
                    .add(locationPanelLayout.createSequentialGroup()
                        .add(createLocalErrorIcon)
                        .add(12, 12, 12)
                        .add(locationPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(browseLocationButton)
                            .add(jLabel7, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE))))
                .addContainerGap())
        );
        locationPanelLayout.setVerticalGroup(
            locationPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(locationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel6)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(locationPanelLayout.createParallelGroup(GroupLayout.TRAILING, false)
                    .add(jLabel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(createLocalErrorIcon, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(browseLocationButton)
                .addContainerGap(88, Short.MAX_VALUE))
        );

        // The handler does nothing; the checkbox state is only read when OK is pressed.
        autoImportCheckbox.setText("Import all files from home folder ");
        autoImportCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                autoImportCheckboxActionPerformed(evt);
            }
        });

        workingPathLabel.setText("/path/to/root/folder");

        browseWorkingButton.setText("Browse to change\n");
        browseWorkingButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseWorkingButtonActionPerformed(evt);
            }
        });

        // Caption above the home folder path and its Browse button.
        jLabel9.setText("Default folder for importing and exporting files");

        headerLabel1.setFont(headerLabel1.getFont().deriveFont(headerLabel1.getFont().getSize()+3f));
        headerLabel1.setText("Home Folder");

        autoExportCheckBox.setText("Export files in archive to home folder");
        autoExportCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                autoExportCheckBoxActionPerformed(evt);
            }
        });

        jLabel15.setText("Automatic sync options");

        GroupLayout importExportPanelLayout = new GroupLayout(importExportPanel);
        importExportPanel.setLayout(importExportPanelLayout);
        importExportPanelLayout.setHorizontalGroup(
            importExportPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(importExportPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(importExportPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(headerLabel1)
                    .add(importExportPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(importExportPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabel9)
                            .add(importExportPanelLayout.createSequentialGroup()
                                .add(24, 24, 24)
                                .add(importExportPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                    .add(browseWorkingButton)
                                    .add(workingPathLabel, GroupLayout.PREFERRED_SIZE, 184, GroupLayout.PREFERRED_SIZE)))
                            .add(jSeparator3, GroupLayout.PREFERRED_SIZE, 216, GroupLayout.PREFERRED_SIZE)
                            .add(jLabel15)
                            .add(importExportPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(importExportPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                    .add(autoExportCheckBox)
                                    .add(autoImportCheckbox))))))
                .addContainerGap(52, Short.MAX_VALUE))
        );
        importExportPanelLayout.setVerticalGroup(
            importExportPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(importExportPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(headerLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel9)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(workingPathLabel)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(browseWorkingButton)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel15)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(autoImportCheckbox)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(autoExportCheckBox)
                .addContainerGap(28, Short.MAX_VALUE))
        );

        // Defaults to checked but the constructor replaces it with the stored filter flag.
        filterHiddenCheckBox.setSelected(true);
        filterHiddenCheckBox.setText("Ignore hidden files and folders");
        filterHiddenCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                filterHiddenCheckBoxActionPerformed(evt);
            }
        });

        // The text area below takes the name filter spec, saved verbatim through setFilterSpec.
        jLabel11.setText("Ignore files and folders by name");

        filterTextArea.setColumns(20);
        filterTextArea.setRows(5);
        jScrollPane3.setViewportView(filterTextArea);

        jLabel14.setFont(jLabel14.getFont().deriveFont(jLabel14.getFont().getSize()+3f));
        jLabel14.setText("Filters");

        GroupLayout filterPanelLayout = new GroupLayout(filterPanel);
        filterPanel.setLayout(filterPanelLayout);
        filterPanelLayout.setHorizontalGroup(
            filterPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(filterPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(filterPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel11)
                    .add(filterHiddenCheckBox)
                    .add(GroupLayout.TRAILING, filterPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE))
                    .add(jLabel14))
                .addContainerGap())
        );
        filterPanelLayout.setVerticalGroup(
            filterPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, filterPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel14)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(filterHiddenCheckBox)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabel11)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(52, Short.MAX_VALUE))
        );

        // Checked means lazy restore is off in the saved config.
        syncFullCheckBox.setText("Aggressive Restore");
        syncFullCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                syncFullCheckBoxActionPerformed(evt);
            }
        });

        // Opens the chooser that matches the selected backup radio.
        changeLocationButton.setText("Change Backup Location");
        changeLocationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changeLocationButtonActionPerformed(evt);
            }
        });

        // Always overwritten by the constructor or validateConfiguration before it is visible with
        // a loaded config.
        remoteURILabel.setText("REally really really really really long frigging url that goes on forever");

        headerLabel2.setFont(headerLabel2.getFont().deriveFont(headerLabel2.getFont().getSize()+3f));
        headerLabel2.setText(bundle.getString("CONFIGURE_BACKUP_DIALOG_TITLE"));

        createRemoteErrorIcon.setIcon(new ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N
        createRemoteErrorIcon.setToolTipText(bundle.getString("CONFIGURE_BACKUP_REMOTE_ERROR_HINT"));

        jLabel12.setText("<html>Download the full backup to local storage right away.</html>");

        // The three backup radios share a group; no backup is selected until the constructor finds
        // a stored destination.
        backupButtonGroup.add(noBackupRadioButton);
        noBackupRadioButton.setSelected(true);
        noBackupRadioButton.setText("Do not backup this archive");
        noBackupRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                noBackupRadioButtonActionPerformed(evt);
            }
        });

        backupButtonGroup.add(onlineBackupRadioButton);
        onlineBackupRadioButton.setText("Backup to CalviTia Archives Online");
        // Selecting online backup immediately opens the cloud chooser.
        onlineBackupRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onlineBackupRadioButtonActionPerformed(evt);
            }
        });

        backupButtonGroup.add(diskBackupRadioButton);
        diskBackupRadioButton.setText("Backup to local or network disk");
        // Selecting disk backup immediately opens the folder chooser.
        diskBackupRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                diskBackupRadioButtonActionPerformed(evt);
            }
        });

        jLabel10.setFont(jLabel10.getFont().deriveFont(jLabel10.getFont().getSize()+2f));
        jLabel10.setText("Backup Location");

        GroupLayout backupPanelLayout = new GroupLayout(backupPanel);
        backupPanel.setLayout(backupPanelLayout);
        backupPanelLayout.setHorizontalGroup(
            backupPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(backupPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(backupPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(backupPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(jLabel10))
                    .add(headerLabel2)
                    .add(backupPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(backupPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(onlineBackupRadioButton)
                            .add(noBackupRadioButton)
                            .add(diskBackupRadioButton)))
                    .add(backupPanelLayout.createSequentialGroup()
                        .add(createRemoteErrorIcon)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(backupPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(remoteURILabel, GroupLayout.PREFERRED_SIZE, 235, Short.MAX_VALUE)
                            .add(changeLocationButton)))
                    .add(GroupLayout.TRAILING, jSeparator2, GroupLayout.DEFAULT_SIZE, 269, Short.MAX_VALUE)
                    .add(jSeparator4, GroupLayout.DEFAULT_SIZE, 269, Short.MAX_VALUE)
                    .add(backupPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(backupPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(backupPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(syncFullCheckBox))
                            .add(jLabel12, GroupLayout.DEFAULT_SIZE, 257, Short.MAX_VALUE))))
                .addContainerGap())
        );
        backupPanelLayout.setVerticalGroup(
            backupPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(backupPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(headerLabel2)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(noBackupRadioButton)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(onlineBackupRadioButton)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(diskBackupRadioButton)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jSeparator4, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabel10)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(backupPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(createRemoteErrorIcon)
                    .add(remoteURILabel, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(changeLocationButton)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabel12)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(syncFullCheckBox)
                .addContainerGap())
        );

        // Index order day(s), hour(s), minute(s) must agree with the constructor's conversion and
        // the switch in doClose.
        intervalUnitComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"day(s)", "hour(s)", "minute(s)"}));

        backupStatusLabel.setText("Time to next backup, or error message");

        scheduleErrorIcon.setIcon(new ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N
        scheduleErrorIcon.setToolTipText(bundle.getString("CONFIGURE_BACKUP_REMOTE_ERROR_HINT"));

        // Interval counts from 1 to 60 in steps of 1, starting at 1.
        intervalSpinner.setModel(new SpinnerNumberModel(1, 1, 60, 1));

        scheduleCheckBox.setText(bundle.getString("CONFIGURE_BACKUP_SCHEDULE_INTERVAL_OPTION"));

        headerLabel3.setFont(headerLabel3.getFont().deriveFont(headerLabel3.getFont().getSize()+3f));
        headerLabel3.setText("Schedule");

        GroupLayout schedulePanelLayout = new GroupLayout(schedulePanel);
        schedulePanel.setLayout(schedulePanelLayout);
        schedulePanelLayout.setHorizontalGroup(
            schedulePanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 330, Short.MAX_VALUE)
            .add(schedulePanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(schedulePanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(schedulePanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(headerLabel3)
                        .add(schedulePanelLayout.createSequentialGroup()
                            .add(12, 12, 12)
                            .add(schedulePanelLayout.createParallelGroup(GroupLayout.LEADING)
                                .add(schedulePanelLayout.createSequentialGroup()
                                    .add(scheduleCheckBox)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(intervalSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(intervalUnitComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .add(schedulePanelLayout.createSequentialGroup()
                                    .add(scheduleErrorIcon)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(backupStatusLabel)))
                            .addPreferredGap(LayoutStyle.RELATED)))
                    .addContainerGap()))
            );
        schedulePanelLayout.setVerticalGroup(
            schedulePanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 135, Short.MAX_VALUE)
            .add(schedulePanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(schedulePanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(headerLabel3)
                    .add(21, 21, 21)
                    .add(schedulePanelLayout.createParallelGroup(GroupLayout.BASELINE)
                        .add(scheduleCheckBox)
                        .add(intervalSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(intervalUnitComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.UNRELATED)
                    .add(schedulePanelLayout.createParallelGroup(GroupLayout.BASELINE)
                        .add(scheduleErrorIcon)
                        .add(backupStatusLabel, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(20, Short.MAX_VALUE)))
            );

        // Closing from the title bar disposes the dialog; settings are only written by the doClose
        // path.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Archive Settings");

        // Divider at 190 pixels, matching the preferred width of the list's scroll pane.
        prefSplitPane.setDividerLocation(190);

        jScrollPane1.setPreferredSize(new Dimension(190, 242));

        // Row labels in the same order as prefPanels; getPreferencePanels returns these strings.
        preferenceList.setModel(new AbstractListModel() {
            String[] strings = { "Description", "Home Folder", "Filters", "Backup", "Schedule", "Encryption" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        preferenceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Disabled until the constructor or authButtonActionPerformed unlocks it.
        preferenceList.setEnabled(false);
        // Fixed 30-pixel rows leave room for the renderer's status icons.
        preferenceList.setFixedCellHeight(30);
        preferenceList.setMaximumSize(new Dimension(200, 112));
        preferenceList.setPreferredSize(new Dimension(180, 112));
        // Selecting a row swaps the matching panel into the split pane.
        preferenceList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                preferenceListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(preferenceList);

        prefSplitPane.setLeftComponent(jScrollPane1);

        cancelButton.setText(bundle.getString("CANCEL_BUTTON"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(bundle.getString("OK_BUTTON"));
        // OK starts disabled; authentication and validation enable it.
        okButton.setEnabled(false);
        okButton.setSelected(true);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        // Cancel and OK sit right-aligned beneath the split pane, which takes the rest of the
        // space.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(582, Short.MAX_VALUE)
                .add(cancelButton)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(okButton)
                .addContainerGap())
            .add(prefSplitPane, GroupLayout.DEFAULT_SIZE, 755, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(prefSplitPane, GroupLayout.DEFAULT_SIZE, 377, Short.MAX_VALUE)
                .add(12, 12, 12)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(okButton)
                    .add(cancelButton))
                .addContainerGap())
        );

        // Sizes the dialog to its preferred layout; the constructor packs again after the action
        // map is set.
        pack();
    }//GEN-END:initComponents

    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Hides and disposes the dialog; with CANCEL nothing is saved.
        doClose(CANCEL);
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        doClose(OK);
    }//GEN-LAST:event_okButtonActionPerformed

    private void preferenceListValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_preferenceListValueChanged
        // Shows the panel at the selected row; indices outside prefPanels are ignored.
        int i = preferenceList.getSelectedIndex();
        // -1 when the selection is cleared
        if (i >= 0 && i < prefPanels.length) {
            prefSplitPane.setRightComponent(prefPanels[i]);
        }
    }//GEN-LAST:event_preferenceListValueChanged

    private void authButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_authButtonActionPerformed
        // An empty passphrase field does nothing.
        if (authPasswordField.getPassword().length > 0) {
            try {
                // can throw an exception if password is invalid

                ArchiveManager am = config.getArchiveManager();
                // Derives a key from the entered passphrase and this archive's salt, then has the
                // archive manager validate it.
                Key tk = PasswordUtil.getKey(authPasswordField.getPassword(), am.getSalt());
                am.validateKey(tk);
                // The accepted key is kept on the config, where later validation reads it to
                // choose the encryption radio.
                config.setEncryption(tk);

                preferenceList.setEnabled(true);
                okButton.setEnabled(true);
                preferenceList.setSelectedIndex(0);
                if (config.getEncryption() == null)
                    noEncryptionOption.setSelected(true);
                else
                    noEncryptionOption.setSelected(false);
                // Full validation sets the markers and the OK state for the values now unlocked.
                validateConfiguration();
            } catch (Exception e) {
                // Any failure, including a rejected passphrase, clears the field and leaves the
                // dialog locked.
                authPasswordField.setText("");
            }
        }
    }//GEN-LAST:event_authButtonActionPerformed

    private void autoImportCheckboxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_autoImportCheckboxActionPerformed
    }//GEN-LAST:event_autoImportCheckboxActionPerformed

    private void filterHiddenCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_filterHiddenCheckBoxActionPerformed
    }//GEN-LAST:event_filterHiddenCheckBoxActionPerformed

    private void syncFullCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_syncFullCheckBoxActionPerformed
    }//GEN-LAST:event_syncFullCheckBoxActionPerformed

    private void changeLocationButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_changeLocationButtonActionPerformed
        // The button is disabled while no backup is selected, so only these two cases arise.
        if (diskBackupRadioButton.isSelected()) {
            remoteFileChooser();
        } else if (onlineBackupRadioButton.isSelected()) {
            remoteCloudChooser();
        }
    }//GEN-LAST:event_changeLocationButtonActionPerformed

    private void encryptOptionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_encryptOptionActionPerformed
        // Refreshes the enabled state of the passphrase fields for the chosen radio.
        validateEncryptionSettings();

    }//GEN-LAST:event_encryptOptionActionPerformed

    private void noEncryptionOptionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_noEncryptionOptionActionPerformed
        validateEncryptionSettings();
    }//GEN-LAST:event_noEncryptionOptionActionPerformed

    private void browseWorkingButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browseWorkingButtonActionPerformed
        // Directory chooser for the home folder, opened modal on the main frame.
        FileChooserDialog fcd = new FileChooserDialog((CalviTiaFrame) getOwner(), true);
        fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
        fcd.setTitle("Choose Import/Export  Folder");
        fcd.setHelp("Create or choose a folder to act as the logical root of this archive and default import/export directory");
        fcd.setReadOnly(false);
        // Any directory is accepted except one that ArchiveManager recognises as an archive; plain
        // files are rejected.
        fcd.setSelectionFilter(new FileFilter() {
            public boolean accept(File dir) {
                if (dir.isDirectory()) {
                    return !ArchiveManager.isArchive(dir);
                }
                return false;
            }
        });
        // Opens at the current home folder.
        if (workingDirectory != null) {
            fcd.setSelectedFile(workingDirectory);
        }
        fcd.setVisible(true);
        // Only the first selected directory is used; a cancelled chooser leaves workingDirectory
        // unchanged.
        if (fcd.ok()) {
            workingDirectory = fcd.getSelectedFiles()[0];
            workingPathLabel.setText(workingDirectory.toString());
        }
        validateConfiguration();
    }//GEN-LAST:event_browseWorkingButtonActionPerformed

    private void authEncryptionButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_authEncryptionButtonActionPerformed

        // Revalidation tries the account password, which unlocks the encryption options when it is
        // accepted.
        validateConfiguration();
    }//GEN-LAST:event_authEncryptionButtonActionPerformed

    private void accountPasswordFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_accountPasswordFieldActionPerformed
        validateConfiguration();
    }//GEN-LAST:event_accountPasswordFieldActionPerformed

    private void onlineBackupRadioButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_onlineBackupRadioButtonActionPerformed
        // The chooser may leave remoteURI unchanged; validation then flags a destination whose
        // scheme does not match the radio.
        remoteCloudChooser();
        validateConfiguration();
    }//GEN-LAST:event_onlineBackupRadioButtonActionPerformed

    private void diskBackupRadioButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_diskBackupRadioButtonActionPerformed
        // Cancelling the folder chooser keeps any earlier destination, which validation checks
        // against the disk radio.
        remoteFileChooser();
        validateConfiguration();
    }//GEN-LAST:event_diskBackupRadioButtonActionPerformed

    private void noBackupRadioButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_noBackupRadioButtonActionPerformed
        // Switching to no backup clears the destination errors and disables the location controls.
        validateConfiguration();
    }//GEN-LAST:event_noBackupRadioButtonActionPerformed

    private void autoExportCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_autoExportCheckBoxActionPerformed
    }//GEN-LAST:event_autoExportCheckBoxActionPerformed

    /**
     * Field initializers run before the constructor body, so this listener exists when
     * initComponents and the constructor attach it to the title and passphrase fields.
     */
    private TextFieldChangeListener validationListener = new TextFieldChangeListener() {

        @Override
        protected void doUpdate() {
           // Every document change in a watched field runs the full validation.
           validateConfiguration();
      }
    };

    // Variables declaration//GEN-BEGIN:variables
    private JPasswordField accountPasswordField;
    private JButton authButton;
    private JButton authEncryptionButton;
    private JLabel authEncryptionErrorLabel;
    private JPasswordField authPasswordField;
    private JPanel authenticatePanel;
    private JCheckBox autoExportCheckBox;
    private JCheckBox autoImportCheckbox;
    private ButtonGroup backupButtonGroup;
    private JPanel backupPanel;
    private JLabel backupStatusLabel;
    private JButton browseWorkingButton;
    private JButton cancelButton;
    private JButton changeLocationButton;
    private JLabel createLocalErrorIcon;
    private JLabel createRemoteErrorIcon;
    private JTextField creatorField;
    private JPanel decriptionPanel;
    private JTextArea descriptionFIeld;
    private JRadioButton diskBackupRadioButton;
    private JRadioButton encryptOption;
    private ButtonGroup encryptionButtonGroup;
    private JPanel encryptionPanel;
    private JCheckBox filterHiddenCheckBox;
    private JPanel filterPanel;
    private JTextArea filterTextArea;
    private JLabel headerLabel;
    private JLabel headerLabel1;
    private JLabel headerLabel2;
    private JLabel headerLabel3;
    private JPanel importExportPanel;
    private JSpinner intervalSpinner;
    private JComboBox intervalUnitComboBox;
    private JButton browseLocationButton;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JPanel locationPanel;
    private JRadioButton noBackupRadioButton;
    private JRadioButton noEncryptionOption;
    private JButton okButton;
    private JRadioButton onlineBackupRadioButton;
    private JPasswordField passwordField;
    private JSplitPane prefSplitPane;
    private JList preferenceList;
    private JCheckBox rememberCheckbox;
    private JLabel remoteURILabel;
    private JCheckBox scheduleCheckBox;
    private JLabel scheduleErrorIcon;
    private JPanel schedulePanel;
    private JLabel storageLabel;
    private JCheckBox syncFullCheckBox;
    private JLabel titleErrorLabel;
    private JTextField titleField;
    private JLabel verifyErrorLabel;
    private JPasswordField verifyField;
    private JLabel verifyPasswordLabel;
    private JLabel workingPathLabel;
    // End of variables declaration//GEN-END:variables

    private void remoteCloudChooser() {
        // Checks online authorization through the home archive manager; any exception, including a
        // network failure, ends in the error message dialog at the bottom.
        try {
            if (((CalviTiaFrame) getOwner()).getHomeArchiveManager().isOnlineAuthorized()) {
                // The chooser opens with the current destination so it can preselect it.
                CloudBackupChooserDialog dialog = new CloudBackupChooserDialog(remoteURI, (CalviTiaFrame) getOwner(), true);
                dialog.setVisible(true);
                // Only an OK result with a chosen cloud changes the destination; cancelling keeps
                // the old one.
                if (dialog.ok() && dialog.getCloud() != null) {
                    Cloud remoteCloud = dialog.getCloud();
                    remoteFolder = null;
                    try {
                        // The destination URI comes from the cloud and this archive's id wrapped
                        // in a Hash; if that fails, remoteURI keeps its previous value and the
                        // error is logged.
                        remoteURI = remoteCloud.getArchiveURI(new Hash(config.getArchiveManager().getId()));
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    validateConfiguration();
                }
            } else {
                // get authorized
                PreferencesDialog pd = new PreferencesDialog((CalviTiaFrame) getOwner(), true);
                // Not authorized yet: the general preferences dialog opens at its entry 4, and the
                // chooser is retried only if authorization succeeded there, so a refusal ends the
                // recursion.
                pd.gotoPreference(4);
                pd.setVisible(true);
                if (((CalviTiaFrame) getOwner()).getHomeArchiveManager().isOnlineAuthorized()) {
                    remoteCloudChooser();
                }
            }
        } catch (Exception e) {
            // The exception's message is appended to the fixed text shown to the user.
            JOptionPane.showMessageDialog(this, "Unable to validate online authorization, please check your network connection and account standing or try again later " +
                    e.getMessage(),
                    "Error accessing CalviTia Archives Online", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void remoteFileChooser() {
        // Directory chooser for the disk backup, opened modal on the main frame.
        FileChooserDialog fcd = new FileChooserDialog((CalviTiaFrame) getOwner(), true);
        fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
        fcd.setTitle("Create Backup Folder");
        fcd.setHelp("Create or choose an empty folder to store the backup, or a folder that contains a previous backup of this archive");
        fcd.setReadOnly(false);
        // A directory is accepted when it is empty apart from .DS_Store, or cannot be listed, or
        // holds an archive whose stored id equals this archive's id; a folder with other content
        // and a different or unreadable id is rejected.
        fcd.setSelectionFilter(new FileFilter() {
            public boolean accept(File dir) {
                if (dir.isDirectory()) {
                    File[] f = dir.listFiles(new FileFilter() {
                        public boolean accept(File file) {
                            return !".DS_Store".equals(file.getName());
                        }
                    });
                    if (f == null || f.length == 0) {
                        return true;
                    }
                    try {
                        // Reading the id of a folder that holds no archive can throw; the error is
                        // logged and the folder rejected.
                        byte[] bid = ArchiveManager.getId(dir);
                        if (dir != null && Arrays.equals(bid, config.getArchiveManager().getId())) {
                            return true;
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    return false;

                }
                return false;
            }
        });
        // Opens at the previously chosen backup folder, if any.
        if (remoteFolder != null) {
            fcd.setSelectedFile(remoteFolder);
        }
        fcd.setVisible(true);
        if (fcd.ok()) {
            remoteFolder = fcd.getSelectedFiles()[0];
            remoteURILabel.setText(remoteFolder.toString());
            // toURI gives a file-scheme URI, which validateConfiguration matches against the disk
            // radio.
            remoteURI = remoteFolder.toURI();
        }
        validateConfiguration();
    }

    /**
     * Returns the list's row labels in display order, read from the list model each call.
     */
    public String[] getPreferencePanels() {
        ListModel model = preferenceList.getModel();
        String[] names = new String[model.getSize()];
        for (int i = 0; i < names.length; i++) {
            names[i] = model.getElementAt(i).toString();
        }
        return names;
    }

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        doClose(CANCEL);
    }//GEN-LAST:event_formWindowClosing

    /**
     * Status is recorded and the dialog disposed before saving, but the widget values stay
     * readable, so the save below reads them after the window is gone.
     */
    private void doClose(int status) {
        returnStatus = status;
        setVisible(false);
        dispose();
        if (ok()) {
            try {
                // save metadata
                ArchiveDescription description = manager.getArchiveDescription();
                boolean mod = false;
                if (!titleField.getText().equals(description.getTitle())) {
                    description.setTitle(titleField.getText());
                    ((CalviTiaFrame) getOwner()).setActiveTabLabel(titleField.getText());
                    mod = true;
                }
                if (!descriptionFIeld.getText().equals(description.getDescription())) {
                    description.setDescription(descriptionFIeld.getText());
                    mod = true;
                }
                if (!creatorField.getText().equals(description.getCreator())) {
                    description.setCreator(creatorField.getText());
                    mod = true;
                }
                // The modified date is stamped and the description stored only when at least one
                // field changed.
                if (mod) {
                    description.setModified(new Date());
                    manager.storeDescription();
                }

                // save config
                config.setAutoImport(autoImportCheckbox.isSelected());
                config.setAutoExport(autoExportCheckBox.isSelected());


                config.setFilterHidden(filterHiddenCheckBox.isSelected());
                config.setFilterSpec(filterTextArea.getText());
                // Lazy restore is the inverse of the full-sync checkbox, matching how the
                // constructor loaded it.
                config.setLazyRestore(!syncFullCheckBox.isSelected());
                // No backup clears the stored destination; otherwise a null remoteURI leaves the
                // stored destination untouched.
                if (!noBackupRadioButton.isSelected()) {
                    if (remoteURI != null) {
                        config.setRemoteDirectory(remoteURI);
                    }
                } else {
                    config.setRemoteDirectory(null);
                }

                if (workingDirectory != null){
                  config.setWorkingDirectory(workingDirectory.toURI());
                }
                // -1 means no schedule, which the constructor reads as unchecked; for example a
                // spinner value of 3 with hour(s) saves 3 × 3,600,000 = 10,800,000 ms.
                long interval = -1;
                if (scheduleCheckBox.isSelected()) {
                    interval = (Integer) intervalSpinner.getValue();
                    switch (intervalUnitComboBox.getSelectedIndex()) {
                        case 0:
                            interval *= DAY;
                            break;
                        case 1:
                            interval *= HOUR;
                            break;
                        case 2:
                            interval *= MINUTE;
                            break;
                    }
                }
                config.setBackupInterval(interval);

                // Both stay null unless an encryption change is needed; newDirectory being set is
                // what triggers the re-encryption step below.
                Key newEncryption = null;
                ArchiveManager.ArchiveDirectory newDirectory = null;
                try {
                    // validate that people can change encryption
                    if (validateAccountPassword() ){

                       boolean updated = false;
                       char[] password = passwordField.getPassword();
                       // Turning encryption off on an encrypted archive creates a new directory
                       // with a null key and marks the key as remembered.
                       if (noEncryptionOption.isSelected()) {
                           if (config.getEncryption() != null) {
                               updated = true;
                               config.setRememberKey(true);
                               newDirectory = manager.newDirectory();
                           }
                       } else {
                           // For encryption on, an entered passphrase builds a new directory and
                           // key; a change of only the remember box updates that flag without
                           // re-encrypting.
                           if (password.length > 0 || rememberCheckbox.isSelected() != config.isRememberKey()) {
                               updated = true;
                               // we either have a new password so encrypt new key with the password or
                               // encrypt current key with remember key value
                               if (password.length > 0) {
                                   newDirectory = manager.newDirectory();
                                   // The new key uses the salt of the new directory, not the
                                   // archive's current salt.
                                   newEncryption = PasswordUtil.getKey(password, manager.getSalt(newDirectory));
                               }
                               config.setRememberKey(rememberCheckbox.isSelected());
                           }
                       }
                     }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }

                try {
                    ArchivePanel panel = ((CalviTiaFrame) getOwner()).getActiveTab();

                    // Re-encryption runs only when a new directory was prepared above.
                    if (newDirectory != null) {

                        final Key k = newEncryption;
                        final ArchiveManager.ArchiveDirectory d = newDirectory;
                        final ArchivePanel p = panel;
                        try {
                                // Wait cursor while changeEncryption runs; finally restores the
                                // default cursor even if it throws.
                                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                                manager.changeEncryption(k, d);
                                // The config takes the new key, or null for no encryption, only
                                // after changeEncryption returned normally.
                                config.setEncryption(k);

                        } finally {
                                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        }
                    }

                    // If changeEncryption threw, control jumps to the catch below, so neither the
                    // config store nor the tab reopen happens.
                    config.store();
                    // reopen to ensure all flags are synced
                    panel.reopen();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            } catch (Exception e) {
                // Failures reading or storing the description are logged, and the config save is
                // skipped.
                log.error(e.getMessage(), e);
            }
        }
    }

    public boolean ok() {
        // True only after doClose ran with OK.
        return returnStatus == OK;
    }

    /**
     * Finds the panel by identity and selects its row; a panel not in prefPanels is ignored.
     */
    private void gotoPanel(JPanel panel) {

        for (int i = 0; i < prefPanels.length; i++) {
               if (prefPanels[i] == panel) {
                gotoPanel(i);
                return;
            }
        }
    }

    /**
     * Lets callers open the dialog on the Backup panel, index 3.
     */
    public void gotoBackupPanel() {
        gotoPanel(backupPanel);
    }

    public void gotoPanel(int index) {
        // Selecting the row fires preferenceListValueChanged, which swaps the panel in; pack then
        // resizes to fit it.
        preferenceList.setSelectedIndex(index);
        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Stand-alone launch on the Swing event thread; closing the window exits the process.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                ArchivePreferencesDialog dialog = new ArchivePreferencesDialog(new JFrame(), true);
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

}
