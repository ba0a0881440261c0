/*
 * Edits one archive's settings in a modal Swing dialog. A list on the left switches the right pane
 * among six panels: description, import/export, filters, backup, schedule and encryption. The
 * constructor copies values from the active tab's ArchiveConfig and from the archive manager's
 * description into the controls. validateConfiguration then marks failing panels through the list
 * renderer and enables OK only when every check passes. Radio buttons, choosers and a shared
 * document listener re-run that validation as the user edits. Nothing is written back until
 * doClose runs with OK, which stores the description, updates the config, may re-key the archive
 * into a new directory, stores the config and reopens the tab.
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
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.security.Key;
import java.util.Arrays;
import java.util.Date;
import java.util.ResourceBundle;

import javax.security.auth.login.FailedLoginException;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state its handlers share: the config being edited, the chosen backup target (as a URI
 * and, for disk targets, also as a folder) and the working directory. doClose does all the saving
 * itself, so a caller only needs to read ok() afterwards to learn whether the user accepted.
 */
public class ArchivePreferencesDialog extends javax.swing.JDialog {
	
    private static Logger log = LoggerFactory.getLogger(ArchivePreferencesDialog.class);

    /**
     * These are the values doClose stores in returnStatus, and ok() compares against OK.
     * returnStatus starts at 0, which matches neither, so ok() is false until a button closes the
     * dialog.
     */
    private static int CANCEL = -1;
    private static int OK = 1;
    private static final int BACKUP_NO = 0;
    private static final int BACKUP_ONLINE = 1;
    private static final int BACKUP_FOLDER = 2;

    /**
     * Millisecond lengths of the schedule units: MINUTE is 60,000, HOUR is 3,600,000 and DAY is
     * 86,400,000. The constructor divides the stored interval by these to pick a unit, and doClose
     * multiplies the spinner value back by them. Both sides therefore depend on the same
     * constants.
     */
    private static long MINUTE = 1000 * 60;
    private static long HOUR = MINUTE * 60;
    private static long DAY = HOUR * 24;

    /**
     * The validation passes swap between these two icons. spacer fills an indicator slot when its
     * check passes, and errorIcon marks a failing check. Both load from the root of the classpath.
     */
    private ImageIcon spacer = new ImageIcon(getClass().getResource("/spacer.png"));
    private ImageIcon errorIcon = new ImageIcon(getClass().getResource("/iconError.png"));
    /**
     * Tooltip put on the verify indicator when encryption is chosen and the passphrase and its
     * confirmation are both entered but differ.
     */
    private String passwordError = "Please enter the same password to verify";
    /**
     * Set only by doClose, to OK or CANCEL.
     */
    private int returnStatus;
    /**
     * Settings of the active tab's archive, taken in the constructor. The dialog reads its initial
     * values from here, and doClose writes the edits back and then calls store.
     */
    private ArchiveConfig config;
    /**
     * Folder picked for a disk backup. remoteCloudChooser clears it when a cloud target replaces
     * it. remoteFileChooser uses it to preselect the previous choice.
     */
    private File remoteFolder;
    /**
     * Default import/export folder. The constructor fills it from the config, or falls back to the
     * user's home directory, so it is non-null once construction finishes.
     */
    private File workingDirectory;
    /**
     * Right-hand panels, in the same order as the list labels set in initComponents. A list index
     * therefore selects its panel directly, and the error indices 0, 3 and 5 used by validation
     * point at description, backup and encryption.
     */
    private JPanel[] prefPanels;
    /**
     * Draws the preference list with one icon slot per entry. Each validation pass first resets
     * every slot to spacer and then flags the failing entries by index.
     */
    private IconListRenderer listRenderer;
    /**
     * Manager of the archive being edited, fetched from config in the constructor. doClose uses it
     * to load and store the description and to change encryption. It stays null if that lookup
     * threw.
     */
    private ArchiveManager manager;
    /**
     * Switched to true as the constructor's last step, after every control holds its loaded value.
     */
    private boolean ready = false;
    /**
     * Chosen backup destination, told apart by scheme: file means a disk folder and https an
     * online cloud. Validation compares the scheme with the selected radio button. doClose saves
     * it whenever a backup option is chosen.
     */
    private URI remoteURI = null;

