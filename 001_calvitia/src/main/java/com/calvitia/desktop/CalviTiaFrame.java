/*
 * Builds and runs the application's main window: a tabbed pane holding one ArchivePanel per open
 * archive, with File, Edit, View and Help menus whose handlers mostly forward to the selected tab
 * or queue background activities on ActivityService. The constructor sets up logging, a shared
 * event service, a shutdown hook, the look and feel and the menus, then runs the home-archive
 * login or first-run flow before restoring the archives the HomeArchiveManager lists as open. Tab
 * changes, clipboard changes and opening or closing tabs all lead to updateMenuItems, which
 * recomputes which menu items are enabled. Opening and closing tabs also call updateDashboard,
 * which shows a dashboard on the glass pane while no tab exists. The glass pane is shared state
 * that holds either the dashboard or the active tab's view panel, so code that opens, closes or
 * hides tabs clears it first. The static instance field lets other code reach the frame once
 * construction finishes.
 */
package com.calvitia.desktop;

import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.AnalysisService;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.activity.impl.ExportFileActivity;
import com.calvitia.desktop.activity.impl.ImportFileActivity;
import com.calvitia.desktop.activity.impl.RefreshActivity;
import com.calvitia.desktop.activity.impl.SyncActivity;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.event.ShutdownEvent;
import com.calvitia.desktop.event.ToggleMetadataEvent;
import com.calvitia.desktop.event.ViewEvent;
import com.calvitia.desktop.ui.AboutDialog;
import com.calvitia.desktop.ui.ActivityMonitorDialog;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.desktop.ui.ArchivePreferencesDialog;
import com.calvitia.desktop.ui.CreateArchiveDialog;
import com.calvitia.desktop.ui.DashboardPanel;
import com.calvitia.desktop.ui.DeleteArchiveDialog;
import com.calvitia.desktop.ui.EULADialog;
import com.calvitia.desktop.ui.FileChooserDialog;
import com.calvitia.desktop.ui.ImportURLDialog;
import com.calvitia.desktop.ui.OpenArchiveDialog;
import com.calvitia.desktop.ui.PreferencesDialog;
import com.calvitia.desktop.ui.RestoreArchiveDialog;
import com.calvitia.desktop.ui.WelcomeBackDialog;
import com.calvitia.desktop.ui.WelcomeDialog;
import com.calvitia.desktop.util.OSXAdapter;
import com.calvitia.hash.Hash;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;
import java.util.logging.LogManager;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventService;
import org.bushe.swing.event.EventServiceLocator;
import org.bushe.swing.event.ThreadSafeEventService;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.jdesktop.layout.GroupLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class CalviTiaFrame extends javax.swing.JFrame {

    /**
     * Class-wide SLF4J logger. After the constructor resets java.util.logging and installs the
     * bridge, JUL records are routed here too.
     */
    private static Logger logger = LoggerFactory.getLogger(CalviTiaFrame.class);

    /**
     * Computed once at class load from the os.name property, lower-cased so the prefix test
     * ignores case. When true, the constructor registers quit, about and preferences handlers
     * through OSXAdapter.
     */
    public static boolean MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");

    /**
     * Name under which the constructor registers eventService with EventServiceLocator, so other
     * code can look up the same instance by this string.
     */
    public static final String EVENT_SERVICE = "CalviTiaEventService";
    /**
     * One thread-safe event service shared by the whole process. The shutdown hook publishes
     * ShutdownEvent on it.
     */
    public final static EventService eventService =
            new ThreadSafeEventService();

    /**
     * Window.setIconImages, looked up by reflection. The field stays null when the running Window
     * class lacks that method, and the constructor then skips setting the multi-size icon list.
     */
    private static Method setIconImagesMethod = null;
    static {
        try {
            setIconImagesMethod = Window.class.getDeclaredMethod("setIconImages", List.class);
        } catch (Exception ignore) {
        }
    }


    /**
     * Created in openHomeArchiveManager. It records which archives are open and whether the home
     * archive is authenticated. It stays null if its constructor throws FileNotFoundException.
     */
    private HomeArchiveManager homeArchiveManager;
    /**
     * A single non-modal monitor built once in the constructor. The Activity Monitor menu item
     * shows it again instead of rebuilding it, so it keeps its state between openings.
     */
    private ActivityMonitorDialog activityMonitorDialog;
    /**
     * Placeholder that updateDashboard puts on the glass pane whenever the tabbed pane has no
     * tabs.
     */
    private DashboardPanel dashboard;
    /**
     * Transfer handler installed on the root pane. pasteMenuItemActionPerformed feeds clipboard
     * contents through this same handler.
     */
    ImportingTransferHandler transferHandler;
    /**
     * Assigned at the very end of the constructor, so it is null until construction finishes.
     * fixFocus and isMetadataShowing read it.
     */
    public static CalviTiaFrame instance;
    /**
     * Filled lazily by getVersion. Null means the manifest has not been read yet, or it gave no
     * value.
     */
    private static String version = null;

    /**
     * Five groups of menu items that updateMenuItems enables and disables together. They hold the
     * items needing an open tab, an authenticated tab, a non-empty selection, clipboard contents,
     * and the detail view.
     */
    private List<JMenuItem> openArchiveMenuItems;
    private List<JMenuItem> authenticatedArchiveMenuItems;
    private List<JMenuItem> selectedArchiveMenuitems;
    private List<JMenuItem> clipboardArchiveMenuitems;
    private List<JMenuItem> detailArchiveMenuItems;

    /**
     * Creates new form CalviTiaFrame
     */

    public CalviTiaFrame() {
        // All setup below runs inside one try. Any exception is logged and skips the remaining
        // steps, but the frame object still exists and instance is still set after the catch.
        try {

            // reset logging
            LogManager.getLogManager().reset();
            // Resetting LogManager first removes the default JUL handlers, so once the SLF4J
            // bridge is installed, JUL output goes only through SLF4J.
            SLF4JBridgeHandler.install();

            logger.info("CalviTia Archives starting");
            System.out.println("CalviTia Archives starting");

            // set up Event Bus
            EventServiceLocator.setEventService(EVENT_SERVICE, eventService);

            // register shutdown hook
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs when the JVM exits, including through System.exit in shutdown(), so
                    // ShutdownEvent subscribers are notified before the process ends.
                    logger.info("CalviTia Archives stopping");
                    System.out.println("CalviTia Archives stopping");
                    eventService.publish(new ShutdownEvent());
                }
            }));

            // set up look and feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            // set tool tip delay
            ToolTipManager.sharedInstance().setInitialDelay(20);

            // build out UI
            initComponents();

            // perform check for existing home archive and properly populate
            openHomeArchiveManager();

            // add archive settings menu items
            final ArchivePreferencesDialog apd = new ArchivePreferencesDialog(this, true);
            // The dialog built above is used only to read its panel names; each menu item builds a
            // fresh dialog when clicked. For a dialog with three panels, three items are added,
            // and the second opens panel 1.
            String[] names = apd.getPreferencePanels();
            for (int i=0; i<names.length; i++) {
                // The loop index is copied into a final local because the anonymous action can
                // only capture final variables, and it must remember which panel to open.
                final int x = i;
                JMenuItem menuItem = new JMenuItem(new AbstractAction(names[i]) {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        final ArchivePreferencesDialog apd = new ArchivePreferencesDialog(CalviTiaFrame.this, true);
                        apd.gotoPanel(x);
                        apd.setVisible(true);
                    }
                });
                archiveSettingsMenu.add(menuItem);
            }

            // add system preference menu items
            final PreferencesDialog pd = new PreferencesDialog(this, true);
            // Same pattern for system-wide preferences: one item per panel name, each opening a
            // new PreferencesDialog at its index through gotoPreference.
            String[] pns = pd.getPreferencePanels();
            for (int i=0; i<pns.length; i++) {
                final int x = i;
                JMenuItem menuItem = new JMenuItem(new AbstractAction(pns[i]) {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        PreferencesDialog apd = new PreferencesDialog(CalviTiaFrame.this, true);
                        apd.gotoPreference(x);
                        apd.setVisible(true);
                    }
                });
                preferencesMenu.add(menuItem);
            }

            // create the dashboard panel
            dashboard = new DashboardPanel(this);

            // create and attach the transfer handler
            transferHandler = new ImportingTransferHandler(this);
            // Installing the handler on the root pane lets the window as a whole accept transfers
            // through ImportingTransferHandler.
            getRootPane().setTransferHandler(transferHandler);

            // add listener for tab selections to set focus
            tabbedPane.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // This is a second listener on tabbedPane, besides the one added in
                    // initComponents. It only moves keyboard focus to the newly selected panel's
                    // default component. It does nothing when no tab is selected, for example
                    // after the last tab is removed.
                    ArchivePanel panel = getActiveTab();
                    if (panel != null) {
                        panel.focusDefault();
                    }
                }
            });

            // set top level image icon
            if (setIconImagesMethod != null) {
                // Six icon sizes are passed, largest first, for the platform to pick from. If any
                // resource is missing, getResource yields null, ImageIO.read throws
                // IllegalArgumentException, and the outer catch skips all setup that follows.
                setIconImagesMethod.invoke(this, Arrays.asList(
                        ImageIO.read(getClass().getResource("/app-icon-128.png")),
                        ImageIO.read(getClass().getResource("/app-icon-64.png")),
                        ImageIO.read(getClass().getResource("/app-icon-48.png")),
                        ImageIO.read(getClass().getResource("/app-icon-32.png")),
                        ImageIO.read(getClass().getResource("/app-icon-24.png")),
                        ImageIO.read(getClass().getResource("/app-icon-16.png"))
                ));
            }

            ////////////
            // Initialize Menu Favorites for quick enabling / disabling
            ////////////
            openArchiveMenuItems = Arrays.asList(
                closeArchiveMenuItem,
                deleteArchiveMenuItem
            );
            authenticatedArchiveMenuItems = Arrays.asList(
                detailViewMenuItem,
                importFileMenuItem,
                importURLMenuItem,
                listViewMenuItem,
                refreshMenuItem,
                selectAllMenuItem,
                selectNoneMenuItem
            );
            selectedArchiveMenuitems = Arrays.asList(
                copyMenuItem,
                deleteItemsMenuItem,
                exportMenuItem,
                rotateLeftMenuItem,
                rotateRightMenuItem
            );
            clipboardArchiveMenuitems = Arrays.asList(
                pasteMenuItem
            );
            // Play/pause, first, last, previous, next and the metadata toggle are enabled only
            // while the authenticated tab is in its detail view.
            detailArchiveMenuItems = Arrays.asList(
                firstMenuItem,
                lastMenuItem,
                nextMenuItem,
                playPauseMenuItem,
                previousMenuItem,
                showMetadataMenuItem
            );

            // set frame size
            Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
            // Replaces the centered 800x522 bounds set at the end of initComponents. The frame
            // starts 40 pixels from the left at the top and is 80 pixels smaller than the screen
            // each way, so a 1920x1080 screen gives a 1840x1000 frame at (40, 0).
            setBounds(40, 0, screenSize.width - 80, screenSize.height - 80);

            // instantiate the activity monitor
            activityMonitorDialog = new ActivityMonitorDialog(null, false);

            // register with annotations
            AnnotationProcessor.process(this);

            // add the OSX listeners so we can handle the about menu
            if (MAC_OS_X) {
                // The public no-argument shutdown, about and preferences methods are looked up by
                // name. Renaming any of them or adding parameters makes getDeclaredMethod throw,
                // and that failure is only logged.
                try {
                    OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("shutdown", (Class[]) null));
                    OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("about", (Class[]) null));
                    OSXAdapter.setPreferencesHandler(this, getClass().getDeclaredMethod("preferences", (Class[]) null));
                } catch (Exception e) {
                    logger.error("Error while loading the OSXAdapter:", e);
                }
            }

            // register clipboard listener to update menu from clipboard changes
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Any change in the system clipboard's available flavors triggers a menu refresh, so
            // Paste follows whatever another application copied.
            clipboard.addFlavorListener(new FlavorListener() {
                @Override
                public void flavorsChanged(FlavorEvent e) {
                    updateMenuItems();
                }
            });
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        // set the static instance
        instance = this;
    }

    /**
     * Static helper that returns keyboard focus to the selected archive panel. It does nothing
     * until the constructor has set instance, and nothing while no tab exists.
     */
    public static void fixFocus() {
        if (instance != null) {
            ArchivePanel panel = instance.getActiveTab();
            if (panel != null) {
                panel.focusDefault();
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // Builds every menu item and the layout. Each item's listener just forwards to a private
        // handler further down. The frame ends up centered at 800x522 here, and the constructor
        // later replaces that with screen-based bounds.
        fullscreenMenuItemOld = new javax.swing.JMenuItem();
        tabbedPane = new javax.swing.JTabbedPane();
        menuBar = new javax.swing.JMenuBar();
        FileMenu = new javax.swing.JMenu();
        newArchiveMenuItem = new javax.swing.JMenuItem();
        openArchiveMenuItem = new javax.swing.JMenuItem();
        closeArchiveMenuItem = new javax.swing.JMenuItem();
        restoreBackupMenuItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        refreshMenuItem = new javax.swing.JMenuItem();
        backupMenuItem = new javax.swing.JMenuItem();
        syncMenuItem = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JSeparator();
        deleteArchiveMenuItem = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        importFileMenuItem = new javax.swing.JMenuItem();
        importURLMenuItem = new javax.swing.JMenuItem();
        exportMenuItem = new javax.swing.JMenuItem();
        jSeparator7 = new javax.swing.JSeparator();
        quitMenuItem = new javax.swing.JMenuItem();
        editMenu = new javax.swing.JMenu();
        copyMenuItem = new javax.swing.JMenuItem();
        pasteMenuItem = new javax.swing.JMenuItem();
        jSeparator12 = new javax.swing.JSeparator();
        deleteItemsMenuItem = new javax.swing.JMenuItem();
        jSeparator13 = new javax.swing.JSeparator();
        selectNoneMenuItem = new javax.swing.JMenuItem();
        selectAllMenuItem = new javax.swing.JMenuItem();
        jSeparator14 = new javax.swing.JSeparator();
        archiveSettingsMenu = new javax.swing.JMenu();
        jSeparator6 = new javax.swing.JSeparator();
        preferencesMenu = new javax.swing.JMenu();
        ViewMenu = new javax.swing.JMenu();
        listViewMenuItem = new javax.swing.JMenuItem();
        detailViewMenuItem = new javax.swing.JMenuItem();
        jSeparator10 = new javax.swing.JSeparator();
        backMenuItem = new javax.swing.JMenuItem();
        forwardMenuButton = new javax.swing.JMenuItem();
        homeMenuItem = new javax.swing.JMenuItem();
        jSeparator11 = new javax.swing.JSeparator();
        playPauseMenuItem = new javax.swing.JMenuItem();
        firstMenuItem = new javax.swing.JMenuItem();
        previousMenuItem = new javax.swing.JMenuItem();
        nextMenuItem = new javax.swing.JMenuItem();
        lastMenuItem = new javax.swing.JMenuItem();
        jSeparator9 = new javax.swing.JSeparator();
        rotateRightMenuItem = new javax.swing.JMenuItem();
        rotateLeftMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        fullScreenMenuItem = new javax.swing.JCheckBoxMenuItem();
        showMetadataMenuItem = new javax.swing.JCheckBoxMenuItem();
        hideControlsMenuItem = new javax.swing.JMenuItem();
        jSeparator8 = new javax.swing.JSeparator();
        activtyMointorMenuItem = new javax.swing.JMenuItem();
        helpMenu = new javax.swing.JMenu();
        aboutMenuItem = new javax.swing.JMenuItem();

        fullscreenMenuItemOld.setText("Fullscreen");
        fullscreenMenuItemOld.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fullscreenMenuItemOldActionPerformed(evt);
            }
        });

        // With DO_NOTHING_ON_CLOSE, closing the window never disposes it directly.
        // mainWindowClosing calls shutdown, which returns and leaves the window open if the user
        // cancels while activities are running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("CalviTia Archives");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                mainWindowClosing(evt);
            }
        });

        tabbedPane.setName("CalviTia Personal Archives"); // NOI18N
        // Fires on every selection change, including the automatic ones when tabs are added or
        // removed. It keeps AnalysisService and the menus in step with the selected tab.
        tabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabbedPaneStateChanged(evt);
            }
        });

        FileMenu.setText("File");

        // getMenuShortcutKeyMask returns the platform's menu modifier (Command on macOS, Control
        // elsewhere), so each shortcut that uses it follows the native convention.
        newArchiveMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        newArchiveMenuItem.setText("New Archive");
        newArchiveMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newArchiveMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(newArchiveMenuItem);

        openArchiveMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        openArchiveMenuItem.setText("Open Archive");
        openArchiveMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openArchiveMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(openArchiveMenuItem);

        closeArchiveMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_W, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        closeArchiveMenuItem.setText("Close Archive");
        closeArchiveMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeArchiveMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(closeArchiveMenuItem);

        // Labelled Join Backup; its handler opens RestoreArchiveDialog.
        restoreBackupMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_J, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        restoreBackupMenuItem.setText("Join Backup");
        restoreBackupMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                restoreBackupMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(restoreBackupMenuItem);
        FileMenu.add(jSeparator2);

        // F5 with no modifier. The handler queues a RefreshActivity rather than refreshing inline.
        refreshMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, 0));
        refreshMenuItem.setText("Refresh Archive");
        refreshMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(refreshMenuItem);

        backupMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_B, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        backupMenuItem.setText("Backup Archive");
        backupMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backupMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(backupMenuItem);

        syncMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        syncMenuItem.setText("Sync Archive");
        syncMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                syncMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(syncMenuItem);
        FileMenu.add(jSeparator5);

        // Delete Archive has no accelerator, so it can only be reached through the menu and its
        // dialog.
        deleteArchiveMenuItem.setText("Delete Archive");
        deleteArchiveMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteArchiveMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(deleteArchiveMenuItem);
        FileMenu.add(jSeparator3);

        importFileMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_I, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        importFileMenuItem.setText("Import Files");
        importFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importFileMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(importFileMenuItem);

        importURLMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_U, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        importURLMenuItem.setText("Import URLs");
        importURLMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importURLMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(importURLMenuItem);

        exportMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_E, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        exportMenuItem.setText("Export");
        exportMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(exportMenuItem);
        FileMenu.add(jSeparator7);

        quitMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        quitMenuItem.setText("Quit");
        quitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                quitMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(quitMenuItem);

        menuBar.add(FileMenu);

        editMenu.setText("Edit");

        copyMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        copyMenuItem.setText("Copy");
        copyMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(copyMenuItem);

        pasteMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        pasteMenuItem.setText("Paste");
        pasteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pasteMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(pasteMenuItem);
        editMenu.add(jSeparator12);

        // Deleting items has no shortcut either, and its handler asks for Yes/No confirmation
        // before deleting.
        deleteItemsMenuItem.setText("Delete");
        deleteItemsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteItemsMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(deleteItemsMenuItem);
        editMenu.add(jSeparator13);

        selectNoneMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_D, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        selectNoneMenuItem.setText("Select none");
        selectNoneMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectNoneMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(selectNoneMenuItem);

        selectAllMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        selectAllMenuItem.setText("Select all");
        selectAllMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectAllMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(selectAllMenuItem);
        editMenu.add(jSeparator14);

        archiveSettingsMenu.setText("Archive Settings");
        // archiveSettingsMenu has its own submenu of panels, but a click on its header also opens
        // the whole dialog through this mouse listener. The action listener below does the same.
        archiveSettingsMenu.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                archiveSettingsMenuMouseClicked(evt);
            }
        });
        archiveSettingsMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                archiveSettingsMenuActionPerformed(evt);
            }
        });
        editMenu.add(archiveSettingsMenu);
        editMenu.add(jSeparator6);

        preferencesMenu.setText("Preferences");
        preferencesMenu.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                preferencesMenuMouseClicked(evt);
            }
        });
        editMenu.add(preferencesMenu);

        menuBar.add(editMenu);

        ViewMenu.setText("View");

        listViewMenuItem.setText("List");
        listViewMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                listViewMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(listViewMenuItem);

        detailViewMenuItem.setText("Details");
        detailViewMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                detailViewMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(detailViewMenuItem);
        ViewMenu.add(jSeparator10);

        // Back, Forward and Home use Alt. First and Last use Shift with the arrows, while plain
        // Left and Right step one item, so all four arrow combinations stay distinct.
        backMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_LEFT, java.awt.event.KeyEvent.ALT_MASK));
        backMenuItem.setText("Back");
        backMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(backMenuItem);

        forwardMenuButton.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.KeyEvent.ALT_MASK));
        forwardMenuButton.setText("Forward");
        forwardMenuButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                forwardMenuButtonActionPerformed(evt);
            }
        });
        ViewMenu.add(forwardMenuButton);

        homeMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_HOME, java.awt.event.KeyEvent.ALT_MASK));
        homeMenuItem.setText("Home");
        homeMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                homeMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(homeMenuItem);
        ViewMenu.add(jSeparator11);

        // Control is hard-coded here instead of the platform menu mask, so on macOS play/pause is
        // Control+Space rather than Command+Space.
        playPauseMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_SPACE, java.awt.event.KeyEvent.CTRL_MASK));
        playPauseMenuItem.setText("Play/Pause");
        playPauseMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                playPauseMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(playPauseMenuItem);

        firstMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_LEFT, java.awt.event.KeyEvent.SHIFT_MASK));
        firstMenuItem.setText("First");
        firstMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                firstMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(firstMenuItem);

        previousMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_LEFT, 0));
        previousMenuItem.setText("Previous");
        previousMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                previousMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(previousMenuItem);

        nextMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_RIGHT, 0));
        nextMenuItem.setText("Next");
        nextMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(nextMenuItem);

        lastMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.KeyEvent.SHIFT_MASK));
        lastMenuItem.setText("Last");
        lastMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                lastMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(lastMenuItem);
        ViewMenu.add(jSeparator9);

        rotateRightMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_R, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        rotateRightMenuItem.setText("Rotate Right");
        rotateRightMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rotateRightMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(rotateRightMenuItem);

        rotateLeftMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        rotateLeftMenuItem.setText("Rotate Left");
        rotateLeftMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rotateLeftMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(rotateLeftMenuItem);
        ViewMenu.add(jSeparator1);

        fullScreenMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        fullScreenMenuItem.setText("Full Screen");
        fullScreenMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fullScreenMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(fullScreenMenuItem);

        showMetadataMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_M, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        showMetadataMenuItem.setText("Show Metadata");
        showMetadataMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showMetadataMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(showMetadataMenuItem);

        // Escape with no modifier toggles the glass-pane view. openHomeArchiveManager also binds
        // Escape to Cancel in the shared root pane input map.
        hideControlsMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0));
        hideControlsMenuItem.setText("Hide Controls");
        hideControlsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hideControlsMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(hideControlsMenuItem);
        ViewMenu.add(jSeparator8);

        activtyMointorMenuItem.setText("Open Activity Monitor");
        activtyMointorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                activtyMointorMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(activtyMointorMenuItem);

        menuBar.add(ViewMenu);

        helpMenu.setText("Help");

        aboutMenuItem.setText("About CalviTia Archives");
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // The tabbed pane is the only child. It prefers 800 wide by 478 high and can grow to
        // Short.MAX_VALUE in both directions, so it fills the content pane as the frame resizes.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(tabbedPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(2, tabbedPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 478, Short.MAX_VALUE)
        );

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centers an 800x522 frame. On a 1920x1080 screen the origin is ((1920-800)/2,
        // (1080-522)/2) = (560, 279).
        setBounds((screenSize.width-800)/2, (screenSize.height-522)/2, 800, 522);
    }// </editor-fold>

    private void openArchiveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Modal, so setVisible blocks here until the dialog is closed.
        JDialog jd = new OpenArchiveDialog(this, true);
        jd.setVisible(true);
    }

    private void newArchiveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        CreateArchiveDialog jd = new CreateArchiveDialog(this, true);
        jd.setVisible(true);
        // After a successful create, this relies on the new archive being the selected tab. init
        // runs on getActiveTab, then the archive preferences open modally so the archive can be
        // configured straight away.
        if (jd.ok()) {
            // initialize the archive if new
            getActiveTab().init();

            // open the preferences
            new ArchivePreferencesDialog(this, true).setVisible(true);
        }
    }

    private void closeArchiveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // If any step of the close throws, the remaining steps inside closeTab are skipped and the
        // error is only logged.
        try {
            closeActiveTab();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void activtyMointorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        activityMonitorDialog.setVisible(true);
    }

    private void mainWindowClosing(java.awt.event.WindowEvent evt) {
        shutdown();
    }

    /**
     * Each selected file or folder becomes its own ImportFileActivity queued on ActivityService.
     * The handler returns at once and the imports run as activities.
     */
    private void importFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // open the file selection dialog, set to multiselect
        FileChooserDialog fcd = new FileChooserDialog(this, true);
        fcd.setMode(FileChooserDialog.Mode.FILES_AND_DIRECTORIES);
        fcd.setMultiSelectEnabled(true);
        fcd.setTitle("Choose files or folders to import");
        fcd.setHelp("Files will be imported in the background - use the Activity Monitor to track progress");

        // default to the config default location if we have it
        URI wd = getActiveTab().getArchiveConfig().getWorkingDirectory();
        if (wd != null) {
            fcd.setCurrentDirectory(new File(wd));
        }

        // show the dialog
        fcd.setVisible(true);

        // perform action
        if (fcd.ok()) {
            File[] files = fcd.getSelectedFiles();
            try {
                ArchivePanel archive = getActiveTab();
                // If creating or submitting one activity throws, the loop stops and the remaining
                // selections are not queued. The error is only logged.
                for (File f : files) {
                    ImportFileActivity activity = new ImportFileActivity(f, archive);
                    ActivityService.instance.submit(activity);
                }
            }
            catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    private void importURLMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        ImportURLDialog dialog = new ImportURLDialog(this, true);
        dialog.setVisible(true);
    }

    /**
     * Passes both the active panel and its config to SyncActivity. updateMenuItems enables this
     * item only while the backup status is not BACKUP_IN_PROGRESS.
     */
    private void syncMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        SyncActivity activity = new SyncActivity(getActiveTab(), getActiveTab().getArchiveConfig());
        ActivityService.instance.submit(activity);
    }

    private void deleteArchiveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        DeleteArchiveDialog dialog = new DeleteArchiveDialog(this, true);
        dialog.setVisible(true);
    }

    private void restoreBackupMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        RestoreArchiveDialog dialog = new RestoreArchiveDialog(this, true);
        dialog.setVisible(true);
    }

    /**
     * Public with no arguments so the constructor can bind it by name through OSXAdapter as the
     * preferences handler.
     */
    public void preferences() {
        PreferencesDialog dialog = new PreferencesDialog(this, true);
        dialog.setVisible(true);
    }

    /**
     * Tells AnalysisService which panel is active, then recomputes menu states. When the last tab
     * closes, panel is null and only the menu refresh runs.
     */
    private void tabbedPaneStateChanged(javax.swing.event.ChangeEvent evt) {
        try {
            ArchivePanel panel = getActiveTab();
            if (panel != null) {
                AnalysisService.setActive(panel);
            }
            updateMenuItems();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * These playback, navigation and rotation handlers call the selected tab directly. Their items
     * and accelerators work only while updateMenuItems has enabled them, which needs an open,
     * authenticated tab.
     */
    private void playPauseMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().togglePlayPause();
    }

    private void firstMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().first();
    }

    private void previousMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().previous();
    }

    private void nextMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().next();
    }

    private void lastMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().last();
    }

    private void rotateRightMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().rotateRight();
    }

    private void rotateLeftMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().rotateLeft();
    }

    private void fullscreenMenuItemOldActionPerformed(java.awt.event.ActionEvent evt) {
        // setUndecorated throws IllegalComponentStateException on a displayable frame. So the
        // frame is disposed first, then its extended state and decoration are switched, and it is
        // packed and shown again.
        if (this.isUndecorated()) {
            dispose();
            setExtendedState(JFrame.NORMAL);
            setUndecorated(false);
            this.pack();
            setVisible(true);
        } else {
            dispose();
            setExtendedState(JFrame.MAXIMIZED_BOTH);
            setUndecorated(true);
            this.pack();
            setVisible(true);
        }
    }

    private void deleteItemsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Only an explicit Yes deletes. No, or closing the confirmation, keeps the items.
        if (JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the selected items? ", "Delete Items", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
            getActiveTab().deleteSelected();
        }
    }

    private void copyMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Wraps the selected item hashes and the source archive in ArchivedTransferData and
            // puts it on the system clipboard with no owner, so nothing is notified when other
            // data later replaces it. The clipboard FlavorListener then refreshes Paste.
            List<Hash> archived = getActiveTab().getSelected();
            ArchivedTransferData transferData = new ArchivedTransferData(archived, getActiveTab().getArchive());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferData, null);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void pasteMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Reuses the transfer path: the clipboard contents go to the same
        // ImportingTransferHandler, with no target component.
        transferHandler.importData(null, Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null));
    }

    private void exportMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Directory-only, single-selection chooser with read-only turned off, for choosing the
        // export destination.
        FileChooserDialog fcd = new FileChooserDialog(this, true);
        fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
        fcd.setMultiSelectEnabled(false);
        fcd.setReadOnly(false);
        fcd.setTitle("Choose destination folder for exported files");
        fcd.setHelp("Files will be Exported in the background - use the Activity Monitor to track progress");
        fcd.setVisible(true);
        if (fcd.ok()) {
            File[] files = fcd.getSelectedFiles();
            // Only a single chosen directory goes ahead; any other result does nothing.
            if (files != null && files.length == 1) {
                try {
                    File dir = files[0];
                    ArchivePanel archive = getActiveTab();
                    ExportFileActivity activity = new ExportFileActivity(dir, archive.getSelected(), archive);
                    // The conflict prompt appears only when the destination already has entries
                    // and the activity reports conflicts. An empty folder, or one where listFiles
                    // returns null, goes straight to submission with the activity's default flags.
                    File[] kids = dir.listFiles();
                    if (kids != null && kids.length > 0 && activity.hasConflicts()) {
                        String[] options = new String[] { "Rename exports", "Replace existing", "Cancel" };
                        // Options map by index: 0 is Rename exports, 1 is Replace existing, 2 is
                        // Cancel. Closing the dialog returns CLOSED_OPTION, and Rename is the
                        // preselected button.
                        int choice = JOptionPane.showOptionDialog(this,
                                "<html>Some of the files you are exporting conflict with existing versions.  Would you like to <br/>"
                                        + "- Replace the existing versions, or <br/>"
                                        + "- rename the exported versions?</html>",
                                "Replace existing files and folders?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                null, options, options[0]);
                        // Cancel or closing abandons the export. Replace turns on both deleting
                        // and overwriting, and Rename (choice 0) turns both off before submission.
                        if (choice == 2 || choice == JOptionPane.CLOSED_OPTION) {
                            return;
                        } else if (choice == 1) {
                            activity.setDeleting(true);
                            activity.setOverwriting(true);
                        } else {
                            activity.setDeleting(false);
                            activity.setOverwriting(false);
                        }
                    }
                    ActivityService.instance.submit(activity);
                }
                catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    private void selectNoneMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().selectNone();
    }

    private void selectAllMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().selectAll();
    }

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        about();
    }

    private void detailViewMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().detailView();
    }

    private void listViewMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().listView();
    }

    private void fullScreenMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Moves the default screen device into full-screen mode with this frame, or back out,
        // following the checkbox's new state. The frame is disposed first because decoration can
        // only change while it is not displayable. It is then shown again and the active tab
        // refreshed for the new size.
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        dispose();
        if (fullScreenMenuItem.isSelected()) {
            setUndecorated(true);
            device.setFullScreenWindow(this);
        } else {
            setUndecorated(false);
            device.setFullScreenWindow(null);
        }
        setVisible(true);
        if (getActiveTab() != null) {
            getActiveTab().refresh();
        }
    }

    private void hideControlsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Toggles the active tab's view panel on the glass pane. Hiding empties the pane and lets
        // the tab take its view back through resetViewPanel. Showing happens only for an
        // authenticated tab, and with no tab selected nothing changes.
        if (getActiveTab() != null) {
            Container glassPane = (Container) getGlassPane();
            if (glassPane.isVisible()) {
                glassPane.removeAll();
                glassPane.setVisible(false);
                getActiveTab().resetViewPanel();
            } else if (getActiveTab().isAuthenticated()) {
                glassPane.add(getActiveTab().getViewPanel());
                glassPane.setVisible(true);
            }
            getActiveTab().refresh();
        }
    }

    private void showMetadataMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Publishes the new state on the default EventBus. toggleMetadata below receives such
        // events and sets the checkbox to match, so other publishers keep it in step too.
        EventBus.publish(new ToggleMetadataEvent(showMetadataMenuItem.isSelected()));
    }

    private void backMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().back();
    }

    private void forwardMenuButtonActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().forward();
    }

    private void refreshMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Refresh runs as a background activity built from the active tab and its config.
        RefreshActivity activity = new RefreshActivity(getActiveTab(), getActiveTab().getArchiveConfig());
        ActivityService.instance.submit(activity);
    }

    private void archiveSettingsMenuActionPerformed(java.awt.event.ActionEvent evt) {
        // The menu's action listener and a mouse click on its header both open a dialog at its
        // default panel, unlike the submenu items, which jump to one panel.
        new ArchivePreferencesDialog(this, true).setVisible(true);
    }

    private void archiveSettingsMenuMouseClicked(java.awt.event.MouseEvent evt) {
        new ArchivePreferencesDialog(this, true).setVisible(true);
    }

    private void preferencesMenuMouseClicked(java.awt.event.MouseEvent evt) {
        new PreferencesDialog(this, true).setVisible(true);
    }

    private void homeMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        getActiveTab().home();
    }

    private void backupMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Backup runs directly on the tab. updateMenuItems enables this item only when the backup
        // status is BACKUP_NEEDED or NO_BACKUP.
        getActiveTab().backup();
    }

    private void quitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        shutdown();
    }

    public static boolean isMetadataShowing() {
        // Reads the View menu checkbox through instance, so callers must wait until the
        // constructor has finished; instance is null before then.
        return instance.showMetadataMenuItem.isSelected();
    }

    public void about() {
        // Public with no arguments so OSXAdapter can bind it by name as the about handler. The
        // Help menu item calls it too.
        AboutDialog dialog = new AboutDialog(this, true);
        dialog.setVisible(true);
    }

    private void openHomeArchiveManager() {

        // make sure escape key has been enabled
        InputMap inputMap =
                (InputMap) UIManager.get("RootPane.ancestorInputMap");
        // This changes the RootPane.ancestorInputMap of the current look and feel's defaults, not
        // just this frame's. It has to run after setLookAndFeel in the constructor, because
        // installing a new look and feel replaces those defaults.
        inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "Cancel"); // NOI18N

        // get the manager
        try {
            // If the manager cannot be created, shutdown is attempted. That exits the JVM unless
            // activities are running and the user cancels, in which case execution continues with
            // homeArchiveManager null.
            homeArchiveManager = new HomeArchiveManager();
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
            shutdown();
        }

        // no existing home, have them create the home archive
        if (HomeArchiveManager.exists()) {
            // Returning user: WelcomeBackDialog is shown again and again, and the loop's only
            // break is the manager reporting the home archive authenticated.
            while (true) {
                if (homeArchiveManager.isAuthenticated()) break;
                JDialog wd = new WelcomeBackDialog(this, true);
                wd.setVisible(true);
            }
        } else {
            // First run: the EULA dialog must be accepted. Then the welcome dialog and the
            // preferences dialog, opened at preference index 2, follow in turn, each modal.
            // Declining calls shutdown.
            EULADialog ed = new EULADialog(this, true);
            ed.setVisible(true);
            if (ed.ok()) {
                JDialog wd = new WelcomeDialog(this, true);
                wd.setVisible(true);
                PreferencesDialog pd = new PreferencesDialog(this, true);
                pd.gotoPreference(2);
                pd.setVisible(true);
            } else {
                shutdown();
            }
        }

        // add any configured archives
        initializeTabs();
    }

    public static boolean verifyPassword(JPasswordField field1, JPasswordField field2) {
        char[] passChars = field1.getPassword();
        char[] verifyChars = field2.getPassword();
        // Accepts only a non-empty password typed the same in both fields, compared char by char
        // with Arrays.equals. "abc" and "abc" give true, "abc" and "abd" give false, and two empty
        // fields give false because the length check fails first.
        return passChars.length > 0 && Arrays.equals(passChars, verifyChars);
    }

    private void updateDashboard() {
        Container glassPane = (Container) getGlassPane();
        // Sets a vertical BoxLayout on the glass pane on every call, then shows the dashboard when
        // there are no tabs and removes it once a tab exists.
        glassPane.setLayout(new BoxLayout(glassPane, BoxLayout.PAGE_AXIS));

        if (tabbedPane.getTabCount() == 0) {
            // The getParent checks stop the dashboard being added twice. They also stop the pane
            // being hidden when the dashboard was not on it, for example while the glass pane
            // holds a view panel.
            if (dashboard.getParent() == null) {
                glassPane.add(dashboard);
                glassPane.setVisible(true);
            }
        } else {
            if (dashboard.getParent() != null) {
                glassPane.remove(dashboard);
                glassPane.setVisible(false);
            }
        }
        // After an add or remove, validate and repaint make the glass pane lay out and draw its
        // new children.
        glassPane.validate();
        glassPane.repaint();
    }

    private void initializeTabs() {
        // Restores the archives the manager lists as open. prep builds the panels into the task's
        // field and run adds them as tabs, so run depends on prep having run first.
        UIService.submit(new UITask() {
            List<ArchivePanel> panels;
            @Override
            public void prep() {
                java.util.List<ArchiveConfig> open = getHomeArchiveManager().listOpen();
                panels = new ArrayList<ArchivePanel>();
                final List<ArchivePanel> backgrounInit = new ArrayList<ArchivePanel>();
                // Panels whose constructor throws are logged and left out, and later configs still
                // load. For open configs A, B and C, where B has backup interval 0 and C a
                // positive one, only C goes on the background list; A is excluded as index 0.
                for (int i=0; i<open.size(); i++) {
                    ArchiveConfig config = open.get(i);
                    try {
                        ArchivePanel panel = new ArchivePanel(config);
                        panels.add(panel);
                        if (i != 0 && config.getBackupInterval() > 0) {
                            backgrounInit.add(panel);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                // background run init for panels after the first that have a backup interval
                if (backgrounInit.size() > 0) {
                    // A separate thread waits 10 * 1000 = 10000 ms, then calls init on each queued
                    // panel in turn. An exception from any init stops the rest of the list and is
                    // logged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(10 * 1000);
                                for (ArchivePanel panel : backgrounInit) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Background init on "+panel.getArchiveConfig().getLabel());
                                    }
                                    panel.init();
                                }
                            } catch (Exception e) {
                                logger.error("Error doing background panel init", e);
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void run() {
                // Tabs are added in listOpen order. Adding the first tab makes it selected, which
                // fires both tab listeners.
                for (ArchivePanel panel : panels) {
                    tabbedPane.addTab(panel.getArchiveConfig().getLabel(), panel);
                }

                // show or hide the dashboard
                updateDashboard();
            }
        });
    }

    public ArchivePanel addTab(ArchiveConfig config, boolean select) throws Exception {
        // Returns null without touching the UI when the manager's open(config) returns false.
        // Otherwise it builds a new ArchivePanel, adds it as a tab, selects it if asked, and
        // refreshes the dashboard and menus.
        if (getHomeArchiveManager().open(config)) {

            // if we have the glass pane up, make sure we hide it
            if (getActiveTab() != null && select) {
                final Container glassPane = (Container) CalviTiaFrame.this.getGlassPane();
                if (glassPane.isVisible()) {
                    glassPane.removeAll();
                    glassPane.setVisible(false);
                    getActiveTab().resetViewPanel();
                }
            }

            // add the tab and select
            ArchivePanel panel = new ArchivePanel(config);
            tabbedPane.addTab(config.getLabel(), panel);
            if (select) tabbedPane.setSelectedComponent(panel);
            updateDashboard();
            updateMenuItems();
            return panel;
        }
        return null;
    }

    public void setActiveTabLabel(java.lang.String label) {
        // Requires a selected tab. With none, getSelectedIndex is -1 and setTitleAt throws
        // IndexOutOfBoundsException.
        tabbedPane.setTitleAt(tabbedPane.getSelectedIndex(), label);
    }

    public void setView(JComponent component) {
        getActiveTab().setView(component);
    }

    public ArchivePanel getActiveTab() {
        // Returns null when the pane has no tabs. The cast holds because addTab and initializeTabs
        // add only ArchivePanel instances as tabs.
        return (ArchivePanel) tabbedPane.getSelectedComponent();
    }

    public void closeActiveTab() throws Exception {

        // if we have the glass pane up, make sure we hide it
        final Container glassPane = (Container) CalviTiaFrame.this.getGlassPane();
        // A glass-pane view belongs to the tab being closed, so it is removed and handed back with
        // resetViewPanel before closeTab runs.
        if (glassPane.isVisible()) {
            glassPane.removeAll();
            glassPane.setVisible(false);
            getActiveTab().resetViewPanel();
        }

        closeTab(getActiveTab());
    }

    public void refreshActiveTab() {
        ArchivePanel activeTab = getActiveTab();
        if (activeTab != null) {
            activeTab.refresh();
        }
    }

    public void closeTab(ArchivePanel panel) throws Exception {
        // Order matters. The manager closes the config first, then the panel's close runs, then
        // the tab leaves the pane, and finally the dashboard and menus are recomputed. If any step
        // throws, the later ones are skipped and the exception reaches the caller.
        ArchiveConfig config = panel.getArchiveConfig();
        getHomeArchiveManager().close(config);
        panel.close();
        tabbedPane.remove(panel);
        updateDashboard();
        updateMenuItems();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // The frame is built on the event dispatch thread. The constructor runs the modal
            // login or first-run dialogs there before the frame is made visible.
            public void run() {
                new CalviTiaFrame().setVisible(true);
            }
        });
    }

    public static String getVersion() {
        // Reads the CalviTia-Version attribute from the manifest of the jar holding this class and
        // caches it. If the class comes from a plain directory, the connection is not a
        // JarURLConnection, the cast throws, and an empty string is cached so the lookup is not
        // retried. A null resource URL, or a manifest without the attribute, leaves version null,
        // so the next call tries again.
        if (version == null) {
            URL cr = CalviTiaFrame.class.getResource(CalviTiaFrame.class.getSimpleName()+".class");
            if (cr != null) {
                try {
                    JarURLConnection conn = (JarURLConnection) cr.openConnection();
                    Manifest manifest = conn.getManifest();
                    version = manifest.getMainAttributes().getValue("CalviTia-Version");
                } catch (Exception e) {
                    logger.error("Error reading version", e);
                    version = "";
                }
            }
        }
        return version;
    }

    public boolean shutdown() {

        // if activities running, warn user
        if (ActivityService.instance.getActiveCount() > 0) {
            if (JOptionPane.showConfirmDialog(this, "There are activities running, are you sure you want to shut down? ", "Warning!!", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return false;
            }
        }

        // clean up
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        System.exit(0);
        return true;
    }

    /**
     * Subscribed through AnnotationProcessor.process in the constructor. For each ViewEvent it
     * looks up the ModelView for the event's model and installs it on the event's panel, passing
     * null as the second argument; any failure is only logged.
     */
    @EventSubscriber(eventClass = ViewEvent.class)
    public void processView(ViewEvent event) {
        event.getView();
        try {

            // get the corresponding modelView
            ModelView mv = View.getModelView(event.getModel());
            event.getPanel().setModelView(mv, null);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Keeps the View menu checkbox in step with metadata toggles from any publisher, including the
     * event this frame's own menu item sends.
     */
    @EventSubscriber(eventClass = ToggleMetadataEvent.class)
    public void toggleMetadata(ToggleMetadataEvent event) {
        showMetadataMenuItem.setSelected(event.isShowMetadata());
    }

    public void updateMenuItems() {
        // Recomputes enabled states. prep samples the active tab's presence, authentication and
        // selection, the detail view and the clipboard into the task's fields. run then applies
        // them, so run must not execute before prep.
        UIService.submit(new UITask() {
            private ArchivePanel panel;
            private boolean hasPanel = false;
            private boolean isAuth = false;
            private boolean hasSelection = false;
            private boolean hasClipboard = false;
            private boolean hasDetail = false;
            @Override
            public void prep() {
                panel = getActiveTab();
                if (panel != null) {
                    hasPanel = true;
                    if (panel.isAuthenticated()) {
                        isAuth = true;
                        hasSelection = panel.hasSelection();
                        // Any clipboard contents count, whatever their flavor. Whether the data
                        // can actually be pasted is left to the transfer handler.
                        if (Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null) != null) {
                            hasClipboard = true;
                        }
                        hasDetail = panel.isDetailView();
                    }
                }
                // keep menu separators at the height of a plain horizontal separator
                JSeparator js = new JSeparator(JSeparator.HORIZONTAL);
                for (Component c : menuBar.getComponents()) {
                    if (c instanceof JMenu) {
                        JMenu m = (JMenu) c;
                        for (Component mc : m.getMenuComponents()) {
                            if (mc instanceof JSeparator) {
                                mc.setPreferredSize(new Dimension(mc.getWidth(), js.getPreferredSize().height));
                            }
                        }
                    }
                }
            }

            @Override
            public void run() {
                // initialize
                backMenuItem.setEnabled(false);
                forwardMenuButton.setEnabled(false);
                backupMenuItem.setEnabled(false);
                syncMenuItem.setEnabled(false);
                homeMenuItem.setEnabled(false);

                // With no tab, all five groups are disabled. Items outside the groups, such as New
                // Archive, Open Archive, Join Backup, Quit and the two preference menus, are never
                // changed in this class and stay enabled.
                if (! hasPanel) {
                    deactivate(openArchiveMenuItems);
                    deactivate(authenticatedArchiveMenuItems);
                    deactivate(selectedArchiveMenuitems);
                    deactivate(clipboardArchiveMenuitems);
                    deactivate(detailArchiveMenuItems);
                } else {
                    activate(openArchiveMenuItems);
                    // A tab that is open but not authenticated leaves only Close Archive and
                    // Delete Archive usable.
                    if (isAuth) {
                        activate(authenticatedArchiveMenuItems);
                        if (hasSelection) activate(selectedArchiveMenuitems);
                        else deactivate(selectedArchiveMenuitems);
                        if (hasClipboard) activate(clipboardArchiveMenuitems);
                        else deactivate(clipboardArchiveMenuitems);
                        if (hasDetail) activate(detailArchiveMenuItems);
                        else deactivate(detailArchiveMenuItems);

                        // enable back / forward buttons
                        backMenuItem.setEnabled(panel.isBackEnabled());
                        forwardMenuButton.setEnabled(panel.isForwardEnabled());

                        // enable backup menu item
                        final ArchiveConfig config = panel.getArchiveConfig();
                        ArchiveConfig.BackupStatus bs = config.getBackupStatus();
                        // Backup is offered only for BACKUP_NEEDED or NO_BACKUP. Sync is offered
                        // for every status except BACKUP_IN_PROGRESS, so any other status allows
                        // sync but not backup.
                        backupMenuItem.setEnabled(bs == ArchiveConfig.BackupStatus.BACKUP_NEEDED || bs == ArchiveConfig.BackupStatus.NO_BACKUP);

                        // enable sync menu item
                        syncMenuItem.setEnabled(bs != ArchiveConfig.BackupStatus.BACKUP_IN_PROGRESS);

                        // enable home menu item
                        homeMenuItem.setEnabled(! panel.isHome());

                    } else {
                        deactivate(authenticatedArchiveMenuItems);
                        deactivate(selectedArchiveMenuitems);
                        deactivate(clipboardArchiveMenuitems);
                        deactivate(detailArchiveMenuItems);
                    }
                }
            }
        });
    }
    /**
     * Sets every item in a group to one state; an empty group does nothing.
     */
    private void deactivate(List<JMenuItem> items) {
        for (JMenuItem item : items) {
            item.setEnabled(false);
        }
    }

    private void activate(List<JMenuItem> items) {
        for (JMenuItem item : items) {
            item.setEnabled(true);
        }
    }

    /**
     * Null if creating HomeArchiveManager failed in openHomeArchiveManager.
     */
    public HomeArchiveManager getHomeArchiveManager() {
        return homeArchiveManager;
    }

    // Variables declaration - do not modify                     
    private javax.swing.JMenu FileMenu;
    private javax.swing.JMenu ViewMenu;
    private javax.swing.JMenuItem aboutMenuItem;
    private javax.swing.JMenuItem activtyMointorMenuItem;
    private javax.swing.JMenu archiveSettingsMenu;
    private javax.swing.JMenuItem backMenuItem;
    private javax.swing.JMenuItem backupMenuItem;
    private javax.swing.JMenuItem closeArchiveMenuItem;
    private javax.swing.JMenuItem copyMenuItem;
    private javax.swing.JMenuItem deleteArchiveMenuItem;
    private javax.swing.JMenuItem deleteItemsMenuItem;
    private javax.swing.JMenuItem detailViewMenuItem;
    private javax.swing.JMenuItem exportMenuItem;
    private javax.swing.JMenuItem firstMenuItem;
    private javax.swing.JMenuItem forwardMenuButton;
    private javax.swing.JCheckBoxMenuItem fullScreenMenuItem;
    private javax.swing.JMenuItem fullscreenMenuItemOld;
    private javax.swing.JMenuItem hideControlsMenuItem;
    private javax.swing.JMenuItem homeMenuItem;
    private javax.swing.JMenuItem importFileMenuItem;
    private javax.swing.JMenuItem importURLMenuItem;
    private javax.swing.JMenu editMenu;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator10;
    private javax.swing.JSeparator jSeparator11;
    private javax.swing.JSeparator jSeparator12;
    private javax.swing.JSeparator jSeparator13;
    private javax.swing.JSeparator jSeparator14;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JSeparator jSeparator6;
    private javax.swing.JSeparator jSeparator7;
    private javax.swing.JSeparator jSeparator8;
    private javax.swing.JSeparator jSeparator9;
    private javax.swing.JMenuItem lastMenuItem;
    private javax.swing.JMenuItem listViewMenuItem;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenuItem newArchiveMenuItem;
    private javax.swing.JMenuItem nextMenuItem;
    private javax.swing.JMenuItem openArchiveMenuItem;
    private javax.swing.JMenuItem pasteMenuItem;
    private javax.swing.JMenuItem playPauseMenuItem;
    private javax.swing.JMenu preferencesMenu;
    private javax.swing.JMenuItem previousMenuItem;
    private javax.swing.JMenuItem quitMenuItem;
    private javax.swing.JMenuItem refreshMenuItem;
    private javax.swing.JMenuItem restoreBackupMenuItem;
    private javax.swing.JMenuItem rotateLeftMenuItem;
    private javax.swing.JMenuItem rotateRightMenuItem;
    private javax.swing.JMenuItem selectAllMenuItem;
    private javax.swing.JMenuItem selectNoneMenuItem;
    private javax.swing.JCheckBoxMenuItem showMetadataMenuItem;
    private javax.swing.JMenuItem syncMenuItem;
    /**
     * The content pane's only child. Each tab component is an ArchivePanel, which getActiveTab
     * relies on for its cast.
     */
    private javax.swing.JTabbedPane tabbedPane;
    // End of variables declaration                   
}
