/*
 * Shows a modal preferences window: a list on the left picks one of seven panels on the right of a
 * split pane, covering user name, account passphrase, default archive folder, proxy, online
 * activation, clouds and bandwidth limits. The constructor fills the panels from the owner frame's
 * HomeArchiveManager. Text edits and proxy checkbox clicks go to validateSettings, which marks
 * faulty entries in the list renderer and turns OK on or off. Online authorization and the cloud
 * list are loaded through UIService tasks: prep does the remote work and run updates the panels.
 * Activation, de-authorization and cloud changes take effect at once, while the other settings are
 * written back in doClose only when the dialog closes with OK.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.ArchiveManager;
import com.calvitia.archive.s3.Cloud;
import com.calvitia.archive.s3.S3Credentials;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.activity.impl.UpdateEncryptionActivity;
import com.calvitia.desktop.config.BandwidthConfiguration;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.config.ProxyConfiguration;
import com.calvitia.desktop.ui.model.CloudListCellRenderer;
import com.calvitia.desktop.ui.model.IconListRenderer;
import com.calvitia.desktop.ui.model.TextFieldChangeListener;
import com.calvitia.desktop.util.PasswordUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;

import org.slf4j.LoggerFactory;

/**
 * The owner must be a CalviTiaFrame, because the constructor, initComponents and several handlers
 * cast getOwner or getParent to that type to reach the HomeArchiveManager and to parent child
 * dialogs.
 */
public class PreferencesDialog extends javax.swing.JDialog {
    private static org.slf4j.Logger log = LoggerFactory.getLogger(PreferencesDialog.class);
    /**
     * Status codes that doClose stores in returnStatus. ok() compares only against OK (1), so
     * CANCEL and the initial value of 0 both read as not confirmed.
     */
    private static int CANCEL = -1;
    private static int OK = 1;
    /**
     * The blank image goes on status labels and list markers when a field is valid, and errorIcon
     * replaces it when a field is not. The swap happens on the same labels each time
     * validateSettings runs.
     */
    private ImageIcon spacer = new ImageIcon(getClass().getResource("/spacer.png"));
    private ImageIcon errorIcon = new ImageIcon(getClass().getResource("/iconError.png"));
    /**
     * Tooltip texts shown on the error labels that validateSettings sets for a blank name,
     * mismatched passphrases and a missing folder.
     */
    private String nameError = "Please enter your name";
    private String passwordError = "Enter the exact same password for verification";
    private String locationError = "Please select a valid directory to store your archives";
    /**
     * Set by doClose before the dialog is hidden, and read by ok() both inside doClose and by
     * callers after the dialog returns.
     */
    private int returnStatus;
    /**
     * Right-hand panels held in the same order as the entries of preferenceList.
     * preferenceListValueChanged uses the selected list index directly as an index into this
     * array, and validateSettings' setError indices 0 to 3 refer to these same positions.
     */
    private JPanel[] prefPanels;
    /**
     * Draws the preference entries and keeps one marker per entry, sized to prefPanels.length (7).
     * It stays null until the constructor assigns it, and validateSettings does nothing while it
     * is null.
     */
    private IconListRenderer listRenderer;
    /**
     * The default archive folder being edited. It starts as the stored default root and is
     * replaced by the folder chooser. It is written back only on OK, and validateSettings flags it
     * when it is null or does not exist on disk.
     */
    private File location;
    /**
     * Taken from the owner in the constructor and used by validation, activation and the cloud
     * handlers. doClose fetches the manager from the owner again rather than using this field.
     */
    HomeArchiveManager homeArchiveManager;
    /**
     * Loaded once in the constructor and changed in place on OK. It stays null if loading threw
     * IOException, and doClose then leaves the stored proxy settings untouched.
     */
    private ProxyConfiguration proxyConfig;
    /**
     * Loaded in the constructor and changed in place on OK. It stays null if loading failed, and
     * doClose then skips every bandwidth step.
     */
    private BandwidthConfiguration bandwidthConfig;

