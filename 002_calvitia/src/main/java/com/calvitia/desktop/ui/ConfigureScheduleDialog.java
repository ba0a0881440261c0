/*
 * Shows and edits the automatic backup interval of the owner frame's active archive tab. The
 * constructor reads that tab's ArchiveConfig and fills a status line from the last backup time and
 * error. It also splits the stored millisecond interval into a count and a day, hour or minute
 * unit. OK, Cancel, the root pane's "Cancel" action and closing the window all lead to doClose,
 * which records the status. Only for OK does doClose turn the controls back into milliseconds (or
 * -1 when unchecked), close the active tab and store the config. The owner must be a CalviTiaFrame
 * with an active tab.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.config.ArchiveConfig;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigureScheduleDialog extends JDialog
{
    private static Logger log = LoggerFactory.getLogger(ConfigureScheduleDialog.class);
    /**
     * Millisecond units used both to split the stored interval and to rebuild it: MINUTE is
     * 60,000, HOUR is 3,600,000 and DAY is 86,400,000.
     */
    private static long MINUTE = 1000 * 60;
    private static long HOUR = MINUTE * 60;
    private static long DAY = HOUR * 24;
    /**
     * The active tab's configuration, captured once in the constructor and written back by doClose
     * when OK is chosen.
     */
    private ArchiveConfig config;

    private static int CANCEL = -1;
    private static int OK = 1;
    /**
     * Starts at 0, which matches neither OK nor CANCEL, so ok() is false until a button or a
     * window close sets it.
     */
    private int returnStatus;

    public ConfigureScheduleDialog(Frame parent, boolean modal)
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
                cancelButtonActionPerformed(evt);
            }
        });
        // Makes OK the root pane's default button, so Enter in the dialog can trigger it.
        getRootPane().setDefaultButton(okButton);

        // Casts the owner to CalviTiaFrame; any other owner type throws ClassCastException here.
        config = ((CalviTiaFrame) getOwner()).getActiveTab().getArchiveConfig();

        long lastBackup = config.getLastBackupTime();
        // A non-positive time means no backup yet. Otherwise the prefix depends on whether an
        // error is recorded, followed by the time in the MMM dd, yyyy hh:mm a pattern (12-hour
        // clock with AM/PM).
        if (lastBackup > 0)
        {

            String intro = config.getLastBackupError() == null
                    ? "Last backup completed " : "Last backup failed ";
            backupStatusLabel.setText(intro + new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(lastBackup)));
        }
        else
        {
            backupStatusLabel.setText("Never backed up");
        }
        // The error icon stays visible only when an error exists, and its tooltip then swaps the
        // bundle hint for the stored error text.
        if (config.getLastBackupError() == null)
        {
            scheduleErrorIcon.setVisible(false);
        }
        else
        {
            scheduleErrorIcon.setToolTipText(config.getLastBackupError());
        }

        long interval = config.getBackupInterval();
        // A non-positive interval leaves the checkbox unchecked and the spinner and unit at their
        // defaults.
        if (interval > 0)
        {
            // Integer division truncates to whole minutes; for example, 90,000 ms becomes 1
            // minute.
            long val = interval / MINUTE;

            // start at minutes
            int index = 2;
            // Picks the largest unit that divides evenly, but only above 120 minutes. 120 stays
            // 120 minutes and 180 becomes 3 hours. 1,440 becomes 24 hours and then 1 day, and
            // 2,880 becomes 2 days. 150 stays in minutes because it is not a whole number of
            // hours.
            if (val > 120 && (val % 60 == 0))
            {
                // more than 120 minutes and evenly expressed in hours, use hours
                index = 1;
                val = val / 60;
                if (val % 24 == 0)
                {
                    // can be evenly expressed in days, use days
                    index = 0;
                    val = val / 24;
                }
            }
            // Indices follow the combo model order day(s), hour(s), minute(s) and must match the
            // switch in doClose.
            intervalUnitComboBox.setSelectedIndex(index);
            // The spinner holds Integer values, and doClose casts its value back to Integer.
            intervalSpinner.setValue((int) val);
            scheduleCheckBox.setSelected(true);
        }

        // Packs again after the status text is set, so the dialog fits the final label widths.
        pack();
        setLocationRelativeTo(parent);
    }

    private void initComponents()
    {
        headerLabel = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        scheduledBackupHelp = new JLabel();
        scheduleCheckBox = new JCheckBox();
        intervalSpinner = new JSpinner();
        intervalUnitComboBox = new JComboBox<String>();
        backupStatusLabel = new JLabel();
        scheduleErrorIcon = new JLabel();

        // A window-manager close also goes through MyWindowListener, which routes to
        // doClose(CANCEL).
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        // No title bar or frame decoration; the dialog is closed through its buttons or the Cancel
        // action.
        setUndecorated(true);
        addWindowListener(new MyWindowListener());

        headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() + 3f));
        headerLabel.setText("Sync schedule"); // NOI18N

        ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication"); // NOI18N
        okButton.setText(bundle.getString("OK_BUTTON")); // NOI18N
        okButton.setSelected(true);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText(bundle.getString("CANCEL_BUTTON")); // NOI18N
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });

        scheduledBackupHelp.setIcon(new ImageIcon(getClass().getResource("/iconHelp.png"))); // NOI18N
        scheduledBackupHelp.setToolTipText(bundle.getString("CONFIGURE_BACKUP_SCHEDULE_HELP")); // NOI18N

        scheduleCheckBox.setText(bundle.getString("CONFIGURE_BACKUP_SCHEDULE_INTERVAL_OPTION")); // NOI18N

        // The order of entries sets the index-to-unit mapping used by the constructor and doClose.
        // A DefaultComboBoxModel built from an array starts with its first entry (days) selected.
        intervalUnitComboBox.setModel(new DefaultComboBoxModel<String>(new String[]
        {
            "day(s)", "hour(s)", "minute(s)"
        }));

        // Placeholder; the constructor replaces it in both branches of the last-backup check.
        backupStatusLabel.setText("Time to next backup, or error message");

        scheduleErrorIcon.setIcon(new ImageIcon(getClass().getResource("/iconError.png"))); // NOI18N
        scheduleErrorIcon.setToolTipText(bundle.getString("CONFIGURE_BACKUP_REMOTE_ERROR_HINT")); // NOI18N

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(headerLabel).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 181, Short.MAX_VALUE).add(scheduledBackupHelp)).add(layout.createSequentialGroup().add(12, 12, 12).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(scheduleCheckBox).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(intervalSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(intervalUnitComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup().add(cancelButton).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(okButton)).add(layout.createSequentialGroup().add(scheduleErrorIcon).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(backupStatusLabel))))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(headerLabel).add(scheduledBackupHelp)).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(scheduleCheckBox).add(intervalSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(intervalUnitComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(scheduleErrorIcon).add(backupStatusLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 16, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 19, Short.MAX_VALUE).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(okButton).add(cancelButton)).addContainerGap()));
        pack();
    }

    private void cancelButtonActionPerformed(ActionEvent evt)
    {
        doClose(CANCEL);
    }

    private void okButtonActionPerformed(ActionEvent evt)
    {
        doClose(OK);
    }

    private void doClose(int status)
    {
        // The status is stored before closing, so ok() reflects the choice for callers once the
        // modal dialog returns.
        returnStatus = status;
        setVisible(false);
        dispose();
        // Only OK writes anything; Cancel and window close leave the config untouched.
        if (ok())
        {
            // Stays -1 when scheduling is unchecked, and that value is stored as the interval.
            long interval = -1;
            if (scheduleCheckBox.isSelected())
            {
                interval = ((Integer) intervalSpinner.getValue());
                // Turns the count back into milliseconds using the unit; for example, 2 with
                // hour(s) gives 2 × 3,600,000 = 7,200,000. The multiplication is done in long, so
                // large day counts do not overflow int.
                switch (intervalUnitComboBox.getSelectedIndex())
                {
                    case 0:
                        interval = interval * DAY;
                        break;
                    case 1:
                        interval = interval * HOUR;
                        break;
                    case 2:
                        interval = interval * MINUTE;
                        break;
                }
            }
            config.setBackupInterval(interval);
            // The active tab is closed before the config is stored, and the current encryption
            // setting is passed back unchanged before store(). Any failure is only logged, since
            // the dialog is already disposed.
            try
            {
                ((CalviTiaFrame) getOwner()).getActiveTab().close();
                config.setEncryption(config.getEncryption());
                config.store();
            }
            catch (Exception e)
            {
                log.error("Error updating archive configuration", e);
            }
        }
    }

    private void formWindowClosing(WindowEvent evt)
    {
        doClose(CANCEL);
    }

    /**
     * Launches an ImportURLDialog on the event dispatch thread with a throwaway JFrame as owner,
     * and ends the JVM when that window closes.
     */
    public static void main(String args[])
    {
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                ImportURLDialog dialog = new ImportURLDialog(new javax.swing.JFrame(), true);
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
     * True only after OK; still false if the dialog has not been closed.
     */
    public boolean ok()
    {
        return returnStatus == OK;
    }

    private JLabel backupStatusLabel;
    private JButton cancelButton;
    private JLabel headerLabel;
    private JSpinner intervalSpinner;
    /**
     * Declared with the raw JComboBox type; initComponents assigns a JComboBox<String>.
     */
    private JComboBox intervalUnitComboBox;
    private JButton okButton;
    private JCheckBox scheduleCheckBox;
    private JLabel scheduleErrorIcon;
    private JLabel scheduledBackupHelp;

    /**
     * Treats a window-closing event the same as Cancel.
     */
    private class MyWindowListener extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent evt)
        {
            formWindowClosing(evt);
        }
    }
}