	/** Creates new form ArchivePreferencesDialog */
    public ArchivePreferencesDialog(java.awt.Frame parent, boolean modal) {
        // Builds the controls, copies the stored settings into them, and decides whether the
        // archive must be unlocked first. It then runs one full validation so the error marks and
        // the OK button match the loaded state. The owner must be the application frame, because
        // its active tab supplies the config.
        super(parent, modal);

		// Load localized strings
        ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");

        // Must run before any control is touched, because it creates every widget field.
        // validationListener is already assigned at this point, since instance field initializers
        // run before the rest of the constructor body.
        initComponents();

        // Binds an action named Cancel in the root pane's action map to the Cancel button's
        // handler. Anything that fires that action closes the dialog with CANCEL status.
        getRootPane().getActionMap().put("Cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        // Enter presses OK. A disabled default button does not fire, so Enter still depends on
        // validation having enabled OK.
        getRootPane().setDefaultButton(okButton);

        pack();

	    // Title edits re-run validation, which flags an empty title. The listener is attached
	    // before the title is filled in, so it may also react to the setText further down. The
	    // explicit validation at the end of the constructor sets the final state either way.
	    titleField.getDocument().addDocumentListener(validationListener);

	    prefPanels = new JPanel[] {
            decriptionPanel,
            importExportPanel,
            filterPanel,
            backupPanel,
            schedulePanel,
            encryptionPanel
        };

        // The renderer is sized to the panel count, so each list row gets its own indicator slot.
        listRenderer = new IconListRenderer(prefPanels.length);
        preferenceList.setCellRenderer(listRenderer);

        ((CalviTiaFrame) getOwner()).getHomeArchiveManager();
        // The owning frame's active tab is the archive being edited, and its config supplies every
        // initial value below.
        ArchivePanel panel = ((CalviTiaFrame) getOwner()).getActiveTab();
        config = panel.getArchiveConfig();

        autoSyncRootCheckbox.setSelected(config.isAutoImport());
        filterHiddenCheckBox.setSelected(config.isFilterHidden());
        filterTextArea.setText(config.getFilterSpec());
        // Checked means download everything, so the stored lazy-restore flag is negated here, and
        // doClose negates it again when saving. Only the import flag is read for the sync
        // checkbox, while doClose sets both import and export from it.
        syncFullCheckBox.setSelected(!config.isLazyRestore());

        // The description fields are loaded through the archive manager. A login failure or I/O
        // error is only logged, which leaves the fields as initComponents set them and may leave
        // manager unset.
        try {
            manager = config.getArchiveManager();
            ArchiveDescription desc = manager.getArchiveDescription();
            titleField.setText(desc.getTitle());
            descriptionFIeld.setText(desc.getDescription());
            creatorField.setText(desc.getCreator());
        }
        catch(FailedLoginException e) { log.error(e.getMessage(), e); }
        catch(IOException e) { log.error(e.getMessage(), e); }

        // An already unlocked tab gets the settings immediately. Otherwise the right pane shows
        // the passphrase panel, and the list and OK stay disabled as initComponents left them
        // until authButtonActionPerformed accepts a passphrase.
        if(panel.isAuthenticated()) {
            preferenceList.setEnabled(true);
            okButton.setEnabled(true);
            preferenceList.setSelectedIndex(0);
        }
        else {
            prefSplitPane.setRightComponent(authenticatePanel);
        }

        // A stored file URI becomes that folder. With nothing stored, the user.home path is used
        // and shown instead.
        URI wd = config.getWorkingDirectory();
        if(wd != null) {
            workingDirectory = new File(wd);
        }
        else {
            workingDirectory = new File(System.getProperty("user.home"));
        }

        workingPathLabel.setText(workingDirectory.toString());

        storageLabel.setText(config.getLocalDirectory().toString());

        // The stored backup URI selects the radio button. The file scheme picks the disk option
        // and also keeps the folder for the chooser, and https picks the online option. Any other
        // scheme leaves the initial no-backup selection from initComponents in place.
        if(config.getRemoteDirectory() != null) {

            remoteURI = config.getRemoteDirectory();

            if(remoteURI.getScheme().equals("file")) {
                remoteFolder = new File(remoteURI);
                remoteURILabel.setText(remoteFolder.toString());
                diskBackupRadioButton.setSelected(true);
            }
            else if(remoteURI.getScheme().equals("https")) {
                remoteURILabel.setText(config.getRemoteDirectory().toString());
                onlineBackupRadioButton.setSelected(true);
            }
        }
        else {
            noBackupRadioButton.setSelected(true);
        }

        // The status text pairs the last backup time with whether an error was recorded. For
        // example, a time plus a stored error reads "Last backup failed" followed by the formatted
        // date. A time of zero or less means no backup has run.
        long lastBackup = config.getLastBackupTime();
        if(lastBackup > 0) {
            String intro = config.getLastBackupError() == null ? "Last backup completed " : "Last backup failed ";
            backupStatusLabel.setText( intro + (new java.text.SimpleDateFormat("MMM dd, yyyy hh:mm a")).format(new Date(lastBackup)));
        }
        else {
            backupStatusLabel.setText("Never backed up");
        }

        // With no stored error, the schedule error icon is hidden. Otherwise its tooltip carries
        // the error text, replacing the hint set in initComponents.
        if(config.getLastBackupError() == null)
            scheduleErrorIcon.setVisible(false);
        else
            scheduleErrorIcon.setToolTipText(config.getLastBackupError());

        // Picks a unit that keeps the number small. For example, 3 hours is 180 minutes, which is
        // over 120, so the unit becomes hours with value 3. 5 days is 7200 minutes, then 120
        // hours, which divides by 24, so the unit becomes days with value 5. 45 minutes stays in
        // minutes. Integer division drops remainders, so 150 minutes shows as 2 hours. Indices 0,
        // 1 and 2 follow the combo's day, hour and minute order.
        long interval = config.getBackupInterval();
        if(interval > 0) {
            long val = interval / MINUTE;
            int index = 2;
            if(val > 120) {
                index = 1;
                val = val / 60;
                if(val > 120 || (val % 24) == 0) {
                    index = 0;
                    val = val / 24;
                }
            }

            intervalUnitComboBox.setSelectedIndex(index);
            intervalSpinner.setValue((int) val);
            // A positive stored interval means scheduling is on. doClose writes -1 when the box is
            // unchecked.
            scheduleCheckBox.setSelected(true);
        }

        rememberCheckbox.setSelected(config.isRememberKey());

        // Brings the error marks and the OK button in line with the loaded values before the
        // dialog appears.
        validateConfiguration();

        setLocationRelativeTo(parent);
        ready = true;
    }

    /**
     * Recomputes every error mark and the OK button from the current controls. It resets all list
     * indicators to spacer, then checks the title, the backup destination and, through
     * validateEncryptionSettings, the passphrase fields, flagging list entries 0, 3 and 5. It runs
     * from the constructor, from most handlers and on each keystroke in the title and passphrase
     * fields.
     */
    private void validateConfiguration() {
        boolean ok = true;

        listRenderer.setAll(spacer);

        // A title made only of whitespace counts as empty.
        if(titleField.getText().trim().length() == 0) {
            ok = false;
            listRenderer.setError(0);
            titleErrorLabel.setIcon(errorIcon);
            titleErrorLabel.setToolTipText("Cannot have an empty archive title");
        }
        else {
            titleErrorLabel.setIcon(spacer);
            titleErrorLabel.setToolTipText(null);
        }

        // Clears any cloud icon left from an earlier pass. The online branch may add one back once
        // its lookup finishes.
        remoteURILabel.setIcon(null);

        // With no backup there is nothing to check, so the location button and the full-restore
        // option are disabled and the label shows a dash.
        if(noBackupRadioButton.isSelected()) {
            remoteURILabel.setText("-");
            changeLocationButton.setEnabled(false);
            createRemoteErrorIcon.setIcon(spacer);
            createRemoteErrorIcon.setToolTipText(null);
            syncFullCheckBox.setEnabled(false);
        }
        else {
            changeLocationButton.setEnabled(true);
            syncFullCheckBox.setEnabled(true);

            // A destination is valid only when its scheme matches the chosen radio. For example, a
            // disk folder was chosen earlier (file scheme), then the user picks the online option
            // but cancels the cloud chooser. The https test fails, so the backup entry gets the
            // error mark and OK stays off.
            if(remoteURI != null) {

                if(remoteURI.getScheme().equals("https") && onlineBackupRadioButton.isSelected() ||
                   remoteURI.getScheme().equals("file") && diskBackupRadioButton.isSelected()) {
                    createRemoteErrorIcon.setIcon(spacer);
                    // An online target shows a placeholder ending in the title at once. A
                    // submitted task later fills in the cloud's id and icon.
                    if(remoteURI.getScheme().equals("https")) {
                        // The title is captured now, so the task shows the title as it was when
                        // this pass ran.
                        final String aname = titleField.getText();
                        remoteURILabel.setText("... / ".concat(aname));
                        // prep looks up the cloud for the root of remoteURI through the home
                        // archive manager and fetches its icon. run writes the id and icon into
                        // the label only if a cloud was found, so after an IOException the
                        // placeholder stays. Every validation pass with an online target submits a
                        // new task.
                        UIService.submit(new UITask() {
                            Cloud cloud;
                            private ImageIcon icon;
                            public void run() {
                                if(cloud != null) {
                                    remoteURILabel.setText(cloud.getMetadata().getId() + " / ".concat(aname));
                                    remoteURILabel.setIcon(icon);
                                }
                            }
                            public void prep() {
                                try {
                                    // resolve("/") cuts the backup URI down to its scheme and
                                    // host, so the lookup uses the cloud's root address rather
                                    // than the archive path.
                                    cloud = ((CalviTiaFrame) getOwner()).getHomeArchiveManager().getCloudManager().getCloud(remoteURI.resolve("/"));
                                    icon = CloudListCellRenderer.getCloudIcon(cloud);
                                }
                                catch(IOException e) {
                                    log.error("Error looking up cloud", e);
                                }
                            }
                        });
                    }
                    else {
                        // A disk target shows its file URI as text.
                        remoteURILabel.setText(remoteURI.toString());
                    }
                    createRemoteErrorIcon.setToolTipText(null);
                }
                else {
                    ok = false;
                    listRenderer.setError(3);
                    createRemoteErrorIcon.setIcon(errorIcon);
                    createRemoteErrorIcon.setToolTipText("Select a backup destination for this archive");
                    remoteURILabel.setText("...");
                }
            }
            else {
                // Backup is enabled but no destination has been chosen yet, so the backup entry is
                // flagged and the label shows an ellipsis.
                ok = false;
                listRenderer.setError(3);
                createRemoteErrorIcon.setIcon(errorIcon);
                createRemoteErrorIcon.setToolTipText("Select a backup destination for this archive");
                remoteURILabel.setText("...");
            }
        }

        // The && short-circuits. Once the title or backup check has failed,
        // validateEncryptionSettings is not called on this pass, and the encryption controls keep
        // their previous enabled state and marks.
        ok = ok && validateEncryptionSettings();

        // Repaints so the list shows the indicator changes made through the renderer.
        preferenceList.repaint();

        // OK is enabled only when all three checks passed.
        okButton.setEnabled(ok);
    }

    /**
     * Unlocks or locks the encryption choices depending on the account password, then checks the
     * new passphrase pair. It returns false only when encryption is chosen and the two fields
     * differ without both being empty, and in that case it also flags list entry 5. While locked,
     * the radios are set to show whether the config currently holds a key.
     */
    private boolean validateEncryptionSettings() {
        boolean ok = true;

        // Each call re-derives a key from the account password through validateAccountPassword. On
        // success the account field and its button are disabled and the passphrase controls are
        // enabled.
        if(validateAccountPassword()) {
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
        else {
            passwordField.setEnabled(false);
            verifyField.setEnabled(false);
            noEncryptionOption.setEnabled(false);
            encryptOption.setEnabled(false);
            verifyPasswordLabel.setEnabled(false);
            rememberCheckbox.setEnabled(false);
            verifyErrorLabel.setIcon(spacer);
            verifyErrorLabel.setToolTipText(null);
        }

        // passwordField is enabled here only when the account password has just validated, so this
        // branch covers the unlocked panel.
        if(passwordField.isEnabled()) {
            // Choosing no encryption disables the passphrase fields. doClose checks this radio
            // before it reads them, so any typed text is ignored.
            if(noEncryptionOption.isSelected()) {
                verifyErrorLabel.setIcon(spacer);
                verifyErrorLabel.setToolTipText(null);
                passwordField.setEnabled(false);
                verifyField.setEnabled(false);
                verifyPasswordLabel.setEnabled(false);
                rememberCheckbox.setEnabled(false);
            }
            else if(passwordField.getPassword().length <= 0 && verifyField.getPassword().length <= 0 ||
                CalviTiaFrame.verifyPassword(passwordField, verifyField) ) {
                // Reached when both fields are empty or verifyPassword on the frame accepts the
                // pair. Two empty fields pass, and doClose then re-keys nothing and only updates
                // the remember flag if it changed.
                verifyErrorLabel.setIcon(spacer);
                verifyErrorLabel.setToolTipText(null);
            }
            else {
                ok = false;
                verifyErrorLabel.setIcon(errorIcon);
                verifyErrorLabel.setToolTipText(passwordError);
                listRenderer.setError(5);
            }
        }
        else {
            // Locked panel: the radios show the current state, with encryption selected when the
            // config holds a key.
            if(config.getEncryption() == null) {
                noEncryptionOption.setSelected(true);
            }
            else {
                encryptOption.setSelected(true);
            }
        }

        return ok;
    }

    /**
     * Checks the account password against the home archive manager, not the archive being edited.
     * It derives a key from the typed characters and that manager's salt, then treats a normal
     * return from validateKey as success and any exception as failure. An empty field returns
     * false without deriving anything.
     */
    private boolean validateAccountPassword() {
        if(accountPasswordField.getPassword().length > 0) {
            try {

                ArchiveManager am = ((CalviTiaFrame) getOwner())
                    .getHomeArchiveManager()
                    .getManager();

                Key tk = PasswordUtil.getKey(accountPasswordField.getPassword(), am.getSalt());
                am.validateKey(tk);
                return true;
            }
            catch(Exception e) {
                return false;
            }
        }
        else {
            return false;
        }
    }


    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        decriptionPanel = new javax.swing.JPanel();
        headerLabel = new javax.swing.JLabel();
        creatorField = new javax.swing.JTextField();
        titleField = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        descriptionFIeld = new javax.swing.JTextArea();
        jLabel5 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        storageLabel = new javax.swing.JLabel();
        titleErrorLabel = new javax.swing.JLabel();
        authenticatePanel = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        authPasswordField = new javax.swing.JPasswordField();
        authButton = new javax.swing.JButton();
        encryptionPanel = new javax.swing.JPanel();
        rememberCheckbox = new javax.swing.JCheckBox();
        passwordField = new javax.swing.JPasswordField();
        verifyField = new javax.swing.JPasswordField();
        encryptOption = new javax.swing.JRadioButton();
        noEncryptionOption = new javax.swing.JRadioButton();
        verifyPasswordLabel = new javax.swing.JLabel();
        verifyErrorLabel = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        accountPasswordField = new javax.swing.JPasswordField();
        jSeparator1 = new javax.swing.JSeparator();
        authEncryptionButton = new javax.swing.JButton();
        authEncryptionErrorLabel = new javax.swing.JLabel();
        locationPanel = new javax.swing.JPanel();
        createLocalErrorIcon = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        browseLocationButton = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        importExportPanel = new javax.swing.JPanel();
        autoSyncRootCheckbox = new javax.swing.JCheckBox();
        workingPathLabel = new javax.swing.JLabel();
        browseWorkingButton = new javax.swing.JButton();
        jLabel9 = new javax.swing.JLabel();
        headerLabel1 = new javax.swing.JLabel();
        jSeparator3 = new javax.swing.JSeparator();
        filterPanel = new javax.swing.JPanel();
        filterHiddenCheckBox = new javax.swing.JCheckBox();
        jLabel11 = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        filterTextArea = new javax.swing.JTextArea();
        jLabel14 = new javax.swing.JLabel();
        backupPanel = new javax.swing.JPanel();
        syncFullCheckBox = new javax.swing.JCheckBox();
        changeLocationButton = new javax.swing.JButton();
        remoteURILabel = new javax.swing.JLabel();
        headerLabel2 = new javax.swing.JLabel();
        createRemoteErrorIcon = new javax.swing.JLabel();
        jSeparator2 = new javax.swing.JSeparator();
        jLabel12 = new javax.swing.JLabel();
        noBackupRadioButton = new javax.swing.JRadioButton();
        onlineBackupRadioButton = new javax.swing.JRadioButton();
        diskBackupRadioButton = new javax.swing.JRadioButton();
        jSeparator4 = new javax.swing.JSeparator();
        jLabel10 = new javax.swing.JLabel();
        schedulePanel = new javax.swing.JPanel();
        intervalUnitComboBox = new javax.swing.JComboBox<String>();
        backupStatusLabel = new javax.swing.JLabel();
        scheduleErrorIcon = new javax.swing.JLabel();
        intervalSpinner = new javax.swing.JSpinner();
        scheduleCheckBox = new javax.swing.JCheckBox();
        headerLabel3 = new javax.swing.JLabel();
        encryptionButtonGroup = new javax.swing.ButtonGroup();
        backupButtonGroup = new javax.swing.ButtonGroup();
        prefSplitPane = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        preferenceList = new javax.swing.JList();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();

        decriptionPanel.setPreferredSize(new java.awt.Dimension(227, 326));

        headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize()+3f));
        headerLabel.setText("Description"); // NOI18N

