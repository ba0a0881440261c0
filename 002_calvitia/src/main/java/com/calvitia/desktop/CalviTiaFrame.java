/*
 * Main window of the archive desktop application. It holds a tabbed pane with one ArchivePanel per
 * open archive, and menu actions act on whichever tab is selected. The constructor sets up a
 * shared event service, a shutdown hook, the look and feel and icons, then runs the home archive
 * manager's welcome or authentication dialogs before restoring previously open tabs. The glass
 * pane is shared: it shows the dashboard while no tabs exist, or the active tab's view panel when
 * controls are hidden. Cut and copy fill an in-window clipboard of hashes that paste imports into
 * the active archive, and every tab change re-runs updateMenuItems to enable or disable grouped
 * menu items.
 */
package com.calvitia.desktop;

import com.calvitia.archive.Archive;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.AnalysisService;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.activity.impl.ExportFileActivity;
import com.calvitia.desktop.activity.impl.ImportFileActivity;
import com.calvitia.desktop.activity.impl.SyncActivity;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.event.ShutdownEvent;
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

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.bushe.swing.event.EventService;
import org.bushe.swing.event.EventServiceLocator;
import org.bushe.swing.event.ThreadSafeEventService;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level frame. Its static instance field is assigned at the end of construction so static
 * helpers such as fixFocus can reach the live window.
 */
public class CalviTiaFrame extends javax.swing.JFrame {

    private static Logger logger = LoggerFactory.getLogger(CalviTiaFrame.class);
    
    /**
     * Computed once at class load by lowercasing the os.name system property and testing for the
     * "mac os x" prefix. The constructor reads it to decide whether to register application-menu
     * and dock handlers.
     */
    public static boolean MAC_OS_X = (System.getProperty("os.name").toLowerCase().startsWith("mac os x"));

    /**
     * Lookup name under which the constructor registers eventService with EventServiceLocator.
     * Code that looks up the service by this name receives the same thread-safe instance that this
     * frame's annotated subscribers use.
     */
    public static final String EVENT_SERVICE = "CalviTiaEventService";

    /**
     * Single shared event bus for the application. The shutdown hook publishes a ShutdownEvent on
     * it, and processView receives ViewEvents through it after AnnotationProcessor.process runs.
     */
    public static final EventService eventService = new ThreadSafeEventService();
    
    /**
     * Looked up reflectively so this class still loads on a runtime whose Window has no
     * setIconImages(List). When the lookup fails the field stays null and the constructor skips
     * setting the multi-size icon list.
     */
    static private Method setIconImagesMethod = null;
    static {
        try {
            // getDeclaredMethod throws NoSuchMethodException when the method is absent. The empty
            // catch below swallows it and leaves the field null.
            setIconImagesMethod= Window.class.getDeclaredMethod("setIconImages", java.util.List.class);
        } catch (Exception e) {
            // method does not exist
        }
        
    }

    /**
     * Assigned in openHomeArchiveManager. It stays null if that constructor throws
     * FileNotFoundException, and getHomeArchiveManager then returns null.
     */
    private HomeArchiveManager homeArchiveManager;

    /**
     * Created once in the constructor with no owner and non-modal. The Activity Monitor menu item
     * shows this same instance each time, so its state survives being closed and reopened.
     */
    private ActivityMonitorDialog activityMonitorDialog;

    /**
     * In-window clipboard shared by cut, copy and paste. updateMenuItems reads its size to decide
     * whether Paste is enabled.
     */
    private ArchivedClipboard clipboard = new ArchivedClipboard();

    /**
     * Shown on the glass pane only while no tabs are open. updateDashboard uses getParent() to
     * tell whether it is currently attached.
     */
    private DashboardPanel dashboard;
    
    /**
     * Assigned as the constructor's last statement, outside the try block, so it is set even when
     * setup failed partway. It is null before construction finishes.
     */
    public static CalviTiaFrame instance;

