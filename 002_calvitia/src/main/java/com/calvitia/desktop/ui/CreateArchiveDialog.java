/*
 * Collects a name and an empty local folder for a new archive, then creates the archive and
 * registers it with the owner frame. Typing in the name field re-runs validateCreate, which
 * derives a folder under the home archive manager's default root from the name. It enables OK only
 * for a non-blank name and a folder that is missing or empty. Choosing a folder with Browse pins
 * createLocalFile, so later name edits no longer move it. OK creates the folder, stores a new
 * unencrypted ArchiveConfig and its ArchiveDescription, adds a tab to the owner and marks the
 * dialog ok; Cancel just disposes it.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.ArchiveDescription;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.model.TextFieldChangeListener;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateArchiveDialog extends JDialog
{
    private static Logger log = LoggerFactory.getLogger(CreateArchiveDialog.class);

    /**
     * spacer fills the error-icon slot when the location is valid; errorIcon replaces it when the
     * folder already has entries.
     */
    private ImageIcon spacer = new ImageIcon(getClass().getResource("/spacer.png"));
    private ImageIcon errorIcon = new ImageIcon(getClass().getResource("/iconError.png"));
    /**
     * Set only after the archive is fully created and its tab added; this is the value ok()
     * reports.
     */
    private boolean ok = false;
    /**
     * Target folder of the new archive; null until a non-blank name is typed or a folder is chosen
     * with Browse.
     */
    private File createLocalFile;
    private File createRemoteFile;
    /**
     * Once true, validateCreate stops recomputing createLocalFile from the name, which keeps the
     * folder picked in the chooser.
     */
    private boolean createLocalFileLocked;
    /**
     * Registered on the name field's document in initComponents, so text changes re-run
     * validateCreate and keep the OK button and path label current.
     */
    private TextFieldChangeListener createValidationListener = new TextFieldChangeListener()
    {
        @Override
        protected void doUpdate()
        {
            validateCreate();
        }
    };

    public CreateArchiveDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();

        // Registers a "Cancel" entry in the root pane's action map that takes the same path as the
        // Cancel button.
        getRootPane().getActionMap().put("Cancel", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                createCancelButtonActionPerformed(evt);
            }
        });
        getRootPane().setDefaultButton(createOkButton);

        // Runs once before pack, so the placeholder path text and default error icon give way to
        // the real state. OK starts disabled because the name is empty.
        validateCreate();

        pack();
        // Puts the cursor in the name field so the user can type right away.
        createNameField.requestFocusInWindow();
        setLocationRelativeTo(parent);
    }

    private boolean validateCreate()
    {
        // Local result, separate from the ok field that ok() returns.
        boolean ok = true;
        // A blank or whitespace-only name disables OK. The label keeps the last derived or chosen
        // folder, or shows "..." if there is none.
        if (createNameField.getText().trim().length() == 0)
        {
            ok = false;
            if (createLocalFile == null)
            {
                createLocalPathLabel.setText("...");
            }
            else
            {
                createLocalPathLabel.setText(createLocalFile.toString());
            }
        }
        else if (!createLocalFileLocked)
        {
            // Builds a folder name from the text: slashes and backslashes become underscores, then
            // URL encoding handles the remaining characters. For example, "My Photos/Old" becomes
            // "My Photos_Old" and then "My+Photos_Old" under the default archive root.
            try
            {
                String path = URLEncoder.encode(createNameField.getText().replaceAll("[/\\\\]", "_"), "UTF8");
                createLocalFile = new File(((CalviTiaFrame) getOwner()).getHomeArchiveManager().getDefaultArchiveRoot(), path);
                createLocalPathLabel.setText(createLocalFile.toString());
            }
            catch (UnsupportedEncodingException e)
            {

            }
        }
        // Applies to derived and chosen folders alike. A folder that exists and lists at least one
        // entry disables OK and shows the error icon with a tooltip. A missing or empty folder
        // shows the spacer instead.
        if (createLocalFile != null && createLocalFile.exists() && createLocalFile.list().length > 0)
        {
            ok = false;
            createLocalErrorIcon.setIcon(errorIcon);
            createLocalErrorIcon.setToolTipText("Please choose an empty directory for your new archive");
        }
        else
        {
            createLocalErrorIcon.setIcon(spacer);
            createLocalErrorIcon.setToolTipText(null);
        }

        // OK is enabled only when every check above passed.
        createOkButton.setEnabled(ok);

        return ok;
    }

    private void initComponents()
    {
        backupButtonGroup = new ButtonGroup();
        createNameLabel = new JLabel();
        createNameField = new JTextField();
        createLocalPathLabel = new JLabel();
        createLocalPathButton = new JButton();
        createOkButton = new JButton();
        createCancelButton = new JButton();
        createArvhiveHeader = new JLabel();
        createLocalErrorIcon = new JLabel();
        jLabel2 = new JLabel();
        helpButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication"); // NOI18N
        setTitle(bundle.getString("CREATE_ARCHIVE_PANEL_TITLE")); // NOI18N
        // Forces modality regardless of the modal argument passed to the constructor.
        setModal(true);
        setResizable(false);
        setUndecorated(true);

        createNameLabel.setText(bundle.getString("CREATE_ARCHIVE_NAME_LABEL")); // NOI18N
        createNameLabel.setName("createNameLabel"); // NOI18N

        createNameField.setMinimumSize(new java.awt.Dimension(8, 26));
        createNameField.setName("createNameField"); // NOI18N
        createNameField.getDocument().addDocumentListener(createValidationListener);
        createNameField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                createNameFieldActionPerformed(evt);
            }
        });

        createLocalPathLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        // Placeholder text; validateCreate overwrites it in the constructor before pack.
        createLocalPathLabel.setText("A really long path that goes on and on and on and on and on and on and on"); // NOI18N
        createLocalPathLabel.setName("createLocalPathLabel"); // NOI18N

        createLocalPathButton.setText(bundle.getString("BROWSE_BUTTON")); // NOI18N
        createLocalPathButton.setName("createLocalPathButton"); // NOI18N
        createLocalPathButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                createLocalPathButtonActionPerformed(evt);
            }
        });

        createOkButton.setText(bundle.getString("OK_BUTTON")); // NOI18N
        createOkButton.setName("createOkButton"); // NOI18N
        createOkButton.setSelected(true);
        createOkButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                createOkButtonActionPerformed(evt);
            }
        });

        createCancelButton.setText(bundle.getString("CANCEL_BUTTON")); // NOI18N
        createCancelButton.setName("createCancelButton"); // NOI18N
        createCancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                createCancelButtonActionPerformed(evt);
            }
        });

        createArvhiveHeader.setFont(createArvhiveHeader.getFont().deriveFont(createArvhiveHeader.getFont().getSize() + 3f));
        createArvhiveHeader.setText(bundle.getString("CREATE_ARCHIVE_PANEL_TITLE")); // NOI18N
        createArvhiveHeader.setName("createArvhiveHeader"); // NOI18N

        // Default icon and bundle tooltip; validateCreate swaps in spacer or errorIcon along with
        // its own tooltip.
        createLocalErrorIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N
        createLocalErrorIcon.setToolTipText(bundle.getString("CREATE_LOCAL_ERROR_TEXT")); // NOI18N
        createLocalErrorIcon.setName("createLocalErrorIcon"); // NOI18N

        jLabel2.setText("Archive Storage Location");
        jLabel2.setName("jLabel2"); // NOI18N

        helpButton.setIcon(new ImageIcon(getClass().getResource("/iconHelp.png"))); // NOI18N
        helpButton.setIconTextGap(2);
        helpButton.setName("helpButton"); // NOI18N
        helpButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                helpButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(12, 12, 12).add(createLocalErrorIcon).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(createLocalPathButton).add(161, 161, 161)).add(createLocalPathLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 321, Short.MAX_VALUE))).add(layout.createSequentialGroup().add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(createArvhiveHeader)).add(layout.createSequentialGroup().add(24, 24, 24).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(createNameLabel).add(jLabel2)))).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 149, Short.MAX_VALUE).add(helpButton)).add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup().addContainerGap(282, Short.MAX_VALUE).add(createCancelButton).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(createOkButton)).add(layout.createSequentialGroup().add(36, 36, 36).add(createNameField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 337, Short.MAX_VALUE))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(createArvhiveHeader).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(createNameLabel)).add(helpButton)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(createNameField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(jLabel2).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.CENTER).add(createLocalPathLabel).add(createLocalErrorIcon)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(createLocalPathButton).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(createOkButton).add(createCancelButton)).addContainerGap()));
        pack();
    }

    private void createLocalPathButtonActionPerformed(ActionEvent evt)
    {
        // Sets up a directory-only, writable chooser. Its selection filter accepts only folders
        // that are empty apart from .DS_Store entries: a folder holding just .DS_Store is
        // accepted, one with any other file is not.
        FileChooserDialog fcd = new FileChooserDialog((CalviTiaFrame) getOwner(), true);
        fcd.setTitle("Create a folder to store the archive");
        fcd.setHelp("Create or select an empty folder where the archive will be stored");
        fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
        fcd.setReadOnly(false);
        fcd.setSelectionFilter(new FileFilter()
        {
            public boolean accept(File f)
            {
                if (f.isDirectory())
                {
                    File[] files = f.listFiles(new FileFilter()
                    {
                        public boolean accept(File file)
                        {
                            return !".DS_Store".equals(file.getName());
                        }
                    });
                    return files.length == 0;
                }
                return false;
            }
        });
        // Opens at the current target when there is one, otherwise in the default archive root.
        if (createLocalFile != null)
        {
            fcd.setSelectedFile(createLocalFile);
        }
        else
        {
            // start the chooser in the default archive root
            fcd.setCurrentDirectory(((CalviTiaFrame) getOwner()).getHomeArchiveManager().getDefaultArchiveRoot());
        }

        fcd.setVisible(true);
        // On confirmation, takes the first selected folder and locks it so name edits no longer
        // replace it.
        if (fcd.ok())
        {
            File[] selected = fcd.getSelectedFiles();
            createLocalFile = selected[0];
            createLocalFileLocked = true;
            createLocalPathLabel.setText(createLocalFile.toString());
        }
        // Re-validates whether or not the chooser was confirmed, refreshing the OK button and
        // error icon.
        validateCreate();
    }

    private void createOkButtonActionPerformed(ActionEvent evt)
    {
        // Steps run in order: folder, config, description, tab. If any step throws, the error is
        // logged, ok stays false and the dialog stays open, while steps already done remain in
        // place.
        log.info("Creating archive at " + createLocalFile);
        ArchiveConfig config = new ArchiveConfig(((CalviTiaFrame) getOwner()).getHomeArchiveManager());
        try
        {
            if (!createLocalFile.exists())
            {
                // mkdirs also creates any missing parent folders.
                createLocalFile.mkdirs();
            }
            config.setLocalDirectory(createLocalFile.toURI());
            if (createRemoteFile != null)
            {
                config.setRemoteDirectory(createRemoteFile.toURI());
            }
            // The archive is created without encryption: a null key is passed to setEncryption.
            Key secretKey = null;
            config.setEncryption(secretKey);
            config.setLabel(createNameField.getText());
            config.store();
            // The description comes from the config's archive manager after store(). Created and
            // modified share one timestamp, and the creator is the home manager's user name.
            ArchiveDescription desc = config.getArchiveManager().getArchiveDescription();
            desc.setTitle(createNameField.getText());
            Date date = new Date();
            desc.setCreated(date);
            desc.setModified(date);
            desc.setCreator(((CalviTiaFrame) getOwner()).getHomeArchiveManager().getUserName());
            config.getArchiveManager().storeDescription();
            ((CalviTiaFrame) getOwner()).addTab(config, true);
            // Set only after the tab is added, so callers see true only when every step succeeded.
            ok = true;
            setVisible(false);
            dispose();
        }
        catch (Exception e)
        {
            log.error("Error updating archive configuration", e);
        }
    }

    private void createCancelButtonActionPerformed(ActionEvent evt)
    {
        // Cancel leaves ok false and creates nothing.
        setVisible(false);
        dispose();
    }

    /**
     * Empty handler; name edits are handled by the document listener instead.
     */
    private void createNameFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void helpButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Opens help under the bundle key HELP_CREATE_ARCHIVE, with this dialog as parent.
        HelpDialog.showHelp(this, "HELP_CREATE_ARCHIVE");
    }

    /**
     * Runs this dialog on the event dispatch thread with a throwaway JFrame as owner, and exits
     * the JVM when the window closes.
     */
    public static void main(String args[])
    {
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                CreateArchiveDialog dialog = new CreateArchiveDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter()
                {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e)
                    {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * True only after createOkButtonActionPerformed completed every step.
     */
    public boolean ok()
    {
        return ok;
    }
    private javax.swing.ButtonGroup backupButtonGroup;
    private javax.swing.JLabel createArvhiveHeader;
    private javax.swing.JButton createCancelButton;
    private javax.swing.JLabel createLocalErrorIcon;
    private javax.swing.JButton createLocalPathButton;
    private javax.swing.JLabel createLocalPathLabel;
    private javax.swing.JTextField createNameField;
    private javax.swing.JLabel createNameLabel;
    private javax.swing.JButton createOkButton;
    private javax.swing.JButton helpButton;
    private javax.swing.JLabel jLabel2;
}