    /**
     * Creates new form PreferencesDialog
     */
    public PreferencesDialog(java.awt.Frame parent, boolean modal) {
        // The parent passed here becomes the owner, which initComponents and the handlers cast to
        // CalviTiaFrame. A parent of any other type fails on the first such cast.
        super(parent, modal);

        // Builds every component and attaches the document listeners before any field is filled.
        // The setText calls further down therefore fire validationListener, but they reach
        // validateSettings while listRenderer is still null, so it returns early.
        initComponents();

        // Registers the cancel behaviour under the "Cancel" key of the root pane's action map. Any
        // input-map binding on that key closes the dialog the same way the Cancel button does.
        getRootPane().getActionMap().put("Cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        // Pressing Enter presses OK through the root pane, but only while okButton is enabled.
        // initComponents starts it disabled, and validateSettings decides later whether to enable
        // it.
        getRootPane().setDefaultButton(okButton);

        // Cloud creation stays off until AuthCheckTask.run finds the account authorized, or
        // validateSettings finds the cloud manager not anonymous.
        createCloudButton.setEnabled(false);

        // initialize from homeArchiveManager

        homeArchiveManager = ((CalviTiaFrame) parent).getHomeArchiveManager();

        // pull proxy settings
        try {
            // Only set values are copied into the fields. A null host or non-proxy list leaves its
            // field empty, and a port of -1 counts as unset. For example, host "proxy" with port
            // -1 shows the host and a blank port.
            proxyConfig = homeArchiveManager.getProxyConfiguration();

            // setSelected does not fire the checkbox's ActionListener. The enabling of the proxy
            // fields therefore waits for the validateSettings call near the end of this
            // constructor.
            enableProxiesCheckBox.setSelected(proxyConfig.isProxying());
            if (proxyConfig.getHttpProxyHost() != null) {
                httpProxyServerField.setText(proxyConfig.getHttpProxyHost());
            }
            if (proxyConfig.getHttpProxyPort() != -1) {
                httpProxyPortField.setText(String.valueOf(proxyConfig.getHttpProxyPort()));
            }
            if (proxyConfig.getHttpsProxyHost() != null) {
                httpsProxyServerField.setText(proxyConfig.getHttpsProxyHost());
            }
            if (proxyConfig.getHttpsProxyPort() != -1) {
                httpsProxyPortField.setText(String.valueOf(proxyConfig.getHttpsProxyPort()));
            }
            if (proxyConfig.getNonProxyHosts() != null) {
                nonProxyHostsField.setText(proxyConfig.getNonProxyHosts());
            }

            // Overrides the selected-by-default state from initComponents with the stored choice
            // to reuse the HTTP proxy for HTTPS.
            httpsCopySettingCheckBox.setSelected(proxyConfig.isSameProxy());
        } catch (IOException e) {
            // On failure proxyConfig stays null. The fields keep their empty starting text and the
            // same-proxy box stays selected.
            log.error("Error loading proxy configuration", e);
        }

        // load bandwidth config
        try {
            // Both checkboxes are copied as stored. The rates are copied only when they are
            // positive, as checked below.
            bandwidthConfig = homeArchiveManager.getBandwidthConfiguration();
            limitDownloadCheckBox.setSelected(bandwidthConfig.isLimitDownload());
            limitUploadCheckBox.setSelected(bandwidthConfig.isLimitUpload());
            int dl = bandwidthConfig.getLimitDownloadRate();
            int ul = bandwidthConfig.getLimitUploadRate();
            // Both spinner models start at 1 with a minimum of 1, so only positive stored rates
            // are shown. A stored rate of 0 leaves the spinner at 1, and that 1 is what doClose
            // writes back on OK.
            if (dl > 0) {
                limitDownloadSpinner.setValue(dl);
            }
            if (ul > 0) {
                limitUploadSpinner.setValue(ul);
            }
        } catch (IOException e) {
            // On failure bandwidthConfig stays null, the controls keep their defaults, and doClose
            // skips saving bandwidth.
            log.error("Error loading bandwidth configuration", e);
        }

        // The cloud list starts with an empty DefaultListModel. AuthCheckTask.run swaps in the
        // loaded clouds, and the create and delete handlers cast the model back to
        // DefaultListModel.
        cloudList.setCellRenderer(new CloudListCellRenderer());
        cloudList.setModel(new DefaultListModel());

        // Starts the online check now, so the registration panel and the cloud list fill in while
        // the rest of the dialog is already usable.
        UIService.submit(new AuthCheckTask());

        // initComponents gave this label the error icon. Replacing it with the blank image means
        // no activation error shows before an attempt is made.
        activationErrorLabel.setIcon(spacer);
        // Seeds the folder that validateSettings checks and shows, and that doClose saves.
        location = homeArchiveManager.getDefaultArchiveRoot();
        // The order must match the list entries: Username, Account Passphrase, Archive Storage,
        // Network Proxy, Online Registration, Clouds, Bandwidth.
        prefPanels = new javax.swing.JPanel[]{usernamePanel, passwordPanel, locationPanel, networkPanel, registrationPanel, cloudsPanel, bandwidthPanel};
        listRenderer = new IconListRenderer(prefPanels.length);
        preferenceList.setCellRenderer(listRenderer);
        // initComponents selected index 0 before it attached the selection listener, so no event
        // put a panel on the right yet. Calling the handler directly shows the first panel. The
        // handler ignores its event, so null is fine here.
        preferenceListValueChanged(null);

        // First full validation now that listRenderer exists. It sets the error icons, enables or
        // disables the proxy fields and cloud buttons, and enables OK when the checked fields are
        // valid.
        validateSettings();
        // Packs again after the first panel was put in the split pane, so the dialog is sized to
        // it before being centred on the parent.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Creates every component first. Properties, listeners and layouts are then set panel by
        // panel further down.
        usernamePanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        yourNameField = new javax.swing.JTextField();
        nameErrorLabel = new javax.swing.JLabel();
        authenticatePanel = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        authPasswordField = new javax.swing.JPasswordField();
        authButton = new javax.swing.JButton();
        jLabel8 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        passwordPanel = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        passwordErrorLabel = new javax.swing.JLabel();
        verifyErrorLabel = new javax.swing.JLabel();
        verifyPasswordLabel = new javax.swing.JLabel();
        enterPasswordLabel = new javax.swing.JLabel();
        verifyPasswordField = new javax.swing.JPasswordField();
        enterPasswordField = new javax.swing.JPasswordField();
        authPassphraseError = new javax.swing.JLabel();
        authPassphraseButton = new javax.swing.JButton();
        authPassphraseField = new javax.swing.JPasswordField();
        jLabel28 = new javax.swing.JLabel();
        locationPanel = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        locationErrorLabel = new javax.swing.JLabel();
        locationLabel = new javax.swing.JLabel();
        browseLocationButton = new javax.swing.JButton();
        registrationPanel = new javax.swing.JPanel();
        cloudsPanel = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        cloudListScrollFrame = new javax.swing.JScrollPane();
        cloudList = new javax.swing.JList<Cloud>();
        createCloudButton = new javax.swing.JButton();
        deleteCloudButton = new javax.swing.JButton();
        cloudLoadingLabel = new javax.swing.JLabel();
        editCloudButton = new javax.swing.JButton();
        unregisteredPanel = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        authorizationCodeField = new javax.swing.JTextField();
        jLabel11 = new javax.swing.JLabel();
        jLabel16 = new javax.swing.JLabel();
        authorizeOnlineButton = new javax.swing.JButton();
        activationErrorLabel = new javax.swing.JLabel();
        registeredPanel = new javax.swing.JPanel();
        jLabel12 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        deauthorizeOnlineButton = new javax.swing.JButton();
        jLabel15 = new javax.swing.JLabel();
        userIDTextField = new javax.swing.JTextField();
        networkPanel = new javax.swing.JPanel();
        jLabel7 = new javax.swing.JLabel();
        enableProxiesCheckBox = new javax.swing.JCheckBox();
        jLabel9 = new javax.swing.JLabel();
        httpProxyServerField = new javax.swing.JTextField();
        jLabel13 = new javax.swing.JLabel();
        httpProxyPortField = new javax.swing.JTextField();
        jLabel17 = new javax.swing.JLabel();
        jLabel18 = new javax.swing.JLabel();
        httpsProxyServerField = new javax.swing.JTextField();
        httpsProxyPortField = new javax.swing.JTextField();
        httpProxyErrorLabel = new javax.swing.JLabel();
        httpsProxyErrorLabel = new javax.swing.JLabel();
        jLabel19 = new javax.swing.JLabel();
        jLabel21 = new javax.swing.JLabel();
        httpsCopySettingCheckBox = new javax.swing.JCheckBox();
        jLabel22 = new javax.swing.JLabel();
        nonProxyHostsField = new javax.swing.JTextField();
        jLabel23 = new javax.swing.JLabel();
        httpsProxyButtonGroup = new javax.swing.ButtonGroup();
        jLabel20 = new javax.swing.JLabel();
        bandwidthPanel = new javax.swing.JPanel();
        jLabel24 = new javax.swing.JLabel();
        limitUploadCheckBox = new javax.swing.JCheckBox();
        limitUploadSpinner = new javax.swing.JSpinner();
        jLabel25 = new javax.swing.JLabel();
        limitDownloadCheckBox = new javax.swing.JCheckBox();
        jLabel26 = new javax.swing.JLabel();
        limitDownloadSpinner = new javax.swing.JSpinner();
        prefSplitPane = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        preferenceList = new javax.swing.JList<String>();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();

        // Section headings throughout the dialog use the label's own font enlarged by 3 points.
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getSize()+3f));
        jLabel1.setText("User name");