        jLabel4.setText("Description");

        jLabel1.setText("Title");

        descriptionFIeld.setColumns(20);
        descriptionFIeld.setLineWrap(true);
        descriptionFIeld.setRows(5);
        descriptionFIeld.setPreferredSize(new java.awt.Dimension(240, 75));
        jScrollPane2.setViewportView(descriptionFIeld);

        jLabel5.setText("Creator");

        jLabel3.setText("Storage location");

        storageLabel.setText("/really/long/path/to/archive/folder");

        // The title indicator starts with the error icon, and validation replaces it with spacer
        // once a title exists.
        titleErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png")));

        org.jdesktop.layout.GroupLayout decriptionPanelLayout = new org.jdesktop.layout.GroupLayout(decriptionPanel);
        decriptionPanel.setLayout(decriptionPanelLayout);
        decriptionPanelLayout.setHorizontalGroup(
            decriptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(decriptionPanelLayout.createSequentialGroup()
                .add(decriptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(decriptionPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(decriptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(decriptionPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(jLabel1))
                            .add(headerLabel)
                            .add(decriptionPanelLayout.createSequentialGroup()
                                .add(titleErrorLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(titleField, javax.swing.GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE))
                            .add(decriptionPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(decriptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(jLabel4)
                                    .add(jLabel5)
                                    .add(jLabel3)))))
                    .add(decriptionPanelLayout.createSequentialGroup()
                        .add(52, 52, 52)
                        .add(creatorField, javax.swing.GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE))
                    .add(decriptionPanelLayout.createSequentialGroup()
                        .add(52, 52, 52)
                        .add(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE))
                    .add(decriptionPanelLayout.createSequentialGroup()
                        .add(52, 52, 52)
                        .add(storageLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 172, Short.MAX_VALUE)))
                .addContainerGap())
        );
        decriptionPanelLayout.setVerticalGroup(
            decriptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(decriptionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(headerLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(decriptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(titleErrorLabel)
                    .add(titleField, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel5)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(creatorField, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel4)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(jLabel3)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(storageLabel)
                .addContainerGap(18, Short.MAX_VALUE))
        );

        // This panel replaces the right pane for a locked archive, and its button runs
        // authButtonActionPerformed.
        jLabel2.setText("<html>Confirm the archive passphrase to unlock preferences</html>");

        authButton.setText("Authenticate");
        authButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                authButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout authenticatePanelLayout = new org.jdesktop.layout.GroupLayout(authenticatePanel);
        authenticatePanel.setLayout(authenticatePanelLayout);
        authenticatePanelLayout.setHorizontalGroup(
            authenticatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(authenticatePanelLayout.createSequentialGroup()
                .add(authenticatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(authenticatePanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE))
                    .add(authenticatePanelLayout.createSequentialGroup()
                        .add(24, 24, 24)
                        .add(authenticatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(authButton)
                            .add(authPasswordField, javax.swing.GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE))))
                .addContainerGap())
        );
        authenticatePanelLayout.setVerticalGroup(
            authenticatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(authenticatePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel2)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(authPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(authButton)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        rememberCheckbox.setText("Remember this passphrase");

        // Both encryption radios share one group, so only one can be selected. No encryption is
        // the initial choice until authentication or validation sets it from the config.
        encryptionButtonGroup.add(encryptOption);
        encryptOption.setText("Use a passphrase to encrypt this archive");
        encryptOption.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                encryptOptionActionPerformed(evt);
            }
        });

        encryptionButtonGroup.add(noEncryptionOption);
        noEncryptionOption.setSelected(true);
        noEncryptionOption.setText("Do not encrypt this archive");
        noEncryptionOption.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                noEncryptionOptionActionPerformed(evt);
            }
        });

        verifyPasswordLabel.setText("Verify the passphrase");

        verifyErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png")));

        jLabel13.setFont(jLabel13.getFont().deriveFont(jLabel13.getFont().getSize()+3f));
        jLabel13.setText("Encryption"); // NOI18N

        jLabel8.setText("Enter your account password to make changes");

        // Pressing Enter in the account password field runs full validation, which is when the
        // password actually gets checked.
        accountPasswordField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                accountPasswordFieldActionPerformed(evt);
            }
        });

        authEncryptionButton.setText("Authenticate");
        authEncryptionButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                authEncryptionButtonActionPerformed(evt);
            }
        });

        authEncryptionErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png")));
        authEncryptionErrorLabel.setToolTipText("Enter your account password to unlock encryption options for this archive");

        // The passphrase pair shares the title field's listener. Every keystroke re-runs the full
        // validation, including the account password check.
        passwordField.getDocument().addDocumentListener(validationListener);
        verifyField.getDocument().addDocumentListener(validationListener);

        org.jdesktop.layout.GroupLayout encryptionPanelLayout = new org.jdesktop.layout.GroupLayout(encryptionPanel);
        encryptionPanel.setLayout(encryptionPanelLayout);
        encryptionPanelLayout.setHorizontalGroup(
            encryptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(encryptionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(encryptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel13)
                    .add(encryptionPanelLayout.createSequentialGroup()
                        .add(authEncryptionErrorLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(encryptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel8)
                            .add(encryptionPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(encryptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(authEncryptionButton)
                                    .add(accountPasswordField, javax.swing.GroupLayout.DEFAULT_SIZE, 301, Short.MAX_VALUE)))))
                    .add(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE)
                    .add(encryptionPanelLayout.createSequentialGroup()
                        .add(verifyErrorLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(encryptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(verifyField, javax.swing.GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                            .add(passwordField, javax.swing.GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                            .add(rememberCheckbox)
                            .add(verifyPasswordLabel)))
                    .add(encryptionPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(encryptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(encryptOption)
                            .add(noEncryptionOption))))
                .addContainerGap())
        );
        encryptionPanelLayout.setVerticalGroup(
            encryptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(encryptionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel13)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel8)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(encryptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(encryptionPanelLayout.createSequentialGroup()
                        .add(accountPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(authEncryptionButton))
                    .add(authEncryptionErrorLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(noEncryptionOption)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(encryptOption)
                .add(16, 16, 16)
                .add(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(verifyPasswordLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(encryptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(verifyErrorLabel)
                    .add(verifyField, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(rememberCheckbox)
                .addContainerGap(16, Short.MAX_VALUE))
        );

        createLocalErrorIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png")));
        // Bundle used for the localized tooltips, headers and button texts below. It has the same
        // bundle name the constructor loads.
        ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
        createLocalErrorIcon.setToolTipText(bundle.getString("CREATE_LOCAL_ERROR_TEXT"));

        jLabel6.setText("Archive Location");

        browseLocationButton.setText("Browse");

        jLabel7.setText("/path/to/archive");

        org.jdesktop.layout.GroupLayout locationPanelLayout = new org.jdesktop.layout.GroupLayout(locationPanel);
        locationPanel.setLayout(locationPanelLayout);
        locationPanelLayout.setHorizontalGroup(
            locationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(locationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(locationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel6)
                    .add(locationPanelLayout.createSequentialGroup()
                        .add(createLocalErrorIcon)
                        .add(12, 12, 12)
                        .add(locationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(browseLocationButton)
                            .add(jLabel7, javax.swing.GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE))))
                .addContainerGap())
        );
        locationPanelLayout.setVerticalGroup(
            locationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(locationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel6)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(locationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                    .add(jLabel7, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(createLocalErrorIcon, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(browseLocationButton)
                .addContainerGap(88, Short.MAX_VALUE))
        );

        autoSyncRootCheckbox.setText("Synchronize contents of default folder with archive");
        autoSyncRootCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                autoSyncRootCheckboxActionPerformed(evt);
            }
        });

        workingPathLabel.setText("/path/to/root/folder");

        browseWorkingButton.setText("Browse to change\n");
        browseWorkingButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseWorkingButtonActionPerformed(evt);
            }
        });

        jLabel9.setText("Default folder for importing and exporting files");

        headerLabel1.setFont(headerLabel1.getFont().deriveFont(headerLabel1.getFont().getSize()+3f));
        headerLabel1.setText("Import/Export"); // NOI18N

        org.jdesktop.layout.GroupLayout importExportPanelLayout = new org.jdesktop.layout.GroupLayout(importExportPanel);
        importExportPanel.setLayout(importExportPanelLayout);
        importExportPanelLayout.setHorizontalGroup(
            importExportPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(importExportPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(importExportPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(headerLabel1)
                    .add(importExportPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(importExportPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel9)
                            .add(importExportPanelLayout.createSequentialGroup()
                                .add(24, 24, 24)
                                .add(importExportPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(browseWorkingButton)
                                    .add(workingPathLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 184, javax.swing.GroupLayout.PREFERRED_SIZE)))
                            .add(jSeparator3, javax.swing.GroupLayout.PREFERRED_SIZE, 216, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .add(autoSyncRootCheckbox))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        importExportPanelLayout.setVerticalGroup(
            importExportPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(importExportPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(headerLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel9)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(workingPathLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(browseWorkingButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jSeparator3, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(autoSyncRootCheckbox)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The default selections set in this method are placeholders. The constructor overwrites
        // them from the config.
        filterHiddenCheckBox.setSelected(true);
        filterHiddenCheckBox.setText("Ignore hidden files and folders");
        filterHiddenCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterHiddenCheckBoxActionPerformed(evt);
            }
        });

        jLabel11.setText("Ignore files and folders by name");

        filterTextArea.setColumns(20);
        filterTextArea.setRows(5);
        jScrollPane3.setViewportView(filterTextArea);

        jLabel14.setFont(jLabel14.getFont().deriveFont(jLabel14.getFont().getSize()+3f));
        jLabel14.setText("Filters"); // NOI18N

        org.jdesktop.layout.GroupLayout filterPanelLayout = new org.jdesktop.layout.GroupLayout(filterPanel);
        filterPanel.setLayout(filterPanelLayout);
        filterPanelLayout.setHorizontalGroup(
            filterPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(filterPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(filterPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel11)
                    .add(filterHiddenCheckBox)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, filterPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE))
                    .add(jLabel14))
                .addContainerGap())
        );
        filterPanelLayout.setVerticalGroup(
            filterPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, filterPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel14)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(filterHiddenCheckBox)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel11)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(52, Short.MAX_VALUE))
        );

        syncFullCheckBox.setText("Aggressive Restore");
        syncFullCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                syncFullCheckBoxActionPerformed(evt);
            }
        });

        changeLocationButton.setText("Change Backup Location");
        changeLocationButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                changeLocationButtonActionPerformed(evt);
            }
        });

        remoteURILabel.setText("REally really really really really long frigging url that goes on forever");

        headerLabel2.setFont(headerLabel2.getFont().deriveFont(headerLabel2.getFont().getSize()+3f));
        headerLabel2.setText(bundle.getString("CONFIGURE_BACKUP_DIALOG_TITLE")); // NOI18N

        createRemoteErrorIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png")));
        createRemoteErrorIcon.setToolTipText(bundle.getString("CONFIGURE_BACKUP_REMOTE_ERROR_HINT"));

        jLabel12.setText("<html>Download the full backup to local storage right away.</html>");

        // The three backup radios share one group. Each handler re-runs validation, and the online
        // and disk handlers open a chooser first.
        backupButtonGroup.add(noBackupRadioButton);
        noBackupRadioButton.setSelected(true);
        noBackupRadioButton.setText("Do not backup this archive");
        noBackupRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                noBackupRadioButtonActionPerformed(evt);
            }
        });

        backupButtonGroup.add(onlineBackupRadioButton);
        onlineBackupRadioButton.setText("Backup to CalviTia Archives Online");
        onlineBackupRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onlineBackupRadioButtonActionPerformed(evt);
            }
        });

        backupButtonGroup.add(diskBackupRadioButton);
        diskBackupRadioButton.setText("Backup to local or network disk");
        diskBackupRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                diskBackupRadioButtonActionPerformed(evt);
            }
        });

        jLabel10.setFont(jLabel10.getFont().deriveFont(jLabel10.getFont().getSize()+2f));
        jLabel10.setText("Backup Location"); // NOI18N

        org.jdesktop.layout.GroupLayout backupPanelLayout = new org.jdesktop.layout.GroupLayout(backupPanel);
        backupPanel.setLayout(backupPanelLayout);
        backupPanelLayout.setHorizontalGroup(
            backupPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(backupPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(backupPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(backupPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(jLabel10))
                    .add(headerLabel2)
                    .add(backupPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(backupPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(onlineBackupRadioButton)
                            .add(noBackupRadioButton)
                            .add(diskBackupRadioButton)))
                    .add(backupPanelLayout.createSequentialGroup()
                        .add(createRemoteErrorIcon)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(backupPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(remoteURILabel, javax.swing.GroupLayout.PREFERRED_SIZE, 222, Short.MAX_VALUE)
                            .add(changeLocationButton)))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jSeparator2, javax.swing.GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
                    .add(jSeparator4, javax.swing.GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
                    .add(backupPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(backupPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(backupPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(syncFullCheckBox))
                            .add(jLabel12, javax.swing.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))))
                .addContainerGap())
        );
        backupPanelLayout.setVerticalGroup(
            backupPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(backupPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(headerLabel2)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(noBackupRadioButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(onlineBackupRadioButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(diskBackupRadioButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jSeparator4, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel10)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(backupPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(createRemoteErrorIcon)
                    .add(remoteURILabel, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(changeLocationButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel12)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(syncFullCheckBox)
                .add(184, 184, 184))
        );

        // The entry order day, hour, minute gives the indices the constructor selects and doClose
        // converts: 0 means days, 1 hours and 2 minutes.
        intervalUnitComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "day(s)", "hour(s)", "minute(s)" }));

        backupStatusLabel.setText("Time to next backup, or error message");

        scheduleErrorIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png")));
        scheduleErrorIcon.setToolTipText(bundle.getString("CONFIGURE_BACKUP_REMOTE_ERROR_HINT"));

        // The spinner starts at 1, and its arrows step between 1 and 60 by 1.
        intervalSpinner.setModel(new javax.swing.SpinnerNumberModel(1, 1, 60, 1));

        scheduleCheckBox.setText(bundle.getString("CONFIGURE_BACKUP_SCHEDULE_INTERVAL_OPTION"));

        headerLabel3.setFont(headerLabel3.getFont().deriveFont(headerLabel3.getFont().getSize()+3f));
        headerLabel3.setText("Schedule"); // NOI18N

        org.jdesktop.layout.GroupLayout schedulePanelLayout = new org.jdesktop.layout.GroupLayout(schedulePanel);
        schedulePanel.setLayout(schedulePanelLayout);
        schedulePanelLayout.setHorizontalGroup(
            schedulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 330, Short.MAX_VALUE)
            .add(schedulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(schedulePanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(schedulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                        .add(headerLabel3)
                        .add(schedulePanelLayout.createSequentialGroup()
                            .add(12, 12, 12)
                            .add(schedulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                .add(schedulePanelLayout.createSequentialGroup()
                                    .add(scheduleCheckBox)
                                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                    .add(intervalSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                    .add(intervalUnitComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                                .add(schedulePanelLayout.createSequentialGroup()
                                    .add(scheduleErrorIcon)
                                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                    .add(backupStatusLabel)))
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)))
                    .addContainerGap()))
        );
        schedulePanelLayout.setVerticalGroup(
            schedulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 135, Short.MAX_VALUE)
            .add(schedulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(schedulePanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .add(headerLabel3)
                    .add(21, 21, 21)
                    .add(schedulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(scheduleCheckBox)
                        .add(intervalSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(intervalUnitComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                    .add(schedulePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(scheduleErrorIcon)
                        .add(backupStatusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(17, Short.MAX_VALUE)))
        );

        // Closing through the window frame disposes the dialog without passing through doClose.
        // returnStatus then stays 0, ok() is false and nothing is saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Archive Settings");

        prefSplitPane.setDividerLocation(190);

        jScrollPane1.setPreferredSize(new java.awt.Dimension(190, 242));

        // Labels are in the same order as prefPanels. The list starts disabled and is enabled once
        // the archive is authenticated.
        preferenceList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Description", "Import/Export", "Filters", "Backup", "Schedule", "Encryption" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        preferenceList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        preferenceList.setEnabled(false);
        preferenceList.setFixedCellHeight(30);
        preferenceList.setMaximumSize(new java.awt.Dimension(200, 112));
        preferenceList.setPreferredSize(new java.awt.Dimension(180, 112));
        preferenceList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                preferenceListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(preferenceList);

        prefSplitPane.setLeftComponent(jScrollPane1);

        cancelButton.setText(bundle.getString("CANCEL_BUTTON"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(bundle.getString("OK_BUTTON"));
        // OK starts disabled. The constructor or authentication enables it, and every validation
        // pass keeps it in step with the checks.
        okButton.setEnabled(false);
        okButton.setSelected(true);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(565, Short.MAX_VALUE)
                .add(cancelButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(okButton)
                .addContainerGap())
            .add(prefSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 668, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(prefSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 377, Short.MAX_VALUE)
                .add(12, 12, 12)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(okButton)
                    .add(cancelButton))
                .addContainerGap())
        );

        pack();
    }//GEN-END:initComponents

    /**
     * Closes with CANCEL, so doClose saves nothing.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        doClose(CANCEL);
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        doClose(OK);
    }//GEN-LAST:event_okButtonActionPerformed

    /**
     * Shows on the right the panel at the selected row's index in prefPanels.
     */
    private void preferenceListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_preferenceListValueChanged
        int i = preferenceList.getSelectedIndex();

        if(i < prefPanels.length)
		    prefSplitPane.setRightComponent(prefPanels[i]);
    }//GEN-LAST:event_preferenceListValueChanged

    /**
     * Unlocks a locked archive. It derives a key from the typed passphrase and the archive's salt
     * and accepts it if validateKey returns normally. The key is stored in the config, the list
     * and OK are enabled, and the first row is selected, which swaps out the passphrase panel. Any
     * exception only clears the field, and an empty field does nothing.
     */
    private void authButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_authButtonActionPerformed
        if(authPasswordField.getPassword().length > 0) {
            try {
                ArchiveManager am = config.getArchiveManager();
                Key tk = PasswordUtil.getKey(authPasswordField.getPassword(), am.getSalt());
                am.validateKey(tk);

                config.setEncryption(tk);

                preferenceList.setEnabled(true);
                okButton.setEnabled(true);
                preferenceList.setSelectedIndex(0);

                if(config.getEncryption() == null)
                    noEncryptionOption.setSelected(true);
                else
                    noEncryptionOption.setSelected(false);

                // Validation may turn OK back off right after it was enabled above, for example
                // when the loaded title is empty.
                validateConfiguration();
            }
            catch(Exception e) {
                authPasswordField.setText("");
            }
        }
    }//GEN-LAST:event_authButtonActionPerformed

    private void autoSyncRootCheckboxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_autoSyncRootCheckboxActionPerformed
    }//GEN-LAST:event_autoSyncRootCheckboxActionPerformed

    private void filterHiddenCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterHiddenCheckBoxActionPerformed
    }//GEN-LAST:event_filterHiddenCheckBoxActionPerformed

    private void syncFullCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_syncFullCheckBoxActionPerformed
    }//GEN-LAST:event_syncFullCheckBoxActionPerformed

    /**
     * Reopens the chooser that matches the selected backup kind. With no backup selected,
     * validation has already disabled this button.
     */
    private void changeLocationButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_changeLocationButtonActionPerformed
        if(diskBackupRadioButton.isSelected()) {
            remoteFileChooser();
        }
        else if(onlineBackupRadioButton.isSelected()) {
            remoteCloudChooser();
        }
    }//GEN-LAST:event_changeLocationButtonActionPerformed

    /**
     * Re-checks only the encryption part. Its result is not used here, so the OK button keeps its
     * state until the next full validation.
     */
    private void encryptOptionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_encryptOptionActionPerformed
        validateEncryptionSettings();
    }//GEN-LAST:event_encryptOptionActionPerformed

    private void noEncryptionOptionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_noEncryptionOptionActionPerformed
        validateEncryptionSettings();
    }//GEN-LAST:event_noEncryptionOptionActionPerformed

    /**
     * Lets the user pick the import/export folder. The filter accepts only directories that
     * ArchiveManager does not recognise as archives. Only a confirmed dialog changes
     * workingDirectory, using the first selected file, and doClose later saves it.
     */
    private void browseWorkingButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseWorkingButtonActionPerformed
        FileChooserDialog fcd = new FileChooserDialog((CalviTiaFrame) getOwner(), true);
        fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
        fcd.setTitle("Choose Import/Export  Folder");
        fcd.setHelp("Create or choose a folder to act as the logical root of this archive and default import/export directory");
        fcd.setReadOnly(false);

        fcd.setSelectionFilter(new FileFilter() {
            public boolean accept(File dir) {
                if(dir.isDirectory()) {
                    return !ArchiveManager.isArchive(dir);
                }
                else {
                    return false;
                }
            }
        });

        // Preselects the current folder in the chooser.
        if(workingDirectory != null)
			fcd.setSelectedFile(workingDirectory);

        fcd.setVisible(true);
        if(fcd.ok()) {
            workingDirectory = fcd.getSelectedFiles()[0];
            workingPathLabel.setText(workingDirectory.toString());
        }

        validateConfiguration();
    }//GEN-LAST:event_browseWorkingButtonActionPerformed

    private void authEncryptionButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_authEncryptionButtonActionPerformed
        validateConfiguration();
    }//GEN-LAST:event_authEncryptionButtonActionPerformed

    private void accountPasswordFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_accountPasswordFieldActionPerformed
        validateConfiguration();
    }//GEN-LAST:event_accountPasswordFieldActionPerformed

    /**
     * Selecting online opens the cloud chooser at once. If it is cancelled, remoteURI keeps its
     * previous value, and validation then flags a mismatch unless that value was already an https
     * target.
     */
    private void onlineBackupRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onlineBackupRadioButtonActionPerformed
        remoteCloudChooser();
        validateConfiguration();
    }//GEN-LAST:event_onlineBackupRadioButtonActionPerformed

    /**
     * Selecting disk opens the folder chooser at once. A cancelled chooser leaves any earlier
     * https target in place, which validation then flags as a mismatch.
     */
    private void diskBackupRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_diskBackupRadioButtonActionPerformed
        remoteFileChooser();
        validateConfiguration();
    }//GEN-LAST:event_diskBackupRadioButtonActionPerformed

    private void noBackupRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_noBackupRadioButtonActionPerformed
        validateConfiguration();
    }//GEN-LAST:event_noBackupRadioButtonActionPerformed

    /**
     * Shared by the title, passphrase and verify fields, and every change runs the full
     * validation. Being an instance field initializer, it is assigned before the constructor body
     * calls initComponents, which attaches it to the passphrase fields.
     */
    private TextFieldChangeListener validationListener = new TextFieldChangeListener() {
        protected void doUpdate() {
            validateConfiguration();
        }
    };

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPasswordField accountPasswordField;
    private javax.swing.JButton authButton;
    private javax.swing.JButton authEncryptionButton;
    private javax.swing.JLabel authEncryptionErrorLabel;
    private javax.swing.JPasswordField authPasswordField;
    private javax.swing.JPanel authenticatePanel;
    private javax.swing.JCheckBox autoSyncRootCheckbox;
    private javax.swing.ButtonGroup backupButtonGroup;
    private javax.swing.JPanel backupPanel;
    private javax.swing.JLabel backupStatusLabel;
    private javax.swing.JButton browseWorkingButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton changeLocationButton;
    private javax.swing.JLabel createLocalErrorIcon;
    private javax.swing.JLabel createRemoteErrorIcon;
    private javax.swing.JTextField creatorField;
    private javax.swing.JPanel decriptionPanel;
    private javax.swing.JTextArea descriptionFIeld;
    private javax.swing.JRadioButton diskBackupRadioButton;
    private javax.swing.JRadioButton encryptOption;
    private javax.swing.ButtonGroup encryptionButtonGroup;
    private javax.swing.JPanel encryptionPanel;
    private javax.swing.JCheckBox filterHiddenCheckBox;
    private javax.swing.JPanel filterPanel;
    private javax.swing.JTextArea filterTextArea;
    private javax.swing.JLabel headerLabel;
    private javax.swing.JLabel headerLabel1;
    private javax.swing.JLabel headerLabel2;
    private javax.swing.JLabel headerLabel3;
    private javax.swing.JPanel importExportPanel;
    private javax.swing.JSpinner intervalSpinner;
    private javax.swing.JComboBox<String> intervalUnitComboBox;
    private javax.swing.JButton browseLocationButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JPanel locationPanel;
    private javax.swing.JRadioButton noBackupRadioButton;
    private javax.swing.JRadioButton noEncryptionOption;
    private javax.swing.JButton okButton;
    private javax.swing.JRadioButton onlineBackupRadioButton;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JSplitPane prefSplitPane;
    private javax.swing.JList preferenceList;
    private javax.swing.JCheckBox rememberCheckbox;
    private javax.swing.JLabel remoteURILabel;
    private javax.swing.JCheckBox scheduleCheckBox;
    private javax.swing.JLabel scheduleErrorIcon;
    private javax.swing.JPanel schedulePanel;
    private javax.swing.JLabel storageLabel;
    private javax.swing.JCheckBox syncFullCheckBox;
    private javax.swing.JLabel titleErrorLabel;
    private javax.swing.JTextField titleField;
    private javax.swing.JLabel verifyErrorLabel;
    private javax.swing.JPasswordField verifyField;
    private javax.swing.JLabel verifyPasswordLabel;
    private javax.swing.JLabel workingPathLabel;
    // End of variables declaration//GEN-END:variables
    private void remoteCloudChooser() {
        // Chooses an online backup target. If the home manager reports online authorization, a
        // chooser preselected with remoteURI is shown. A confirmed cloud clears remoteFolder and
        // replaces remoteURI with that cloud's URI for this archive's id. Without authorization,
        // or when the check or the chooser throws, an error dialog explains and the target is
        // unchanged.
        try {
            if(((CalviTiaFrame) getOwner()).getHomeArchiveManager().isOnlineAuthorized()) {

                CloudBackupChooserDialog dialog = new CloudBackupChooserDialog(remoteURI, (CalviTiaFrame) getOwner(), true);
                dialog.setVisible(true);

                if(dialog.ok() && dialog.getCloud() != null) {

                    Cloud remoteCloud = dialog.getCloud();

                    remoteFolder = null;

                    // Combine cloud uri with the archive id
                    try {
                        // The Hash is built from the archive's id bytes. If building the URI
                        // fails, the error is only logged and remoteURI keeps its earlier value,
                        // which the following validation then judges.
                        remoteURI = remoteCloud.getArchiveURI(new Hash(config.getArchiveManager().getId()));
                    }
                    catch(Exception e) {
                        log.error(e.getMessage(), e);
                    }

                    validateConfiguration();
                }
            }
            else {
                JOptionPane.showMessageDialog(this,
                                              "You must authorize this software to access clouds on CalviTia Archives Online.  Go to the Edit menu -> Preferences to authorize this software.",
                                              "Not Authorized to access CalviTia Archives Online",
                                              JOptionPane.ERROR_MESSAGE);        
            }
        }
        catch(Exception e) {
            JOptionPane.showMessageDialog(this,
                                          "Unable to validate online authorization, please check your network connection and account standing or try again later " + e.getMessage(),
                                          "Error accessing CalviTia Archives Online",
                                          JOptionPane.ERROR_MESSAGE);        
        }

    }

    /**
     * Chooses a disk backup folder with a filter that accepts only directories that are empty or
     * already hold a backup of this archive. A confirmed choice sets remoteFolder, the label and a
     * file URI. Validation runs afterwards whether or not the chooser was confirmed.
     */
    private void remoteFileChooser() {

        FileChooserDialog fcd = new FileChooserDialog((CalviTiaFrame) getOwner(), true);
        fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
        fcd.setTitle("Create Backup Folder");
        fcd.setHelp("Create or choose an empty folder to store the backup, or a folder that contains a previous backup of this archive");
        fcd.setReadOnly(false);

        fcd.setSelectionFilter(new FileFilter() {
            public boolean accept(File dir) {
                if(dir.isDirectory()) {
                    // Entries named .DS_Store are ignored, so a folder holding only that file
                    // counts as empty. A null result from listFiles is also treated as empty and
                    // accepted.
                    File[] children = dir.listFiles(new FileFilter() {
                        public boolean accept(File file) {
                            return !".DS_Store".equals(file.getName());
                        }
                    });

                    if(children == null || children.length == 0) {
                        return true;
                    }

                    try {

                        // A non-empty folder is accepted only if the id stored in it equals the
                        // edited archive's id byte for byte. A folder with another archive's
                        // backup, or one whose id cannot be read, is rejected, and read failures
                        // are logged.
                        byte[] bid = ArchiveManager.getId(dir);

                        if(dir == null || !Arrays.equals(bid, config.getArchiveManager().getId())) {
                            return false;
                        }
                        else {
                            return true;
                        }
                    }
                    catch(Exception e) {
                        log.error(e.getMessage(), e);
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        });

        if(remoteFolder != null)
			fcd.setSelectedFile(remoteFolder);

        fcd.setVisible(true);
        // The first selected folder becomes the target. Its file URI gives the file scheme that
        // validation pairs with the disk option.
        if(fcd.ok()) {
            remoteFolder = fcd.getSelectedFiles()[0];
            remoteURILabel.setText(remoteFolder.toString());
            remoteURI = remoteFolder.toURI();
        }

        // Runs even after a cancelled chooser, so the marks reflect whatever target remains.
        validateConfiguration();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        doClose(CANCEL);
    }//GEN-LAST:event_formWindowClosing

    /**
     * Records the status, hides and disposes the dialog, and writes the edits back only for OK.
     * The order is description, config flags, backup target, working folder, schedule, encryption,
     * then config.store and reopening the tab. A failure in the description or flag steps is
     * logged and skips everything after it. A failure while preparing a new key is logged, but the
     * config is still stored.
     */
    private void doClose(int status) {
        returnStatus = status;
        setVisible(false);
        dispose();

        if(ok()) {

            try {

                ArchiveDescription description = manager.getArchiveDescription();
                boolean mod = false;

                // Each description field is compared with the stored value and written only when
                // it differs, and the tab label follows the title. For example, changing only the
                // creator sets mod, stamps the modified date and stores the description once.
                if(!titleField.getText().equals(description.getTitle())) {
                    description.setTitle(titleField.getText());
                    ((CalviTiaFrame) getOwner()).setActiveTabLabel(titleField.getText());
                    mod = true;
                }

                if(!descriptionFIeld.getText().equals(description.getDescription())) {
                    description.setDescription(descriptionFIeld.getText());
                    mod = true;
                }

                if(!creatorField.getText().equals(description.getCreator())) {
                    description.setCreator(creatorField.getText());
                    mod = true;
                }

                if(mod) {
                    description.setModified(new Date());
                    manager.storeDescription();
                }

                // One checkbox drives both directions of synchronization with the working folder.
                if(autoSyncRootCheckbox.isSelected()) {
                    config.setAutoExport(true);
                    config.setAutoImport(true);
                }
                else {
                    config.setAutoExport(false);
                    config.setAutoImport(false);
                }

                config.setFilterHidden(filterHiddenCheckBox.isSelected());

                config.setFilterSpec(filterTextArea.getText());

                config.setLazyRestore(!syncFullCheckBox.isSelected());

                // If a backup option is chosen but no target exists, the stored directory is left
                // as it was. Choosing no backup clears it.
                if(!noBackupRadioButton.isSelected()) {
                    if(remoteURI != null) {
                        config.setRemoteDirectory(remoteURI);
                    }
                }
                else {
                    config.setRemoteDirectory(null);
                }

                if(workingDirectory != null) {
                    config.setWorkingDirectory(workingDirectory.toURI());
                }

                // For example, a spinner value of 3 with hours gives 3 × 3,600,000 = 10,800,000
                // ms. An unchecked box leaves -1, which the constructor reads as no schedule
                // because it only treats positive values as set.
                long interval = -1;
                if(scheduleCheckBox.isSelected()) {
                    interval = (Integer) intervalSpinner.getValue();
                    switch(intervalUnitComboBox.getSelectedIndex()) {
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

                // A non-null newDirectory is the signal to re-key below. newEncryption stays null
                // when encryption is being removed.
                Key newEncryption = null;
                ArchiveManager.ArchiveDirectory newDirectory = null;

                try {

                    // Encryption changes are applied only if the account password still validates
                    // when the dialog closes.
                    if(validateAccountPassword()) {

                        boolean updated = false;

                        char[] password = passwordField.getPassword();

                        // Removing encryption from an encrypted archive requests a new directory
                        // with no key and sets the remember flag to true.
                        if(noEncryptionOption.isSelected()) {
                            if(config.getEncryption() != null) {
                                updated = true;
                                config.setRememberKey(true);
                                newDirectory = manager.newDirectory();
                            }
                        }
                        else if(password.length > 0 || rememberCheckbox.isSelected() != config.isRememberKey()) {

                            // A non-empty passphrase re-keys into a new directory, with the key
                            // derived from that directory's salt. If only the remember checkbox
                            // changed, just the flag is updated and no directory is created.
                            updated = true;

                            if(password.length > 0) {
                                newDirectory = manager.newDirectory();
                                newEncryption = PasswordUtil.getKey(password, manager.getSalt(newDirectory));
                            }

                            config.setRememberKey(rememberCheckbox.isSelected());
                        }
                    }
                }
                catch(Exception e) {
                    log.error(e.getMessage(), e);
                }

                try {


                    ArchivePanel panel = ((CalviTiaFrame) getOwner()).getActiveTab();

                    // The new key and directory go to the manager, with a null key meaning no
                    // encryption, and the config then records the same key. The finally block
                    // restores the normal cursor even when the change throws.
                    if(newDirectory != null) {

                        final Key k = newEncryption;
                        final ArchiveManager.ArchiveDirectory d = newDirectory;
                        final ArchivePanel p = panel;

                        try {
                            setCursor(new Cursor(Cursor.WAIT_CURSOR));
                            manager.changeEncryption(k, d);
                            config.setEncryption(k);
                        }
                        finally {
                            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        }
                    }

                    // The config is stored and the tab reopened after every accepted close,
                    // whether or not encryption changed.
                    config.store();
                    panel.reopen();
                }
                catch(Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            catch(Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * True only after a close through doClose with OK.
     */
    public boolean ok() {
        return returnStatus == OK;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone launcher that shows the dialog over a new empty frame and ends the process
        // when its window is closing.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                ArchivePreferencesDialog dialog = new ArchivePreferencesDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }


}