    /**
     * Creates new form CalviTiaFrame
     */
    public CalviTiaFrame() {
        // All setup runs inside one try block. Any exception is logged, and every step after the
        // failing one is skipped.
        try {
            logger.info("CalviTia starting");
            System.out.println("CalviTia starting");
            // Registered before the shutdown hook, AnnotationProcessor.process and any dialog.
            // This ensures everything that resolves the service by name shares this instance from
            // the start.
            EventServiceLocator.setEventService(EVENT_SERVICE, eventService);
            // The hook runs when the JVM exits, including through System.exit in shutdown(). It
            // publishes ShutdownEvent so subscribers can release resources, and it runs on the
            // hook's own thread, not the Swing event thread.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

                @Override
                public void run() {
                    logger.info("CalviTia stopping");
                    System.out.println("CalviTia stopping");
                    eventService.publish(new ShutdownEvent());
                }
                
            }));

            // Set before initComponents so the menus and tabbed pane created there pick up the
            // platform look and feel.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
            // Tooltips appear after 20 ms instead of the Swing default delay.
            ToolTipManager.sharedInstance().setInitialDelay(20);

            // initComponents centres the window at 800x522; the setBounds call further down
            // replaces that size.
            initComponents();
            
            // Created after initComponents because it receives this frame. It is attached to the
            // glass pane later by updateDashboard.
            dashboard = new DashboardPanel(this);

            // Installing the handler on the root pane lets drops anywhere in the window reach
            // ImportingTransferHandler.
            this.getRootPane().setTransferHandler(new ImportingTransferHandler(this));
            
            // A second change listener, separate from the one wired in initComponents. After every
            // tab selection change it moves keyboard focus to the selected panel's default
            // component, and does nothing when no tab is selected.
            tabbedPane.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    ArchivePanel panel = getActiveTab();
                    if (panel != null) panel.focusDefault();
                }
            });

            // Passes four icon sizes (128, 64, 32 and 16 pixels) through the reflectively found
            // method. If a resource is missing, ImageIO.read throws on the null URL, and the outer
            // catch logs it and skips the remaining setup.
            if (setIconImagesMethod != null) {
                setIconImagesMethod.invoke(this, Arrays.asList(
                    ImageIO.read(getClass().getResource("/app-icon-128.jpg")),
                    ImageIO.read(getClass().getResource("/app-icon-64.jpg")),
                    ImageIO.read(getClass().getResource("/app-icon-32.jpg")),
                    ImageIO.read(getClass().getResource("/app-icon-16.jpg"))
                    ));
            }
            // The menu groups used by updateMenuItems must be built after initComponents, because
            // before that the item fields are still null. This group needs only an open tab.
            openArchiveMenuItems = Arrays.asList(new JMenuItem[]{closeArchiveMenuItem, deleteArchiveMenuItem});
            // Items that need the active tab's archive to be authenticated, covering view,
            // navigation, import, selection and sync.
            authenticatedArchiveMenuItems = Arrays.asList(new JMenuItem[]{
                detailViewMenuItem, firstMenuItem, importFileMenuItem, importURLMenuItem, lastMenuItem,
                listViewMenuItem, nextMenuItem, playPauseMenuItem, previousMenuItem, selectAllMenuItem,
                selectNoneMenuItem, syncMenuItem});
            // Items that also need a non-empty selection in an authenticated tab.
            selectedArchiveMenuitems = Arrays.asList(new JMenuItem[]{copyMenuItem, cutMenuItem, deleteItemsMenuItem,
                exportMenuItem, rotateLeftMenuItem, rotateRightMenuItem});
            // Paste additionally needs a non-empty clipboard.
            clipboardArchiveMenuitems = Arrays.asList(new JMenuItem[]{pasteMenuItem});

            // Overrides the centred 800x522 bounds from initComponents. The frame sits 40 px from
            // the left at the top edge and is 80 px smaller than the screen each way; on a
            // 1920x1080 screen it becomes 1840x1000 at (40, 0).
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            this.setBounds(40, 0, screenSize.width-80, screenSize.height-80);
            // A null owner and modal=false make the monitor a free-standing window that does not
            // block the frame.
            activityMonitorDialog = new ActivityMonitorDialog(null, false);

            // enable annotation based event handling
            AnnotationProcessor.process(this);
            
            // Only on macOS are the application menu's Quit, About and Preferences entries and the
            // dock icon bound to this frame.
            if (MAC_OS_X) {
                // getDeclaredMethod on getClass() looks for zero-argument methods named shutdown,
                // about and preferences declared in this class, so those methods must keep their
                // names and empty parameter lists. Any failure is logged without stopping startup.
                try {
                    // Register this frame's methods as handlers for the macOS application menu and dock
                    OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("shutdown", (Class[])null));
                    OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("about", (Class[])null));
                    OSXAdapter.setPreferencesHandler(this, getClass().getDeclaredMethod("preferences", (Class[])null));
                    OSXAdapter.setDockIconImage(ImageIO.read(getClass().getResource("/app-icon-128.jpg")));
                } catch (Exception e) {
                    logger.error("Error while loading the OSXAdapter:", e);
                }
            }
           // Runs last because it blocks on modal dialogs and then calls initializeTabs. The menu
           // item groups and the dashboard must exist before tab change events call
           // updateMenuItems and updateDashboard.
           openHomeArchiveManager();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        // Reached even when the try block failed, so instance may refer to a partly set up frame.
        instance = this;
    }

    /**
     * Static entry point that lets code without a frame reference return keyboard focus to the
     * selected panel. It does nothing before construction completes or when no tab is selected.
     */
    public static void fixFocus() {
        if (CalviTiaFrame.instance != null) {
            ArchivePanel panel = CalviTiaFrame.instance.getActiveTab();
            if (panel != null) panel.focusDefault();
        }
    }
        
    /**
     * Builds the menu bar and the tabbed pane layout. Each listener forwards to a handler method
     * below. Most accelerators combine a key with the platform's menu shortcut mask, which is
     * Command on macOS and Control elsewhere.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fullscreenMenuItemOld = new javax.swing.JMenuItem();
        tabbedPane = new javax.swing.JTabbedPane();
        menuBar = new javax.swing.JMenuBar();
        FileMenu = new javax.swing.JMenu();
        newArchiveMenuItem = new javax.swing.JMenuItem();
        openArchiveMenuItem = new javax.swing.JMenuItem();
        closeArchiveMenuItem = new javax.swing.JMenuItem();
        restoreBackupMenuItem = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JSeparator();
        syncMenuItem = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JSeparator();
        deleteArchiveMenuItem = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        importFileMenuItem = new javax.swing.JMenuItem();
        importURLMenuItem = new javax.swing.JMenuItem();
        exportMenuItem = new javax.swing.JMenuItem();
        jSeparator7 = new javax.swing.JSeparator();
        quitMenuItem = new javax.swing.JMenuItem();
        editMenu = new javax.swing.JMenu();
        cutMenuItem = new javax.swing.JMenuItem();
        copyMenuItem = new javax.swing.JMenuItem();
        pasteMenuItem = new javax.swing.JMenuItem();
        jSeparator13 = new javax.swing.JSeparator();
        deleteItemsMenuItem = new javax.swing.JMenuItem();
        jSeparator14 = new javax.swing.JSeparator();
        selectNoneMenuItem = new javax.swing.JMenuItem();
        selectAllMenuItem = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JSeparator();
        archiveSettingsMenuItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        preferencesMenuItem = new javax.swing.JMenuItem();
        ViewMenu = new javax.swing.JMenu();
        listViewMenuItem = new javax.swing.JMenuItem();
        detailViewMenuItem = new javax.swing.JMenuItem();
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

        // Closing the window does nothing by itself; the window listener routes it to shutdown(),
        // which can refuse while activities are running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("CalviTia Archives");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                mainWindowClosing(evt);
            }
        });

        tabbedPane.setName("CalviTia Personal Archives"); // NOI18N
        // Every selection change goes to tabbedPaneStateChanged, which updates the active analysis
        // panel and the menu enablement.
        tabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabbedPaneStateChanged(evt);
            }
        });

        FileMenu.setText("File");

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

        restoreBackupMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_J, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // This item is labelled "Join Backup" and opens RestoreArchiveDialog.
        restoreBackupMenuItem.setText("Join Backup");
        restoreBackupMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                restoreBackupMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(restoreBackupMenuItem);
        FileMenu.add(jSeparator5);

        syncMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        syncMenuItem.setText("Sync Archive");
        syncMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                syncMenuItemActionPerformed(evt);
            }
        });
        FileMenu.add(syncMenuItem);
        FileMenu.add(jSeparator4);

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
                // Quit calls shutdown() directly, the same path as closing the window and the
                // macOS quit handler.
                shutdown();
            }
        });
        FileMenu.add(quitMenuItem);

        menuBar.add(FileMenu);

        editMenu.setText("Edit");

        cutMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        cutMenuItem.setText("Cut");
        cutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cutMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(cutMenuItem);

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
        editMenu.add(jSeparator13);

        deleteItemsMenuItem.setText("Delete");
        deleteItemsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteItemsMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(deleteItemsMenuItem);
        editMenu.add(jSeparator14);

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
        editMenu.add(jSeparator6);

        archiveSettingsMenuItem.setText("Archive Settings");
        archiveSettingsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                archiveSettingsMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(archiveSettingsMenuItem);
        editMenu.add(jSeparator2);

        preferencesMenuItem.setText("Preferences");
        preferencesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                preferencesMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(preferencesMenuItem);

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
        ViewMenu.add(jSeparator11);

        // Play/Pause is the shortcut mask plus Space.
        playPauseMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_SPACE, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        playPauseMenuItem.setText("Play/Pause");
        playPauseMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                playPauseMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(playPauseMenuItem);

        // First and Last use Shift with the left or right arrow key, while Previous and Next use
        // the bare arrow keys.
        firstMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_LEFT, java.awt.event.InputEvent.SHIFT_MASK));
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

        lastMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.InputEvent.SHIFT_MASK));
        lastMenuItem.setText("Last");
        lastMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                lastMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(lastMenuItem);
        ViewMenu.add(jSeparator9);

        // The rotate accelerators are the plain R and L keys with no modifier.
        rotateRightMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_R, 0));
        rotateRightMenuItem.setText("Rotate Right");
        rotateRightMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rotateRightMenuItemActionPerformed(evt);
            }
        });
        ViewMenu.add(rotateRightMenuItem);

        rotateLeftMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, 0));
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

        // Escape with no modifier toggles the hidden-controls overlay through
        // hideControlsMenuItemActionPerformed.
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

        // The tabbed pane fills the content pane in both directions, with a preferred size of
        // 790x465 and no upper bound.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 790, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE)
        );

        // Centres an 800x522 window; on a 1920x1080 screen this gives x = (1920-800)/2 = 560 and y
        // = (1080-522)/2 = 279. The constructor later replaces these bounds.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width-800)/2, (screenSize.height-522)/2, 800, 522);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The dialog is modal, so this handler returns only after the dialog closes. Any tab it opens
     * is added by the dialog itself.
     */
    private void openArchiveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openArchiveMenuItemActionPerformed
        JDialog jd = new OpenArchiveDialog(this, true);
        jd.setVisible(true);
    }//GEN-LAST:event_openArchiveMenuItemActionPerformed

    /**
     * setVisible blocks until the modal dialog closes. When the user confirmed, init is called on
     * whichever tab is then selected, and the archive preferences dialog opens so the new archive
     * can be configured straight away.
     */
    private void newArchiveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newArchiveMenuItemActionPerformed
        CreateArchiveDialog jd = new CreateArchiveDialog(this, true);
        jd.setVisible(true);
        if (jd.ok()) {
            this.getActiveTab().init();
            new ArchivePreferencesDialog(this, true).setVisible(true);
        }
    }//GEN-LAST:event_newArchiveMenuItemActionPerformed

    /**
     * Any failure from closing the tab is logged, and the window stays open.
     */
    private void closeArchiveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeArchiveMenuItemActionPerformed
        try {
            this.closeActiveTab();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }//GEN-LAST:event_closeArchiveMenuItemActionPerformed

    /**
     * Shows the single monitor instance created in the constructor rather than building a new
     * dialog.
     */
    private void activtyMointorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_activtyMointorMenuItemActionPerformed
        activityMonitorDialog.setVisible(true);
    }//GEN-LAST:event_activtyMointorMenuItemActionPerformed

    /**
     * Closing the window is treated exactly like Quit.
     */
    private void mainWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_mainWindowClosing
        this.shutdown();
    }//GEN-LAST:event_mainWindowClosing

    /**
     * Lets the user pick several files or folders. The chooser starts in the active archive's
     * working directory when one is configured. Each chosen entry becomes its own
     * ImportFileActivity submitted to ActivityService, so choosing two folders and one file queues
     * three activities. Cancelling the chooser does nothing.
     */
    private void importFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_importFileMenuItemActionPerformed
        FileChooserDialog fcd = new FileChooserDialog(this, true);
        fcd.setMode(FileChooserDialog.Mode.FILES_AND_DIRECTORIES);
        fcd.setMultiSelectEnabled(true);
        fcd.setTitle("Choose files or folders to import");
        fcd.setHelp("Files will be imported in the background - use the Activity Monitor to track progress");
        // The working directory is stored as a URI and turned into a File with the File(URI)
        // constructor.
        URI wd = getActiveTab().getArchiveConfig().getWorkingDirectory();
        if (wd != null) fcd.setCurrentDirectory(new File(wd));
        fcd.setVisible(true);
        if (fcd.ok()) {
            File[] files = fcd.getSelectedFiles();
            try {
                ArchivePanel archive = getActiveTab();
                for (File f: files) {
                    // Failures while creating or submitting an activity are caught around the
                    // whole loop, so entries after the failing one are not submitted.
                    ImportFileActivity activity = new ImportFileActivity(f, archive);
                    ActivityService.instance.submit(activity);
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }//GEN-LAST:event_importFileMenuItemActionPerformed

    private void importURLMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_importURLMenuItemActionPerformed
        // The modal dialog handles URL entry and import itself.
        ImportURLDialog dialog = new ImportURLDialog(this, true);
        dialog.setVisible(true);
    }//GEN-LAST:event_importURLMenuItemActionPerformed

    private void syncMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_syncMenuItemActionPerformed
        // Syncs the selected tab's archive using that tab's own configuration, as a background
        // activity.
        SyncActivity activity = new SyncActivity(getActiveTab(), getActiveTab().getArchiveConfig());
        ActivityService.instance.submit(activity);
    }//GEN-LAST:event_syncMenuItemActionPerformed

    private void deleteArchiveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_deleteArchiveMenuItemActionPerformed
        // The modal dialog carries out the deletion itself.
        DeleteArchiveDialog dialog = new DeleteArchiveDialog(this, true);
        dialog.setVisible(true);
    }//GEN-LAST:event_deleteArchiveMenuItemActionPerformed

    private void restoreBackupMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_restoreBackupMenuItemActionPerformed
        // Opens the dialog for joining or restoring a backup archive.
        RestoreArchiveDialog dialog = new RestoreArchiveDialog(this, true);
        dialog.setVisible(true);
    }//GEN-LAST:event_restoreBackupMenuItemActionPerformed

    private void preferencesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_preferencesMenuItemActionPerformed
        // Shares the same dialog path as the macOS preferences handler.
        preferences();
    }//GEN-LAST:event_preferencesMenuItemActionPerformed

    /**
     * Public and parameterless because the constructor binds it reflectively as the macOS
     * preferences handler.
     */
    public void preferences() {
        PreferencesDialog dialog = new PreferencesDialog(this, true);
        dialog.setVisible(true);
    }

    /**
     * When a tab is selected, its panel becomes the active panel for AnalysisService. Menu
     * enablement is always recalculated, even when no tab remains. Errors are logged so that a tab
     * switch never propagates an exception into Swing.
     */
    private void tabbedPaneStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_tabbedPaneStateChanged
        try {
            ArchivePanel panel = getActiveTab();
            if (panel != null) {
                AnalysisService.setActive(panel);
            }
            updateMenuItems();
        } catch (Exception ex) {
           logger.error(ex.getMessage(), ex);
        }
    }//GEN-LAST:event_tabbedPaneStateChanged

    private void playPauseMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_playPauseMenuItemActionPerformed
        // The navigation and view handlers below delegate to the selected panel. Their menu items
        // are in the authenticated group, which updateMenuItems disables when no tab is open.
        this.getActiveTab().togglePlayPause();
    }//GEN-LAST:event_playPauseMenuItemActionPerformed

    private void firstMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_firstMenuItemActionPerformed
        this.getActiveTab().first();
    }//GEN-LAST:event_firstMenuItemActionPerformed

    private void previousMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_previousMenuItemActionPerformed
        this.getActiveTab().previous();
    }//GEN-LAST:event_previousMenuItemActionPerformed

    private void nextMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_nextMenuItemActionPerformed
        this.getActiveTab().next();
    }//GEN-LAST:event_nextMenuItemActionPerformed

    private void lastMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_lastMenuItemActionPerformed
        this.getActiveTab().last();
    }//GEN-LAST:event_lastMenuItemActionPerformed

    private void rotateRightMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rotateRightMenuItemActionPerformed
        // The rotate items belong to the selection group, so they are enabled only while the
        // selected tab has selected items.
        this.getActiveTab().rotateRight();
    }//GEN-LAST:event_rotateRightMenuItemActionPerformed

    private void rotateLeftMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rotateLeftMenuItemActionPerformed
        this.getActiveTab().rotateLeft();
    }//GEN-LAST:event_rotateLeftMenuItemActionPerformed

    /**
     * Toggles between a decorated normal window and an undecorated maximized one. dispose() comes
     * first because Swing only allows setUndecorated while the frame is not displayable. pack()
     * and setVisible(true) then rebuild and show the native window.
     */
    private void fullscreenMenuItemOldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fullscreenMenuItemOldActionPerformed
        if (this.isUndecorated()) {
            this.dispose();
            this.setExtendedState(JFrame.NORMAL);
            this.setUndecorated(false);
            this.pack();
            this.setVisible(true);
        } else {
            this.dispose();
            this.setExtendedState(JFrame.MAXIMIZED_BOTH);
            this.setUndecorated(true);
            this.pack();
            this.setVisible(true);
        }
    }//GEN-LAST:event_fullscreenMenuItemOldActionPerformed

    private void deleteItemsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_deleteItemsMenuItemActionPerformed
        // Only an explicit Yes deletes the selected items. No, or closing the dialog
        // (CLOSED_OPTION), leaves them untouched.
        if (JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the selected items? ", "Delete Items", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
            getActiveTab().deleteSelected();
        }
    }//GEN-LAST:event_deleteItemsMenuItemActionPerformed

    /**
     * Cut only records the selection; nothing is removed from the source until a paste.
     * getSelected runs before clear(), so if it throws, the previous clipboard contents survive.
     */
    private void cutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cutMenuItemActionPerformed
        try {
            List<Hash> archived = this.getActiveTab().getSelected();
            clipboard.clear();
            // The source archive is stored with the hashes because paste imports each hash from
            // that archive, which may belong to a different tab.
            clipboard.setSource(this.getActiveTab().getArchive());
            clipboard.addAll(archived);
            clipboard.setOperation(ArchivedClipboard.Operation.CUT);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }//GEN-LAST:event_cutMenuItemActionPerformed

    /**
     * Same as cut but marks the operation COPY, so paste leaves the source archive and the
     * clipboard entries in place and the clipboard can be pasted repeatedly.
     */
    private void copyMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_copyMenuItemActionPerformed
        try {
            List<Hash> archived = this.getActiveTab().getSelected();
            clipboard.clear();
            clipboard.setSource(this.getActiveTab().getArchive());
            clipboard.addAll(archived);
            clipboard.setOperation(ArchivedClipboard.Operation.COPY);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }//GEN-LAST:event_copyMenuItemActionPerformed

    /**
     * Imports every clipboard hash into the active tab's archive. For a CUT, each hash is also
     * removed from a different source archive and dropped from the clipboard, so a second paste of
     * the same cut imports nothing. A COPY keeps its entries for further pastes. When the archive
     * manager returns no archive, nothing is imported.
     */
    private void pasteMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pasteMenuItemActionPerformed
        // A HashSet, so the target and source are each committed once in the finally block,
        // relying on Archive's equals and hashCode.
        Set<Archive> archives = new HashSet<Archive>();
        try {
            ArchivePanel panel = this.getActiveTab();
            Archive target = panel.getArchiveConfig().getArchiveManager().getArchive();
            if (target != null) {
                archives.add(target);
                Archive source = clipboard.getSource();
                // Cutting and pasting within the same archive clears the local source. The
                // imported items are then not removed again, though they still leave the
                // clipboard.
                if (source.equals(target)) { 
                    source = null;
                } else {
                    archives.add(source);
                }
                Iterator<Hash> it = clipboard.iterator();
                while (it.hasNext()) {
                    Hash ac = it.next();
                    // Passes clipboard.getSource() rather than the local variable, so the
                    // same-archive case still gives importArchived a non-null source.
                    target.importArchived(clipboard.getSource(), ac);
                    if (clipboard.getOperation() == ArchivedClipboard.Operation.CUT) {
                        if (source != null) {
                            source.remove(ac);
                        }
                        // Removes the entry through the iterator, which avoids a
                        // ConcurrentModificationException on the clipboard's own collection while
                        // it is being iterated.
                        it.remove();
                    }
                }
                // Refreshes the tab so the newly imported items become visible.
                panel.refresh();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            for (Archive archive: archives) {
                try {
                    archive.commit();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }//GEN-LAST:event_pasteMenuItemActionPerformed

    private void archiveSettingsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_archiveSettingsMenuItemActionPerformed
        // Opens the settings dialog; the dialog works out which archive it edits.
        new ArchivePreferencesDialog(this, true).setVisible(true);
    }//GEN-LAST:event_archiveSettingsMenuItemActionPerformed

    /**
     * Exports the selected tab's current selection into one chosen folder. The activity is built
     * before any question is asked. A non-empty destination triggers a three-way choice; an empty
     * one submits the activity with its own default clobber settings.
     */
    private void exportMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exportMenuItemActionPerformed
        FileChooserDialog fcd = new FileChooserDialog(this, true);
        fcd.setMode(FileChooserDialog.Mode.DIRECTORIES_ONLY);
        fcd.setMultiSelectEnabled(false);
        fcd.setReadOnly(false);
        fcd.setTitle("Choose destination folder for exported files");
        fcd.setHelp("Files will be Exported in the background - use the Activity Monitor to track progress");
        fcd.setVisible(true);
        if (fcd.ok()) {
            File[] files = fcd.getSelectedFiles();
            // Continues only when exactly one folder came back; any other result silently does
            // nothing.
            if (files != null && files.length == 1) {
                try {
                    File dir = files[0];
                    ArchivePanel archive = getActiveTab();
                    ExportFileActivity activity = new ExportFileActivity(dir, archive.getSelected(), archive);
                    // listFiles returns null when the path is not a readable directory, and that
                    // case is handled like an empty folder, so no clobber question is asked.
                    File[] kids = dir.listFiles();
                    if (kids != null && kids.length > 0) {
                        String[] options = {"Don't clobber","Clobber","Cancel"};
                        int choice = JOptionPane.showOptionDialog(this, "<html>If you are exporting files or folders that already exist in the target folder, would you like to <br/>"
                                + "- clobber those version with the exported versions, or <br/>"
                                + "- rename the exported versions and leave the existing files alone?</html>",
                                "Clobber existing files and folders?", 
                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, 
                                null, options, options[0]);
                        // showOptionDialog returns the index of the chosen option ("Don't clobber"
                        // = 0, "Clobber" = 1, "Cancel" = 2) or CLOSED_OPTION (-1) when the dialog
                        // is dismissed. Both 2 and -1 abandon the export.
                        if (choice == 2 || choice == JOptionPane.CLOSED_OPTION) {
                            return;
                        } else if (choice == 1) {
                            // Choosing Clobber enables both deleting and overwriting on the
                            // activity. Don't clobber explicitly disables both.
                            activity.setDeleting(true);
                            activity.setOverwriting(true);
                        } else {
                            activity.setDeleting(false);
                            activity.setOverwriting(false);
                        }
                    }
                    ActivityService.instance.submit(activity);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }//GEN-LAST:event_exportMenuItemActionPerformed

    private void selectNoneMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectNoneMenuItemActionPerformed
        // Selection changes here do not call updateMenuItems themselves.
        this.getActiveTab().selectNone();
    }//GEN-LAST:event_selectNoneMenuItemActionPerformed

    private void selectAllMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectAllMenuItemActionPerformed
        this.getActiveTab().selectAll();
    }//GEN-LAST:event_selectAllMenuItemActionPerformed

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
        // Shares the dialog with the macOS About handler.
        about();
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    private void detailViewMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_detailViewMenuItemActionPerformed
        this.getActiveTab().detailView();
    }//GEN-LAST:event_detailViewMenuItemActionPerformed

    private void listViewMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_listViewMenuItemActionPerformed
        this.getActiveTab().listView();
    }//GEN-LAST:event_listViewMenuItemActionPerformed

    /**
     * The checkbox has already toggled when this runs, so isSelected() gives the requested state.
     * The frame is disposed so its decoration can change. It then either enters exclusive
     * full-screen on the default screen device or leaves it, is shown again, and refreshes the
     * active tab to lay out for its new size.
     */
    private void fullScreenMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fullScreenMenuItemActionPerformed
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        this.dispose();
        if (fullScreenMenuItem.isSelected()) {
          this.setUndecorated(true);
          device.setFullScreenWindow(this);
        } else {
          this.setUndecorated(false);
          device.setFullScreenWindow(null);
        }
        this.setVisible(true);
        if (this.getActiveTab() != null) {
            this.getActiveTab().refresh();
        }
    }//GEN-LAST:event_fullScreenMenuItemActionPerformed

    /**
     * Escape toggles an overlay in which the active tab's view panel fills the glass pane on top
     * of the menus and tabs. While the overlay is visible it is cleared and hidden, and the panel
     * takes its view back through resetViewPanel. The overlay only opens for an authenticated
     * archive. The dashboard is never on the glass pane here, because updateDashboard detaches it
     * whenever a tab exists.
     */
    private void hideControlsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_hideControlsMenuItemActionPerformed
        if (this.getActiveTab() != null) {
            Container glassPane = (Container)this.getGlassPane();
            if (glassPane.isVisible()) {
                glassPane.removeAll();
                glassPane.setVisible(false);
                this.getActiveTab().resetViewPanel();
            } else {
                if (this.getActiveTab().isAuthenticated()) {
                    // Adding the view panel to the glass pane removes it from its current Swing
                    // parent, which is why every path that hides the overlay calls resetViewPanel.
                    glassPane.add(this.getActiveTab().getViewPanel());
                    glassPane.setVisible(true);
                }
            }
            this.getActiveTab().refresh();
        }
    }//GEN-LAST:event_hideControlsMenuItemActionPerformed

    /**
     * Public and parameterless because the constructor binds it reflectively as the macOS About
     * handler.
     */
    public void about() {
        AboutDialog dialog = new AboutDialog(this, true);
        dialog.setVisible(true);

    }

    /**
     * Runs the startup flow. An existing home archive forces repeated WelcomeBack dialogs until
     * the manager reports it is authenticated. Without one, the user sees the EULA, then the
     * Welcome dialog and preferences; declining the EULA calls shutdown(). Open tabs are restored
     * at the end.
     */
    private void openHomeArchiveManager() {
        // Changes the shared RootPane.ancestorInputMap from the UIManager defaults, so Escape maps
        // to the "Cancel" action key in root panes that use this default map, including dialogs
        // opened later.
        InputMap inputMap =  (InputMap)UIManager.get("RootPane.ancestorInputMap"); 
        inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "Cancel"); 
        
        try {
            homeArchiveManager = new HomeArchiveManager();
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
            // shutdown() exits the JVM unless activities are running and the user declines, in
            // which case startup continues.
            this.shutdown();
        }    
        if (HomeArchiveManager.exists()) {
            // Each WelcomeBackDialog is modal. Closing it without authenticating opens a new one,
            // so this loop ends only once the manager reports an authenticated state.
            while (!homeArchiveManager.isAuthenticated()) {
                JDialog wd = new WelcomeBackDialog(this, true);
                wd.setVisible(true);
            }
        } else {
            EULADialog ed = new EULADialog(this, true);
            ed.setVisible(true);
            if (ed.ok()) {
                JDialog wd = new WelcomeDialog(this, true);
                wd.setVisible(true);
                PreferencesDialog pd = new PreferencesDialog(this, true);
                // Opens the preferences dialog at preference index 2 before showing it.
                pd.gotoPreference(2);
                pd.setVisible(true);
            } else {
                this.shutdown();
            }    
        }
        this.initializeTabs();
    }
    

    /**
     * True only when the first field is non-empty and both fields contain identical characters.
     * For example "abc" and "abc" give true, two empty fields give false, and "abc" and "abd" give
     * false. The comparison is char by char, with no String built from either field.
     */
    public static boolean verifyPassword(JPasswordField field1, JPasswordField field2) {
        char[] passChars = field1.getPassword();
        char[] verifyChars = field2.getPassword();
        return (passChars.length > 0 && Arrays.equals(passChars, verifyChars));
    }


    /**
     * Makes the glass pane a vertical BoxLayout on every call. It attaches the dashboard only when
     * no tabs exist and it is not already attached, and detaches it once any tab exists. Using
     * getParent keeps repeated calls from adding the dashboard twice or hiding a glass pane it
     * never showed.
     */
    private void updateDashboard() {
        Container glassPane = (Container)this.getGlassPane();
        glassPane.setLayout(new javax.swing.BoxLayout(glassPane, javax.swing.BoxLayout.PAGE_AXIS));
        if (tabbedPane.getTabCount() == 0) {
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
        glassPane.validate();
        glassPane.repaint();
    }
  
    /**
     * Recreates a tab for every archive the home manager lists as open. The tabs are added to the
     * tabbed pane directly, so the manager is not asked to open them again. A config that fails to
     * build a panel is logged and skipped. Panels whose backup interval is above zero are
     * initialised later on a background thread.
     */
    private void initializeTabs() {
        List<ArchiveConfig> open = getHomeArchiveManager().listOpen();
        final List<ArchivePanel> backgrounInit = new ArrayList<ArchivePanel>();
        for (ArchiveConfig config: open) {
            try {
                ArchivePanel panel = new ArchivePanel(config);
                tabbedPane.addTab(config.getLabel(), panel);
                // Only panels with a backup interval above zero join the background list; other
                // restored panels are not initialised here.
                if (config.getBackupInterval() > 0) {
                    backgrounInit.add(panel);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }        
        }
        // Called after all tabs are added, so the dashboard shows only when none could be
        // restored.
        updateDashboard();
        if (backgrounInit.size() > 0) {
            // Waits 10000 ms before initialising the listed panels one after another, so startup
            // is not slowed. An exception from any panel ends the loop, and panels after it are
            // not initialised by this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000L);
                        for (ArchivePanel panel: backgrounInit) {
                            if (logger.isDebugEnabled()) logger.debug("Background init on "+panel.getArchiveConfig().getLabel());
                            panel.init();
                        }
                    }catch (Exception e) {
                        logger.error("Error doing background panel init", e);
                    }
                }    
            }).start();
        }
    }
    
    /**
     * Asks the home manager to open the config and returns null without adding a tab when it
     * refuses. When the new tab will be selected and the overlay is showing, the current tab's
     * view panel is restored first so the overlay does not outlive its tab. Returns the added
     * panel so callers can initialise it.
     */
    public ArchivePanel addTab(ArchiveConfig config, boolean select) throws Exception {
        if (getHomeArchiveManager().open(config)) {
            if (this.getActiveTab() != null && select) {
                Container glassPane = (Container)this.getGlassPane();
                if (glassPane.isVisible()) {
                    glassPane.removeAll();
                    glassPane.setVisible(false);
                    this.getActiveTab().resetViewPanel();
                }
            }
            ArchivePanel panel = new ArchivePanel(config);
            tabbedPane.addTab(config.getLabel(), panel);
            // Selecting the component fires the tab change listeners, which set the active
            // analysis panel and move focus.
            if (select) tabbedPane.setSelectedComponent(panel);
            updateDashboard();
            updateMenuItems();
            return panel;
        } else {
            return null;
        }
    }
    
    /**
     * Renames the selected tab, which is the one the selection-driven dialogs work on.
     */
    public void setActiveTabLabel(String label) {
        tabbedPane.setTitleAt(tabbedPane.getSelectedIndex(), label);
    }

    /**
     * Forwards the component to the selected panel, which decides how to display it.
     */
    public void setView(JComponent component) {
        this.getActiveTab().setView(component);
    }
    
    /**
     * Returns null when no tab is selected. Most menu handlers call it without a null check and
     * rely on the menu groups being disabled.
     */
    public ArchivePanel getActiveTab() {
        return (ArchivePanel)tabbedPane.getSelectedComponent();
    }

    /**
     * Closes the overlay first so the view panel goes back to its own panel before that panel is
     * closed and removed.
     */
    public void closeActiveTab() throws Exception {
        Container glassPane = (Container)this.getGlassPane();
        if (glassPane.isVisible()) {
            glassPane.removeAll();
            glassPane.setVisible(false);
            this.getActiveTab().resetViewPanel();
        }
        closeTab(this.getActiveTab());
    }

    public void refreshActiveTab() {
        ArchivePanel activeTab = getActiveTab();
        if (activeTab != null) activeTab.refresh();
    }

    /**
     * Closes in this order: marks the config closed in the home manager, closes the panel, removes
     * the tab, then updates the dashboard and menus. An exception at any step stops the rest, so
     * the tab may remain visible.
     */
    public void closeTab(ArchivePanel panel) throws Exception {
        ArchiveConfig config = panel.getArchiveConfig();
        getHomeArchiveManager().close(config);
        panel.close();
        tabbedPane.remove(panel);
        updateDashboard();
        this.updateMenuItems();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built on the Swing event thread. Its constructor runs the modal startup
        // dialogs before the frame itself becomes visible.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new CalviTiaFrame().setVisible(true);
            }
        });
    }

    /**
     * While ActivityService reports running activities, exit happens only when the user presses
     * OK; Cancel or closing the prompt returns false and the application keeps running. Otherwise
     * it shows a wait cursor and calls System.exit(0), which starts the shutdown hook that
     * publishes ShutdownEvent.
     */
    public boolean shutdown() {
        if (ActivityService.instance.getActiveCount() > 0
                && JOptionPane.showConfirmDialog(this, "There are activities running, are you sure you want to shut down? ", 
                        "Warning!!", 
                        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return false;
        }
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        System.exit(0);  
        return true;
    }
    
    /**
     * Receives ViewEvents from the shared event service once AnnotationProcessor.process has run
     * in the constructor. It builds a ModelView for the event's model and installs it on the
     * event's panel with a null second argument. Failures are logged.
     */
    @EventSubscriber(eventClass=ViewEvent.class)
    public void processView(ViewEvent event) {
        event.getView();
        try {
            ModelView mv = View.getModelView(event.getModel());
            event.getPanel().setModelView(mv, null);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * The four enablement groups are filled in the constructor and read by updateMenuItems; an
     * item outside every group is never disabled by it.
     */
    private List<JMenuItem> openArchiveMenuItems; 
    private List<JMenuItem> authenticatedArchiveMenuItems; 
    private List<JMenuItem> selectedArchiveMenuitems; 
    private List<JMenuItem> clipboardArchiveMenuitems; 
    
    /**
     * Submits a UITask to UIService. prep gathers the tab state into flags, and run enables or
     * disables the groups from those flags. Without a tab all four groups are disabled. With an
     * unauthenticated tab only the open-archive group is enabled. With an authenticated tab that
     * has three selected items and an empty clipboard, the selection items (cut, copy, delete,
     * export, rotate) are enabled and Paste stays disabled.
     */
    public void updateMenuItems() {
        UIService.submit(new UITask() {
            private ArchivePanel panel;
            private boolean hasPanel = false;
            private boolean isAuth = false;
            private boolean hasSelection = false;
            private boolean hasClipboard = false;
            
            @Override
            public void prep() {
                // Selection and clipboard are checked only for an authenticated panel, so an
                // unauthenticated tab keeps every dependent item disabled.
                panel = getActiveTab();
                if (panel != null) {
                    hasPanel = true;
                    if (panel.isAuthenticated()) {
                        isAuth = true;
                        if (panel.getSelected().size() > 0) {
                            hasSelection = true;
                        }
                        // The clipboard may come from another tab's archive; only its size counts
                        // for enabling Paste.
                        if (clipboard.size() > 0) {
                            hasClipboard = true;
                        }
                    }
                }
            }
            
            @Override
            public void run() {
                // Every branch sets each group explicitly, so the result depends only on the
                // current flags and not on the previous enablement.
                if (!hasPanel) {
                    deactivate(openArchiveMenuItems);
                    deactivate(authenticatedArchiveMenuItems);
                    deactivate(selectedArchiveMenuitems);
                    deactivate(clipboardArchiveMenuitems);
                } else {
                    activate(openArchiveMenuItems);
                    if (isAuth) {
                        activate(authenticatedArchiveMenuItems);
                        if (hasSelection) {
                            activate(selectedArchiveMenuitems);
                        } else {
                            deactivate(selectedArchiveMenuitems);
                        }
                        if (hasClipboard) {
                            activate(clipboardArchiveMenuitems);
                        } else {
                            deactivate(clipboardArchiveMenuitems);
                        }
                    } else {
                        deactivate(authenticatedArchiveMenuItems);
                        deactivate(selectedArchiveMenuitems);
                        deactivate(clipboardArchiveMenuitems);
                    }
                }
           }
        });
    }
    
    /**
     * Disables every item in the given group.
     */
    private void deactivate(List<JMenuItem> items) {
        for (JMenuItem item: items) {
            item.setEnabled(false);
        }
    }
    
    /**
     * Enables every item in the given group.
     */
    private void activate(List<JMenuItem> items) {
        for (JMenuItem item: items) {
            item.setEnabled(true);
        }
    }
    

    /**
     * Returns null until openHomeArchiveManager has created the manager, or if creating it failed.
     */
    public HomeArchiveManager getHomeArchiveManager() {
        return homeArchiveManager;
    }
    

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem aboutMenuItem;
    private javax.swing.JMenuItem activtyMointorMenuItem;
    private javax.swing.JMenuItem archiveSettingsMenuItem;
    private javax.swing.JMenu FileMenu;
    private javax.swing.JMenuItem closeArchiveMenuItem;
    private javax.swing.JMenuItem copyMenuItem;
    private javax.swing.JMenuItem cutMenuItem;
    private javax.swing.JMenuItem deleteArchiveMenuItem;
    private javax.swing.JMenuItem deleteItemsMenuItem;
    private javax.swing.JMenuItem detailViewMenuItem;
    private javax.swing.JMenuItem exportMenuItem;
    private javax.swing.JMenuItem firstMenuItem;
    /**
     * A checkbox item, so its selected state tells fullScreenMenuItemActionPerformed which way to
     * switch.
     */
    private javax.swing.JCheckBoxMenuItem fullScreenMenuItem;
    private javax.swing.JMenuItem fullscreenMenuItemOld;
    private javax.swing.JMenuItem hideControlsMenuItem;
    private javax.swing.JMenuItem importFileMenuItem;
    private javax.swing.JMenuItem importURLMenuItem;
    private javax.swing.JMenu editMenu;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenuItem quitMenuItem;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator11;
    private javax.swing.JSeparator jSeparator13;
    private javax.swing.JSeparator jSeparator14;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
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
    private javax.swing.JMenuItem preferencesMenuItem;
    private javax.swing.JMenuItem previousMenuItem;
    private javax.swing.JMenuItem restoreBackupMenuItem;
    private javax.swing.JMenuItem rotateLeftMenuItem;
    private javax.swing.JMenuItem rotateRightMenuItem;
    private javax.swing.JMenuItem selectAllMenuItem;
    private javax.swing.JMenuItem selectNoneMenuItem;
    private javax.swing.JMenuItem syncMenuItem;
    /**
     * Each tab component is an ArchivePanel, which getActiveTab relies on when it casts the
     * selected component.
     */
    private javax.swing.JTabbedPane tabbedPane;
    // End of variables declaration//GEN-END:variables


}