        // Fills in the stored name before the document listener is attached below, so this first
        // text triggers no validation.
        yourNameField.setText(((CalviTiaFrame)this.getOwner()).getHomeArchiveManager().getUserName());
        yourNameField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                yourNameFieldActionPerformed(evt);
            }
        });

        // Starting icon only. validateSettings replaces it with the blank image or the error icon
        // on every run.
        nameErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N
        nameErrorLabel.setToolTipText("Please enter your name");

        // validationListener is declared near the end of the class, but as an instance field
        // initializer it is assigned before the constructor body calls initComponents, so it is
        // not null here.
        yourNameField.getDocument().addDocumentListener(validationListener);

        // The error icon sits left of the name field, and the field widens from 220 to fill the
        // panel. In the vertical group, the trailing gap of 221 that can grow keeps both at the
        // top.
        org.jdesktop.layout.GroupLayout usernamePanelLayout = new org.jdesktop.layout.GroupLayout(usernamePanel);
        usernamePanel.setLayout(usernamePanelLayout);
        usernamePanelLayout.setHorizontalGroup(
            usernamePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(usernamePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(usernamePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(usernamePanelLayout.createSequentialGroup()
                        .add(nameErrorLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(yourNameField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)))
                .addContainerGap())
        );
        usernamePanelLayout.setVerticalGroup(
            usernamePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(usernamePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(usernamePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(yourNameField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(nameErrorLabel))
                .addContainerGap(221, Short.MAX_VALUE))
        );

        jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getSize()+3f));
        jLabel2.setText("Preferences are locked");

        // Pressing Enter in the password field does the same as clicking Unlock. Both call
        // authButtonActionPerformed.
        authPasswordField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                authButtonActionPerformed(evt);
            }
        });

        authButton.setText("Unlock");
        authButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                authButtonActionPerformed(evt);
            }
        });

        jLabel8.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N
        jLabel8.setToolTipText("Enter your account password to unlock CalviTia preferences");

        jLabel6.setText("<html>You must enter your account passphrase to unlock preferences</html>");

        // A lock panel with a heading, a hint, an error icon, the password field and the Unlock
        // button stacked at the top left.
        org.jdesktop.layout.GroupLayout authenticatePanelLayout = new org.jdesktop.layout.GroupLayout(authenticatePanel);
        authenticatePanel.setLayout(authenticatePanelLayout);
        authenticatePanelLayout.setHorizontalGroup(
            authenticatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(authenticatePanelLayout.createSequentialGroup()
                .add(authenticatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(authenticatePanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(jLabel8)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(authenticatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(authButton)
                            .add(authPasswordField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)))
                    .add(authenticatePanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(authenticatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(authenticatePanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(jLabel6, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE))
                            .add(jLabel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE))))
                .addContainerGap())
        );
        authenticatePanelLayout.setVerticalGroup(
            authenticatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(authenticatePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel2)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel6, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 39, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(authenticatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel8)
                    .add(authenticatePanelLayout.createSequentialGroup()
                        .add(authPasswordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                            org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                            org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(authButton)))
                .addContainerGap(22, Short.MAX_VALUE))
        );

        jLabel3.setFont(jLabel3.getFont().deriveFont(jLabel3.getFont().getSize()+3f));
        jLabel3.setText("Change Account Passphrase");

        // This label only ever receives the blank image in the code shown, so it acts as a spacer
        // at the bottom of the passphrase panel.
        passwordErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/spacer.png"))); // NOI18N

        verifyErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N
        verifyErrorLabel.setToolTipText("Enter the exact same password for verification");

        // Texts for the passphrase labels and the OK and Cancel buttons come from the
        // "CalviTiaApplication" resource bundle. getBundle throws MissingResourceException if that
        // bundle cannot be found.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("CalviTiaApplication");
        verifyPasswordLabel.setText(bundle.getString("VERIFY_PASSWORD_LABEL"));
        // The new-passphrase labels and fields start disabled. authPassphraseButtonActionPerformed
        // enables them only after the current passphrase has been verified.
        verifyPasswordLabel.setEnabled(false);

        enterPasswordLabel.setText(bundle.getString("WELCOME_PASSWORD_LABEL"));
        enterPasswordLabel.setEnabled(false);

        verifyPasswordField.setEnabled(false);

        enterPasswordField.setEnabled(false);
        enterPasswordField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enterPasswordFieldActionPerformed(evt);
            }
        });

        // Starts blank and switches to the error icon with a "Wrong passphrase" tooltip when
        // verification fails.
        authPassphraseError.setIcon(new javax.swing.ImageIcon(getClass().getResource("/spacer.png"))); // NOI18N
        authPassphraseError.setToolTipText("Enter your account password to unlock CalviTia preferences");

        authPassphraseButton.setText("Unlock");
        // The Unlock button and Enter in the current-passphrase field both go to the same
        // verification handler.
        authPassphraseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                authPassphraseButtonActionPerformed(evt);
            }
        });

        authPassphraseField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                authPassphraseButtonActionPerformed(evt);
            }
        });

        jLabel28.setText("Enter your current Passphrase ");

        // Typing in either new-passphrase field revalidates, so the mismatch icon and OK follow
        // each keystroke.
        verifyPasswordField.getDocument().addDocumentListener(validationListener);

        enterPasswordField.getDocument().addDocumentListener(validationListener);

        // Stacked top to bottom: heading, prompt, the current passphrase with its error icon and
        // Unlock button, then the new and verify fields, each with an icon on its left.
        org.jdesktop.layout.GroupLayout passwordPanelLayout = new org.jdesktop.layout.GroupLayout(passwordPanel);
        passwordPanel.setLayout(passwordPanelLayout);
        passwordPanelLayout.setHorizontalGroup(
            passwordPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(passwordPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(passwordPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel3)
                    .add(2, passwordPanelLayout.createSequentialGroup()
                        .add(passwordErrorLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(enterPasswordField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))
                    .add(passwordPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(jLabel28))
                    .add(passwordPanelLayout.createSequentialGroup()
                        .add(authPassphraseError)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(passwordPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(authPassphraseButton)
                            .add(authPassphraseField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)))
                    .add(enterPasswordLabel)
                    .add(verifyPasswordLabel)
                    .add(passwordPanelLayout.createSequentialGroup()
                        .add(verifyErrorLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(verifyPasswordField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)))
                .addContainerGap())
        );
        passwordPanelLayout.setVerticalGroup(
            passwordPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(passwordPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel3)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel28)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(passwordPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.CENTER)
                    .add(authPassphraseField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                        org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(authPassphraseError))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(authPassphraseButton)
                .add(18, 18, 18)
                .add(enterPasswordLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(enterPasswordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                    org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(verifyPasswordLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(passwordPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.CENTER)
                    .add(verifyPasswordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                        org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(verifyErrorLabel))
                .add(38, 38, 38)
                .add(passwordErrorLabel)
                .addContainerGap())
        );

        jLabel4.setFont(jLabel4.getFont().deriveFont(jLabel4.getFont().getSize()+3f));
        jLabel4.setText("Default Archive Storage Location");

        // Starting icon only. validateSettings sets the real state from location.
        locationErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N

        // Placeholder text. validateSettings and the Browse handler replace it with the canonical
        // path of location.
        locationLabel.setText("/path/to/defaults/");
        locationLabel.setMaximumSize(new java.awt.Dimension(81, 28));
        locationLabel.setPreferredSize(new java.awt.Dimension(81, 28));

        browseLocationButton.setText("Browse");
        browseLocationButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseLocationButtonActionPerformed(evt);
            }
        });

        // The path label and the Browse button stack to the right of the error icon. The heading
        // sits above them.
        org.jdesktop.layout.GroupLayout locationPanelLayout = new org.jdesktop.layout.GroupLayout(locationPanel);
        locationPanel.setLayout(locationPanelLayout);
        locationPanelLayout.setHorizontalGroup(
            locationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(locationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(locationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel4)
                    .add(locationPanelLayout.createSequentialGroup()
                        .add(locationErrorLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(locationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(browseLocationButton)
                            .add(locationLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE))))
                .addContainerGap())
        );
        locationPanelLayout.setVerticalGroup(
            locationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(locationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel4)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(locationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(locationLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 28, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(1, locationErrorLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(browseLocationButton)
                .addContainerGap(149, Short.MAX_VALUE))
        );

        // A line-axis BoxLayout that holds at most one child. AuthCheckTask.run and the
        // de-authorize handler remove everything before adding the registered panel, the
        // unregistered panel or an error label.
        registrationPanel.setMaximumSize(new java.awt.Dimension(1000, 1000));
        registrationPanel.setPreferredSize(new java.awt.Dimension(296, 248));
        registrationPanel.setLayout(new javax.swing.BoxLayout(registrationPanel, javax.swing.BoxLayout.LINE_AXIS));

        jLabel5.setFont(jLabel5.getFont().deriveFont(jLabel5.getFont().getSize()+3f));
        jLabel5.setText("Manage Clouds");

        // Single selection, so getSelectedValue in the edit and delete handlers names exactly the
        // cloud whose buttons were enabled.
        cloudList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        cloudList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                cloudListValueChanged(evt);
            }
        });
        cloudListScrollFrame.setViewportView(cloudList);

        createCloudButton.setText("New Cloud");
        createCloudButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createCloudButtonActionPerformed(evt);
            }
        });

        deleteCloudButton.setText("Delete");
        deleteCloudButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteCloudButtonActionPerformed(evt);
            }
        });

        // Shown until AuthCheckTask.run clears it, whether the check succeeded or failed.
        cloudLoadingLabel.setText("Loading . . .");

        editCloudButton.setText("Edit");
        editCloudButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editCloudButtonActionPerformed(evt);
            }
        });

        // The heading with the loading text, the scrolling cloud list that grows in both
        // directions, and a row of New, Edit and Delete buttons under it.
        org.jdesktop.layout.GroupLayout cloudsPanelLayout = new org.jdesktop.layout.GroupLayout(cloudsPanel);
        cloudsPanel.setLayout(cloudsPanelLayout);
        cloudsPanelLayout.setHorizontalGroup(
            cloudsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(cloudsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(cloudsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(cloudListScrollFrame, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
                    .add(cloudsPanelLayout.createSequentialGroup()
                        .add(jLabel5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 155, Short.MAX_VALUE)
                        .add(46, 46, 46)
                        .add(cloudLoadingLabel))
                    .add(cloudsPanelLayout.createSequentialGroup()
                        .add(createCloudButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 100, Short.MAX_VALUE)
                        .add(editCloudButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(deleteCloudButton)))
                .addContainerGap())
        );
        cloudsPanelLayout.setVerticalGroup(
            cloudsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(cloudsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(cloudsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel5)
                    .add(cloudLoadingLabel))
                .add(15, 15, 15)
                .add(cloudListScrollFrame, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cloudsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(createCloudButton)
                    .add(deleteCloudButton)
                    .add(editCloudButton))
                .addContainerGap())
        );

        jLabel10.setText("<html>To create your own clouds and backup or publish your archives to CalviTia Online, you need to register.  Go to vendor.example and follow the directions to get an activation code.</html>");

        jLabel11.setFont(jLabel11.getFont().deriveFont(jLabel11.getFont().getSize()+3f));
        jLabel11.setText("Activate CalviTia Archives Online");

        jLabel16.setText("Enter Activation Code");

        authorizeOnlineButton.setText("Activate this copy of CalviTia");
        authorizeOnlineButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                authorizeOnlineButtonActionPerformed(evt);
            }
        });

        // Starting icon only. The constructor replaces it with the blank image, and a failed
        // activation sets the error icon again.
        activationErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N

        // The activation heading, the explanatory text, the code field with its error icon, and
        // the activate button stacked top to bottom.
        org.jdesktop.layout.GroupLayout unregisteredPanelLayout = new org.jdesktop.layout.GroupLayout(unregisteredPanel);
        unregisteredPanel.setLayout(unregisteredPanelLayout);
        unregisteredPanelLayout.setHorizontalGroup(
            unregisteredPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(unregisteredPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(unregisteredPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel10, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                    .add(unregisteredPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(authorizeOnlineButton))
                    .add(unregisteredPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(jLabel16))
                    .add(jLabel11)
                    .add(unregisteredPanelLayout.createSequentialGroup()
                        .add(activationErrorLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(authorizationCodeField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)))
                .addContainerGap())
        );
        unregisteredPanelLayout.setVerticalGroup(
            unregisteredPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(unregisteredPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel11)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel10)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel16)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(unregisteredPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(activationErrorLabel)
                    .add(authorizationCodeField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                        org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(authorizeOnlineButton)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel12.setText("Amazon ID");

        jLabel14.setText("<html>To cancel your CalviTia online account, please go to vendor.example in your browser and follow directions.  To de-activate  this software WITHOUT cancelling your account, click de-authorize below.</html>");

        deauthorizeOnlineButton.setText("De-authorize this software");
        deauthorizeOnlineButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deauthorizeOnlineButtonActionPerformed(evt);
            }
        });

        jLabel15.setFont(jLabel15.getFont().deriveFont(jLabel15.getFont().getSize()+3f));
        jLabel15.setText("CalviTia Archives Online is Activated");

        // Shows the account ID filled in by AuthCheckTask.run. It cannot be edited.
        userIDTextField.setEditable(false);

        // The activated heading, the read-only ID field, the explanation and the de-authorize
        // button stacked top to bottom.
        org.jdesktop.layout.GroupLayout registeredPanelLayout = new org.jdesktop.layout.GroupLayout(registeredPanel);
        registeredPanel.setLayout(registeredPanelLayout);
        registeredPanelLayout.setHorizontalGroup(
            registeredPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(registeredPanelLayout.createSequentialGroup()
                .add(registeredPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(registeredPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(registeredPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(1, jLabel12)
                            .add(1, jLabel15)))
                    .add(registeredPanelLayout.createSequentialGroup()
                        .add(24, 24, 24)
                        .add(userIDTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE))
                    .add(registeredPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(registeredPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(registeredPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(deauthorizeOnlineButton))
                            .add(jLabel14, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE))))
                .addContainerGap())
        );
        registeredPanelLayout.setVerticalGroup(
            registeredPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(registeredPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel15)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel12)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(userIDTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                    org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel14, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 83, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(deauthorizeOnlineButton)
                .addContainerGap(54, Short.MAX_VALUE))
        );

        jLabel7.setFont(jLabel7.getFont().deriveFont(jLabel7.getFont().getSize()+3f));
        jLabel7.setText("Network Settings");

        enableProxiesCheckBox.setText("Use a proxy to connect to the internet");
        // Clicking the checkbox calls validateSettings, which enables or disables the proxy fields
        // to match.
        enableProxiesCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enableProxiesCheckBoxActionPerformed(evt);
            }
        });

        jLabel9.setText("server");

        jLabel13.setText("port");

        httpProxyPortField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                httpProxyPortFieldActionPerformed(evt);
            }
        });

        jLabel17.setText("server");

        jLabel18.setText("port");

        // Both proxy error labels get their real icon from validateSettings, which checks host and
        // port for each proxy.
        httpProxyErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N

        httpsProxyErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N

        jLabel19.setText("HTTP proxy");

        jLabel21.setText("HTTPS proxy");

        // Selected by default. The constructor replaces this with the stored choice when the proxy
        // configuration loads.
        httpsCopySettingCheckBox.setSelected(true);
        httpsCopySettingCheckBox.setText("same as HTTP proxy");
        httpsCopySettingCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                httpsCopySettingCheckBoxActionPerformed(evt);
            }
        });

        jLabel22.setText("Non-proxy hosts");

        jLabel23.setText("e.g. 127.0.0.1|localhost|*.mydomain.com");

        // Edits to the proxy host and port fields revalidate at once. The non-proxy hosts field
        // has no listener because validateSettings does not check it.
        httpProxyServerField.getDocument().addDocumentListener(validationListener);
        httpProxyPortField.getDocument().addDocumentListener(validationListener);
        httpsProxyServerField.getDocument().addDocumentListener(validationListener);
        httpsProxyPortField.getDocument().addDocumentListener(validationListener);

        // The HTTP host and port sit beside the HTTP error icon, then the HTTPS copy box, the
        // HTTPS host and port beside their own icon, and the non-proxy field with its example text
        // at the bottom.
        org.jdesktop.layout.GroupLayout networkPanelLayout = new org.jdesktop.layout.GroupLayout(networkPanel);
        networkPanel.setLayout(networkPanelLayout);
        networkPanelLayout.setHorizontalGroup(
            networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(networkPanelLayout.createSequentialGroup()
                .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(networkPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel7)
                            .add(networkPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(networkPanelLayout.createSequentialGroup()
                                        .add(12, 12, 12)
                                        .add(jLabel19))
                                    .add(enableProxiesCheckBox)))))
                    .add(networkPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(httpProxyErrorLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel13)
                            .add(jLabel9))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(httpProxyServerField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 164, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(httpProxyPortField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 60, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                    .add(networkPanelLayout.createSequentialGroup()
                        .add(36, 36, 36)
                        .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel21)
                            .add(networkPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(httpsCopySettingCheckBox))))
                    .add(networkPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(httpsProxyErrorLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(networkPanelLayout.createSequentialGroup()
                                .add(jLabel17)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(httpsProxyServerField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 164, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(networkPanelLayout.createSequentialGroup()
                                .add(jLabel18)
                                .add(25, 25, 25)
                                .add(httpsProxyPortField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 60, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))))
                    .add(networkPanelLayout.createSequentialGroup()
                        .add(36, 36, 36)
                        .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jLabel22)
                            .add(networkPanelLayout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(jLabel23)
                                    .add(nonProxyHostsField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE))))))
                .add(20, 20, 20))
        );
        networkPanelLayout.setVerticalGroup(
            networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(networkPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel7)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(enableProxiesCheckBox)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel19)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(networkPanelLayout.createSequentialGroup()
                        .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel9)
                            .add(httpProxyServerField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(httpProxyPortField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jLabel13)))
                    .add(httpProxyErrorLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel21)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(httpsCopySettingCheckBox)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(httpsProxyErrorLabel)
                    .add(networkPanelLayout.createSequentialGroup()
                        .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel17)
                            .add(httpsProxyServerField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(networkPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel18)
                            .add(httpsProxyPortField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel22)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(nonProxyHostsField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel23)
                .addContainerGap(16, Short.MAX_VALUE))
        );

        jLabel20.setText("jLabel20");

        jLabel24.setFont(jLabel24.getFont().deriveFont(jLabel24.getFont().getSize()+3f));
        jLabel24.setText("Bandwidth Limits");

        limitUploadCheckBox.setText("Limit Upload Speed");

        // Integer values, minimum 1, no maximum, step 1. getValue therefore returns an Integer,
        // which the casts in doClose rely on.
        limitUploadSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));

        jLabel25.setText("KB/s");

        limitDownloadCheckBox.setText("Limit Download Speed");

        jLabel26.setText("KB/s");

        limitDownloadSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));

        org.jdesktop.layout.GroupLayout bandwidthPanelLayout = new org.jdesktop.layout.GroupLayout(bandwidthPanel);
        bandwidthPanel.setLayout(bandwidthPanelLayout);
        // Each limit checkbox has its spinner and KB/s label indented beneath it, and the trailing
        // gaps that can grow push everything to the top left.
        bandwidthPanelLayout.setHorizontalGroup(
            bandwidthPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(bandwidthPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(bandwidthPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jLabel24)
                    .add(bandwidthPanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(bandwidthPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(limitDownloadCheckBox)
                            .add(limitUploadCheckBox)
                            .add(bandwidthPanelLayout.createSequentialGroup()
                                .add(24, 24, 24)
                                .add(limitUploadSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 89, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(jLabel25))
                            .add(bandwidthPanelLayout.createSequentialGroup()
                                .add(24, 24, 24)
                                .add(limitDownloadSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 89, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(jLabel26)))))
                .addContainerGap(99, Short.MAX_VALUE))
        );
        bandwidthPanelLayout.setVerticalGroup(
            bandwidthPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(bandwidthPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel24)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(limitUploadCheckBox)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(bandwidthPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(limitUploadSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel25))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(limitDownloadCheckBox)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(bandwidthPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(limitDownloadSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel26))
                .addContainerGap(93, Short.MAX_VALUE))
        );

        // Closing from the title bar disposes the dialog without going through doClose.
        // returnStatus keeps its initial 0, ok() is false, and nothing is saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("CalviTia Preferences");

        // The preference list gets 196 pixels on the left, and the chosen panel fills the rest.
        prefSplitPane.setDividerLocation(196);
        prefSplitPane.setLastDividerLocation(196);

        jScrollPane1.setPreferredSize(new java.awt.Dimension(190, 242));

        // Display names in the same order as prefPanels. getPreferencePanels returns these
        // strings, so an index there matches gotoPreference.
        preferenceList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Username", "Account Passphrase", "Archive Storage", "Network Proxy", "Online Registration", "Clouds", "Bandwidth" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        preferenceList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        preferenceList.setFixedCellHeight(30);
        preferenceList.setMaximumSize(new java.awt.Dimension(400, 700));
        preferenceList.setPreferredSize(new java.awt.Dimension(180, 150));
        // Selected before the listener below is attached, so no event fires for it. This is why
        // the constructor calls the handler itself.
        preferenceList.setSelectedIndex(0);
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
        // OK stays off until validateSettings finds the checked fields valid.
        okButton.setEnabled(false);
        okButton.setSelected(true);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        // The split pane fills the dialog, and Cancel and OK sit right-aligned in a row under it.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(2, layout.createSequentialGroup()
                .addContainerGap(511, Short.MAX_VALUE)
                .add(cancelButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(okButton)
                .addContainerGap())
            .add(prefSplitPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 597, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(2, layout.createSequentialGroup()
                .add(prefSplitPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
                .add(12, 12, 12)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(okButton)
                    .add(cancelButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Closes with CANCEL. doClose then hides and disposes the dialog and saves nothing.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(CANCEL);
    }

    /**
     * Closes with OK. doClose then writes every setting back before returning.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        doClose(OK);
    }

    /**
     * Ignores the event and reads the list's current selection, putting the panel at that index on
     * the right of the split pane. The selected index has to fall within prefPanels.
     */
    private void preferenceListValueChanged(ListSelectionEvent evt) {
        int i = preferenceList.getSelectedIndex();
        prefSplitPane.setRightComponent(prefPanels[i]);
    }

    /**
     * Derives a key from the typed password and the archive manager's salt, then hands it to
     * validateKey. If nothing throws, the preference list and OK are enabled and the first entry
     * is reselected. Any exception from deriving or checking the key just clears the field, and an
     * empty field does nothing.
     */
    private void authButtonActionPerformed(ActionEvent evt) {
        if (authPasswordField.getPassword().length > 0) {
            try {
                ArchiveManager am = ((CalviTiaFrame) this.getOwner()).getHomeArchiveManager().getManager();
                Key tk = PasswordUtil.getKey(authPasswordField.getPassword(), am.getSalt());
                am.validateKey(tk);
                preferenceList.setEnabled(true);
                okButton.setEnabled(true);
                preferenceList.setSelectedIndex(0);
            } catch (Exception e) {
                authPasswordField.setText("");
            }
        }
    }//GEN-LAST:event_authButtonActionPerformed

    private void yourNameFieldActionPerformed(ActionEvent evt) {
    }

    private void enterPasswordFieldActionPerformed(ActionEvent evt) {
    }//GEN-LAST:event_enterPasswordFieldActionPerformed

    private void browseLocationButtonActionPerformed(ActionEvent evt) {
        // The chooser works on directories only, may create folders, and opens on the current
        // location when one is set.
        FileChooserDialog fcd = new FileChooserDialog((CalviTiaFrame) this.getOwner(), true);
        fcd.setTitle("Choose a folder to store archives");
        fcd.setHelp("Create or select a folder where archives will be stored by default.  You may store individual archives outside of this directory by manually changing their location.");
        fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
        fcd.setReadOnly(false);
        if (location != null) {
            fcd.setSelectedFile(location);
        }
        fcd.setVisible(true);

        // Only an OK result changes location, and the first selected file is used. If
        // getCanonicalPath throws, location has already been replaced while the label keeps its
        // old text. The validateSettings call after it tries the label again and refreshes the
        // markers.
        if (fcd.ok()) {
            File[] selected;
            try {
                selected = fcd.getSelectedFiles();
                location = selected[0];
                locationLabel.setText(location.getCanonicalPath());
            } catch (IOException e) {
                log.error(e.getMessage(),e);
            }
            validateSettings();
        }
    }//GEN-LAST:event_browseLocationButtonActionPerformed

    private void createCloudButtonActionPerformed(ActionEvent evt) {
        // The dialog is built over the parent frame with the home cloud manager, and its result is
        // read once setVisible returns.
        CreateCloudDialog dialog = new CreateCloudDialog((CalviTiaFrame) this.getParent(), true, homeArchiveManager.getCloudManager());
        dialog.setVisible(true);
        // Appends the cloud only when the dialog was confirmed and produced one. The cast holds
        // because every model installed on cloudList in this class is a DefaultListModel.
        if (dialog.ok() && dialog.getCloud() != null) {
            ((DefaultListModel) cloudList.getModel()).addElement(dialog.getCloud());
        }
    }//GEN-LAST:event_createCloudButtonActionPerformed

    private void deleteCloudButtonActionPerformed(ActionEvent evt) {
        // null when nothing is selected, in which case the click does nothing.
        final Cloud cloud = (Cloud) cloudList.getSelectedValue();
        if (cloud != null) {
            // The title names the cloud by its metadata ID. Only OK_OPTION goes on. Cancel or
            // closing the prompt leaves the cloud as it was.
            int proceed = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this cloud?  All the data will be permanently removed from all archives in the cloud.  This may take a while", "Delete Cloud: " + cloud.getMetadata().getId(), JOptionPane.OK_CANCEL_OPTION);
            if (proceed == JOptionPane.OK_OPTION) {
                // The wait cursor set here is put back by the task's run step, on both success and
                // failure.
                this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                final DeletingDialog deleteScreen = new DeletingDialog((CalviTiaFrame) this.getParent(), true);

                // prep performs the deletion and keeps any exception, and run then reports it or
                // removes the cloud from the list. run relies on prep having already filled in the
                // exception field.
                UIService.submit(new UITask() {

                    @Override
                    public void run() {
                        deleteScreen.setVisible(false);
                        PreferencesDialog.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        // A stored exception means the cloud is kept in the list and its message
                        // is shown. Otherwise the same Cloud object picked above is removed from
                        // the model.
                        if (e != null) {
                            JOptionPane.showMessageDialog(PreferencesDialog.this, "Error deleting cloud, please try again later: " + e.getMessage(), "Error Deleting Cloud", JOptionPane.ERROR_MESSAGE);
                        } else {
                            ((DefaultListModel) cloudList.getModel()).removeElement(cloud);
                        }
                    }
                    // Null after a successful delete. prep sets it to the caught exception so that
                    // run can tell the two outcomes apart.
                    Exception e;

                    @Override
                    public void prep() {
                        // Any exception from the delete is caught and logged here rather than
                        // thrown, so run always gets to hide the progress screen and restore the
                        // cursor.
                        try {
                            cloud.delete();
                        } catch (Exception e) {
                            this.e = e;
                            log.error("Error deleting cloud", e);
                        }
                    }
                });
                // Shown only after the task has been submitted. The task's run step hides it again
                // when the deletion is over.
                deleteScreen.setVisible(true);
            }

        }
    }//GEN-LAST:event_deleteCloudButtonActionPerformed

    /**
     * Activation takes effect at once rather than waiting for OK, and any exception from activate
     * or from storing credentials lands in the catch below.
     */
    private void authorizeOnlineButtonActionPerformed(ActionEvent evt) {
        try {
            this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // Surrounding whitespace is dropped from the code before it is sent, so " ABC " is
            // sent as "ABC".
            S3Credentials credentials = homeArchiveManager.getCloudManager().activate(authorizationCodeField.getText().trim());
            // A null result stores nothing, but it still takes the success path: the error is
            // cleared and the check below decides which panel appears.
            if (credentials != null) {
                homeArchiveManager.setOnlineCredentials(credentials);
            }
            activationErrorLabel.setIcon(spacer);
            activationErrorLabel.setToolTipText(null);
            authorizationCodeField.setText("");
            // A fresh check swaps in the registered or unregistered panel and reloads the clouds.
            // Its run step also puts back the wait cursor set above.
            UIService.submit(new AuthCheckTask());
        } catch (Exception e) {
            // No check was submitted on failure, so the cursor is restored here. The exception
            // message becomes the tooltip of the error icon.
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            activationErrorLabel.setIcon(errorIcon);
            activationErrorLabel.setToolTipText(e.getMessage());
        }
    }//GEN-LAST:event_authorizeOnlineButtonActionPerformed

    private void deauthorizeOnlineButtonActionPerformed(ActionEvent evt) {
        // Only OK_OPTION goes on. Cancelling leaves the credentials and panels untouched.
        int proceed = JOptionPane.showConfirmDialog(this, "Are you sure you want to deauthorize this software?  You will no longer be able to access CalviTia Archives Online using this computer, unless you re-authorize the software.", "De-authorize this software", JOptionPane.OK_CANCEL_OPTION);
        if (proceed == JOptionPane.OK_OPTION) {
            // Clears the stored credentials at once rather than on OK, then shows the activation
            // panel again.
            homeArchiveManager.setOnlineCredentials(null);
            registrationPanel.removeAll();
            registrationPanel.add(unregisteredPanel);
            createCloudButton.setEnabled(false);
            // A fresh empty DefaultListModel drops the loaded clouds, while create stays disabled
            // until a new authorization.
            cloudList.setModel(new DefaultListModel());
            registrationPanel.revalidate();
        }
    }//GEN-LAST:event_deauthorizeOnlineButtonActionPerformed

    private void httpProxyPortFieldActionPerformed(ActionEvent evt) {
    }//GEN-LAST:event_httpProxyPortFieldActionPerformed

    /**
     * Revalidation enables or disables all proxy fields to match the box and checks host and port
     * when proxies are on.
     */
    private void enableProxiesCheckBoxActionPerformed(ActionEvent evt) {
        validateSettings();
    }//GEN-LAST:event_enableProxiesCheckBoxActionPerformed

    /**
     * Revalidation turns the HTTPS host and port fields off when they copy the HTTP proxy, and
     * checks them when they do not.
     */
    private void httpsCopySettingCheckBoxActionPerformed(ActionEvent evt) {
        validateSettings();
    }//GEN-LAST:event_httpsCopySettingCheckBoxActionPerformed

    private void cloudListValueChanged(ListSelectionEvent evt) {
        // Edit and Delete are usable only while a cloud is selected. validateSettings applies the
        // same rule.
        if (cloudList.getSelectedIndices().length > 0) {
            deleteCloudButton.setEnabled(true);
            editCloudButton.setEnabled(true);
        } else {
            deleteCloudButton.setEnabled(false);
            editCloudButton.setEnabled(false);
        }
    }//GEN-LAST:event_cloudListValueChanged

    private void editCloudButtonActionPerformed(ActionEvent evt) {
        // The selected cloud is handed to the edit dialog. The Edit button is enabled only while
        // there is a selection.
        EditCloudDialog dialog = new EditCloudDialog((CalviTiaFrame) this.getParent(), true, (Cloud) cloudList.getSelectedValue());
        dialog.setVisible(true);
        // Repaints once the edit dialog returns, so the renderer redraws any changed cloud
        // details.
        cloudList.repaint();
    }//GEN-LAST:event_editCloudButtonActionPerformed

    private void authPassphraseButtonActionPerformed(ActionEvent evt) {
        // Checks the current passphrase the same way the unlock handler does: it derives a key
        // with the archive salt and passes it to validateKey. An empty field does nothing.
        if (authPassphraseField.getPassword().length > 0) {
            try {
                ArchiveManager am = ((CalviTiaFrame) this.getOwner()).getHomeArchiveManager().getManager();
                Key tk = PasswordUtil.getKey(authPassphraseField.getPassword(), am.getSalt());
                am.validateKey(tk);
                // On success the typed passphrase is wiped and the error cleared before the
                // new-passphrase fields are opened.
                authPassphraseField.setText("");
                authPassphraseError.setIcon(spacer);
                authPassphraseError.setToolTipText(null);
                // Until this point the new-passphrase fields are disabled, so a new passphrase can
                // be typed only after the current one has been verified.
                enterPasswordField.setEnabled(true);
                enterPasswordLabel.setEnabled(true);
                verifyPasswordField.setEnabled(true);
                verifyPasswordLabel.setEnabled(true);
            } catch (Exception e) {
                // Any exception counts as a wrong passphrase: the field is cleared, the error icon
                // shown, and the new-passphrase fields stay as they were.
                authPassphraseField.setText("");
                authPassphraseError.setIcon(errorIcon);
                authPassphraseError.setToolTipText("Wrong passphrase entered");
            }
        }
    }

    /**
     * Closes the dialog
     */
    private void formWindowClosing(WindowEvent evt) {
        // Treats a window close as a cancel.
        doClose(CANCEL);
    }

    private void doClose(int status) {
        // Stores the status first, so the ok() check below and later callers see the choice.
        returnStatus = status;
        // The dialog is hidden and disposed before anything is saved. The save work below runs
        // with a wait cursor on the owner frame.
        setVisible(false);
        dispose();
        if (ok()) {
            this.getOwner().setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try {
                HomeArchiveManager homeArchiveManager = ((CalviTiaFrame) this.getOwner()).getHomeArchiveManager();
                // The name is saved exactly as typed. validateSettings only demands that it is not
                // blank once trimmed.
                homeArchiveManager.setUserName(yourNameField.getText());
                // A passphrase change happens only when something was typed. validateSettings
                // keeps OK disabled unless the verify field matches.
                if (enterPasswordField.getPassword().length > 0) {
                    try {
                        // do encryption change
                        ArchiveManager.ArchiveDirectory newDirectory = homeArchiveManager.newDirectory();
                        Key encryption = PasswordUtil.getKey(enterPasswordField.getPassword(), 
                                homeArchiveManager.getSalt(newDirectory));
                        homeArchiveManager.changeEncryption(encryption, newDirectory);
                        UpdateEncryptionActivity activity = new UpdateEncryptionActivity(homeArchiveManager.getManager(), "Account Settings", null);
                        ActivityService.instance.submit(activity);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        JOptionPane.showMessageDialog(this.getOwner(), "Error changing account passphrase: " + e.getMessage(), "Error Changing Passphrase", JOptionPane.ERROR_MESSAGE);
                    }
                }
                
                // Written whether or not the chooser changed it. Without a change the stored root
                // is written back unchanged.
                homeArchiveManager.setDefaultArchiveRoot(location);
                // do proxy settings
                if (proxyConfig == null) {
                    log.error("Proxy configuration was not loaded, leaving it unchanged");
                } else if (this.enableProxiesCheckBox.isSelected()) {
                    proxyConfig.setProxying(true);
                    proxyConfig.setHttpProxyHost(httpProxyServerField.getText());
                    // When proxies are on, validateSettings already checked that this port text
                    // parses as an int whenever the host is not blank.
                    proxyConfig.setHttpProxyPort(Integer.parseInt(httpProxyPortField.getText()));

                    // With the copy box selected, the HTTPS values are taken from the HTTP fields.
                    // For example, host "proxy" and port "8080" become both the HTTP and the HTTPS
                    // proxy.
                    if (httpsCopySettingCheckBox.isSelected()) {
                        proxyConfig.setHttpsProxyHost(httpProxyServerField.getText());
                        proxyConfig.setHttpsProxyPort(Integer.parseInt(httpProxyPortField.getText()));
                    } else {
                        proxyConfig.setHttpsProxyHost(httpsProxyServerField.getText());
                        proxyConfig.setHttpsProxyPort(Integer.parseInt(httpsProxyPortField.getText()));
                    }
                    proxyConfig.setNonProxyHosts(nonProxyHostsField.getText());
                } else {
                    // Turning proxies off clears only the flag. The stored hosts, ports and
                    // non-proxy list are kept for the next time proxies are turned on.
                    proxyConfig.setProxying(false);
                }
                // Its own try block, so a failure to apply the proxy settings is logged and the
                // bandwidth settings and the final store still run.
                try {
                    if (proxyConfig != null) {
                        homeArchiveManager.setProxyConfiguration(proxyConfig);
                    }
                } catch (Exception e) {
                    log.error("Error setting proxy configuration", e);
                }
                // do bandwidth settings
                if (bandwidthConfig != null) {
                    // Both limits and both rates are written even when a limit box is unchecked,
                    // so each rate is kept for later.
                    bandwidthConfig.setLimitDownload(limitDownloadCheckBox.isSelected());
                    bandwidthConfig.setLimitUpload(limitUploadCheckBox.isSelected());
                    bandwidthConfig.setLimitDownloadRate((Integer) limitDownloadSpinner.getValue());
                    bandwidthConfig.setLimitUploadRate((Integer) limitUploadSpinner.getValue());
                    try {
                        homeArchiveManager.setBandwidthConfiguration(bandwidthConfig);
                    } catch (Exception e) {
                        log.error("Error setting bandwidth configuration", e);
                    }
                }
                // Runs after all the setters above so that it persists the combined result. A
                // failure here is only logged.
                try {
                    homeArchiveManager.storeConfiguration();
                } catch (Exception e) {
                    log.error("Error storing configuration", e);
                }
            } finally {
                // Restores the owner's cursor even if one of the steps above throws.
                this.getOwner().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * @return whether the dialog was closed with OK
     */
    public boolean ok() {
        // True only after doClose ran with OK. Before closing, or after a cancel or a title-bar
        // close, it is false.
        return returnStatus == OK;
    }

    public static void main(String args[]) {
        // Runs the standalone launch on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                PreferencesDialog dialog = new PreferencesDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing this standalone launch window ends the whole process.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    /**
     * Attached to the document of the name field, both new-passphrase fields and the four proxy
     * host and port fields. Each text change runs validateSettings through doUpdate.
     */
    private TextFieldChangeListener validationListener = new TextFieldChangeListener() {

        @Override
        protected void doUpdate() {
            validateSettings();
        }
    };
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel activationErrorLabel;
    private javax.swing.JButton authButton;
    private javax.swing.JButton authPassphraseButton;
    private javax.swing.JLabel authPassphraseError;
    private javax.swing.JPasswordField authPassphraseField;
    private javax.swing.JPasswordField authPasswordField;
    private javax.swing.JPanel authenticatePanel;
    private javax.swing.JTextField authorizationCodeField;
    private javax.swing.JButton authorizeOnlineButton;
    private javax.swing.JPanel bandwidthPanel;
    private javax.swing.JButton browseLocationButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JList cloudList;
    private javax.swing.JScrollPane cloudListScrollFrame;
    private javax.swing.JLabel cloudLoadingLabel;
    private javax.swing.JPanel cloudsPanel;
    private javax.swing.JButton createCloudButton;
    private javax.swing.JButton deauthorizeOnlineButton;
    private javax.swing.JButton deleteCloudButton;
    private javax.swing.JButton editCloudButton;
    private javax.swing.JCheckBox enableProxiesCheckBox;
    private javax.swing.JPasswordField enterPasswordField;
    private javax.swing.JLabel enterPasswordLabel;
    private javax.swing.JLabel httpProxyErrorLabel;
    private javax.swing.JTextField httpProxyPortField;
    private javax.swing.JTextField httpProxyServerField;
    private javax.swing.JCheckBox httpsCopySettingCheckBox;
    private javax.swing.ButtonGroup httpsProxyButtonGroup;
    private javax.swing.JLabel httpsProxyErrorLabel;
    private javax.swing.JTextField httpsProxyPortField;
    private javax.swing.JTextField httpsProxyServerField;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JLabel jLabel24;
    private javax.swing.JLabel jLabel25;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel28;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JCheckBox limitDownloadCheckBox;
    private javax.swing.JSpinner limitDownloadSpinner;
    private javax.swing.JCheckBox limitUploadCheckBox;
    private javax.swing.JSpinner limitUploadSpinner;
    private javax.swing.JLabel locationErrorLabel;
    private javax.swing.JLabel locationLabel;
    private javax.swing.JPanel locationPanel;
    private javax.swing.JLabel nameErrorLabel;
    private javax.swing.JPanel networkPanel;
    private javax.swing.JTextField nonProxyHostsField;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel passwordErrorLabel;
    private javax.swing.JPanel passwordPanel;
    private javax.swing.JSplitPane prefSplitPane;
    private javax.swing.JList preferenceList;
    private javax.swing.JPanel registeredPanel;
    private javax.swing.JPanel registrationPanel;
    private javax.swing.JPanel unregisteredPanel;
    private javax.swing.JTextField userIDTextField;
    private javax.swing.JPanel usernamePanel;
    private javax.swing.JLabel verifyErrorLabel;
    private javax.swing.JPasswordField verifyPasswordField;
    private javax.swing.JLabel verifyPasswordLabel;
    private javax.swing.JTextField yourNameField;
    // End of variables declaration//GEN-END:variables

    public void gotoPreference(int index) {
        // The index uses the same order as getPreferencePanels. The list is enabled first, and a
        // new selection fires preferenceListValueChanged to swap the panel. If the index is
        // already selected, no selection event fires and the panel shown stays the same.
        preferenceList.setEnabled(true);
        preferenceList.setSelectedIndex(index);
        validateSettings();
    }

    public String[] getPreferencePanels() {
        // Reads the names back from the list model in display order, so position i names the panel
        // that gotoPreference(i) shows.
        javax.swing.ListModel model = preferenceList.getModel();
        String[] names = new String[model.getSize()];
        for (int i = 0; i < names.length; i++) {
            names[i] = model.getElementAt(i).toString();
        }
        return names;
    }

    private void validateSettings() {

        // Returns early while the constructor is still filling in fields, since the markers,
        // location and owner state are not ready yet.
        if (listRenderer == null) {
            return;
        }

        // Collects whether OK may be enabled. Each check that fails sets it to false, marks its
        // own label, and sets the marker for its list entry.
        boolean ok = true;
        // Clears every marker first, so an error fixed since the last run no longer shows in the
        // list.
        listRenderer.setAll(spacer);
        // The name must contain something other than whitespace. "  " counts as blank and marks
        // entry 0.
        if (yourNameField.getText().trim().length() == 0) {

            ok = false;
            nameErrorLabel.setIcon(errorIcon);
            nameErrorLabel.setToolTipText(nameError);
            listRenderer.setError(0);
        } else {
            nameErrorLabel.setIcon(spacer);
            nameErrorLabel.setToolTipText(null);
        }

        // Both fields empty means no change was asked for and is accepted. Otherwise
        // CalviTiaFrame.verifyPassword decides, and a failed check marks entry 1. For example,
        // "abc" with an empty verify field goes to that check.
        if (enterPasswordField.getPassword().length == 0 && verifyPasswordField.getPassword().length == 0) {
            verifyErrorLabel.setIcon(spacer);
            verifyErrorLabel.setToolTipText(null);
        } else if (!CalviTiaFrame.verifyPassword(enterPasswordField, verifyPasswordField)) {
            ok = false;
            verifyErrorLabel.setIcon(errorIcon);
            verifyErrorLabel.setToolTipText(passwordError);
            listRenderer.setError(1);
        } else {
            verifyErrorLabel.setIcon(spacer);
            verifyErrorLabel.setToolTipText(null);
        }

        // A null folder, or one that no longer exists on disk, shows the error icon and marks
        // entry 2.
        if (this.location == null || !this.location.exists()) {
            locationErrorLabel.setIcon(errorIcon);
            locationErrorLabel.setToolTipText(locationError);
            listRenderer.setError(2);
        } else {
            locationErrorLabel.setIcon(spacer);
            locationErrorLabel.setToolTipText(null);
            try {
                // A valid folder is shown by its canonical path, so the label text changes to the
                // resolved path.
                locationLabel.setText(location.getCanonicalPath());
            } catch (IOException e) {
                log.error(e.getMessage(),e);
            }
        }

        // With proxies on, the HTTP fields, the copy box and the non-proxy list are enabled and
        // checked. Any failure marks entry 3 and blocks OK.
        if (enableProxiesCheckBox.isSelected()) {
            httpProxyServerField.setEnabled(true);
            httpProxyPortField.setEnabled(true);

            httpsCopySettingCheckBox.setEnabled(true);

            nonProxyHostsField.setEnabled(true);
            // The port is parsed only when the host is filled in. A blank host reports the host
            // error alone. "8080" passes, while "80a" or an empty port fails to parse and shows
            // the port error.
            if (httpProxyServerField.getText().trim().length() == 0) {
                httpProxyErrorLabel.setIcon(errorIcon);
                httpProxyErrorLabel.setToolTipText("Please specify an http proxy server");
                listRenderer.setError(3);
                ok = false;
            } else {
                try {
                    Integer.parseInt(httpProxyPortField.getText());
                    httpProxyErrorLabel.setIcon(spacer);
                    httpProxyErrorLabel.setToolTipText(null);
                } catch (Exception e) {
                    httpProxyErrorLabel.setIcon(errorIcon);
                    httpProxyErrorLabel.setToolTipText("Please specify a valid http proxy port");
                    listRenderer.setError(3);
                    ok = false;
                }
            }


            // When copying, the HTTPS fields are disabled and their error cleared, since doClose
            // takes the HTTPS values from the HTTP fields.
            if (httpsCopySettingCheckBox.isSelected()) {
                httpsProxyServerField.setEnabled(false);
                httpsProxyPortField.setEnabled(false);
                httpsProxyErrorLabel.setIcon(spacer);
                httpsProxyErrorLabel.setToolTipText(null);

            } else {
                httpsProxyServerField.setEnabled(true);
                httpsProxyPortField.setEnabled(true);
                // A separate HTTPS proxy gets the same two checks as HTTP: a non-blank host, then
                // a port that parses as an int.
                if (httpsProxyServerField.getText().trim().length() == 0) {
                    httpsProxyErrorLabel.setIcon(errorIcon);
                    httpsProxyErrorLabel.setToolTipText("Please specify an https proxy server");
                    listRenderer.setError(3);
                    ok = false;
                } else {
                    try {
                        Integer.parseInt(httpsProxyPortField.getText());
                        httpsProxyErrorLabel.setIcon(spacer);
                        httpsProxyErrorLabel.setToolTipText(null);
                    } catch (Exception e) {
                        httpsProxyErrorLabel.setIcon(errorIcon);
                        httpsProxyErrorLabel.setToolTipText("Please specify a valid https proxy port");
                        listRenderer.setError(3);
                        ok = false;
                    }
                }
            }
        } else {
            // With proxies off, every proxy error is cleared and every proxy field disabled, so
            // nothing here blocks OK.
            httpProxyErrorLabel.setIcon(spacer);
            httpProxyErrorLabel.setToolTipText(null);
            httpsProxyErrorLabel.setIcon(spacer);
            httpsProxyErrorLabel.setToolTipText(null);
            httpProxyServerField.setEnabled(false);
            httpProxyPortField.setEnabled(false);
            httpsCopySettingCheckBox.setEnabled(false);
            httpsProxyServerField.setEnabled(false);
            httpsProxyPortField.setEnabled(false);
            nonProxyHostsField.setEnabled(false);
        }

        // Without online credentials, the cloud buttons are all disabled whatever is selected.
        if (homeArchiveManager.getCloudManager().isAnonymous()) {
            this.deleteCloudButton.setEnabled(false);
            this.createCloudButton.setEnabled(false);
            this.editCloudButton.setEnabled(false);
        } else {
            // New clouds are allowed while fewer than 99 are listed. A list of 98 enables New
            // Cloud, and a list of 99 disables it.
            if (cloudList.getModel().getSize() < 99) {
                createCloudButton.setEnabled(true);
            } else {
                createCloudButton.setEnabled(false);
            }

            if (cloudList.getSelectedIndices().length > 0) {
                deleteCloudButton.setEnabled(true);
                editCloudButton.setEnabled(true);
            } else {
                deleteCloudButton.setEnabled(false);
                editCloudButton.setEnabled(false);
            }
        }

        // Repaints the list so that the markers set above are drawn.
        preferenceList.repaint();

        // Applies the combined result of the checks above to the OK button.
        okButton.setEnabled(ok);
    }

    /**
     * Checks the online authorization and loads the user's clouds.
     */
    private class AuthCheckTask implements UITask {

        /**
         * Filled by prep and read by run. auth and userID describe the account, model holds the
         * clouds listed by prep, and error holds the message when the check threw.
         */
        boolean auth = false;
        String error;
        DefaultListModel model = new DefaultListModel<>();
        String userID;

        @Override
        public void run() {
            // Puts back the default cursor, including the wait cursor left by a successful
            // activation, then rebuilds the registration panel from what prep found.
            PreferencesDialog.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            registrationPanel.removeAll();
            // On error only the message label is shown. The cloud list keeps whatever model it had
            // before.
            if (error != null) {
                registrationPanel.add(new JLabel(error));
            } else {
                // When authorized, the registered panel shows the user ID and New Cloud is
                // enabled. Otherwise the activation panel is shown.
                if (auth) {
                    registrationPanel.add(registeredPanel);
                    userIDTextField.setText(userID);
                    PreferencesDialog.this.createCloudButton.setEnabled(true);
                    registrationPanel.revalidate();
                } else {
                    registrationPanel.add(unregisteredPanel);
                    unregisteredPanel.revalidate();
                }
                // Installs the clouds collected by prep. The model is empty when the account is
                // not authorized.
                cloudList.setModel(model);
            }
            // Removes the loading text in every outcome, and repaints the dialog so the swapped
            // panel appears.
            cloudLoadingLabel.setText(null);
            PreferencesDialog.this.repaint();
        }

        @Override
        public void prep() {
            // Does the remote work: it checks the authorization, then lists the clouds and fetches
            // the user ID only for an authorized account.
            try {
                
                auth = homeArchiveManager.isOnlineAuthorized();
                if (auth) {
                    for (Cloud cloud : homeArchiveManager.getCloudManager().listMyClouds()) {
                        model.addElement(cloud);
                    }
                    userID = homeArchiveManager.getCloudManager().getCanonicalUserID();
                }
            } catch (Exception e) {
                // Any failure becomes a readable message for run to show. The full stack trace is
                // logged only at debug level.
                error = "Could not connect to CalviTia Online, " + e.getMessage();
                if (log.isDebugEnabled()) {
                    log.debug(e.getMessage(), e);
                }
            }
        }
    }
}
