/*
 * Shows an archived item's title, date and a metadata toggle in a single row, and lets the user
 * edit the title and date in place. A double click swaps the title label for a text field, or the
 * date label for a spinner, each with Cancel and Save. Escape or Cancel restores the last shown
 * value. Saving submits a UITask to UIService: its prep step writes TITLE or DATE to the
 * ArchivedData, stores it and commits the archive, and its run step calls setTitle or setDate,
 * which update the display and close the editor. The toggle publishes a ToggleMetadataEvent on the
 * EventBus.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.event.ToggleMetadataEvent;
import com.calvitia.desktop.view.DetailView;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import org.bushe.swing.event.EventBus;
import org.jdesktop.layout.GroupLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editing needs a non-null item from setArchivedData; without one, double clicks do nothing.
 */
public class DetailTitlePanel extends javax.swing.JPanel {

    private static Logger log = LoggerFactory.getLogger(DetailTitlePanel.class);
    /**
     * Medium date with short time in the default locale. It is used for the date label only; the
     * spinner uses its own editor format.
     */
    protected DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    /**
     * Target of title and date saves.
     */
    private ArchivedData archivedData;
    private DetailView detailView;
    /**
     * Holds the last value given to setDate. cancelEditDate restores from it, and saveDate's prep
     * compares the spinner with it to detect a change.
     */
    private Date date;

    public DetailTitlePanel(DetailView detailView) {
        // Delegates first so that all components exist before the view is stored.
        this();
        this.detailView = detailView;
    }

    /** Creates new form DetailTitlePanel */
    public DetailTitlePanel() {
        initComponents();
        CopyPasteContextMenu.decorate(titleField);

        // Double clicks on the title or date label start the matching editor; single clicks do
        // nothing.
        titleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() == 2) {
                    editTitle();
                }
            }
        });

        dateLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() == 2) {
                    editDate();
                }
            }
        });

        // Escape cancels title edits while the field has focus. Enter is handled by the field's
        // action listener, which saves.
        titleField.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "cancelTitle");
        titleField.getActionMap().put("cancelTitle", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancelEditTitle();
            }
        });

        // Same Escape binding for the spinner, registered on the spinner component itself.
        dateSpinner.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "cancelDate");
        dateSpinner.getActionMap().put("cancelDate", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancelEditDate();
            }
        });
        
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // editTitlePanel and editDatePanel are built here but are not placed in the main layout.
        // editTitle and editDate swap them in for the labels.
        editTitlePanel = new javax.swing.JPanel();
        titleField = new javax.swing.JTextField();
        cancelEditTitleButton = new javax.swing.JButton();
        saveEditTitleButton = new javax.swing.JButton();
        editDatePanel = new javax.swing.JPanel();
        dateSpinner = new javax.swing.JSpinner();
        cancelEditDateButton = new javax.swing.JButton();
        saveEditDateButton = new javax.swing.JButton();
        titleLabel = new javax.swing.JLabel();
        dateLabel = new javax.swing.JLabel();
        infoToggleButton = new javax.swing.JToggleButton();

        titleField.setText("jTextField1");
        titleField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                titleFieldActionPerformed(evt);
            }
        });

        cancelEditTitleButton.setText("Cancel");
        cancelEditTitleButton.setMaximumSize(new java.awt.Dimension(100, 24));
        cancelEditTitleButton.setMinimumSize(new java.awt.Dimension(50, 24));
        cancelEditTitleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelEditTitleButtonActionPerformed(evt);
            }
        });

        saveEditTitleButton.setText("Save");
        saveEditTitleButton.setMaximumSize(new java.awt.Dimension(100, 24));
        saveEditTitleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveEditTitleButtonActionPerformed(evt);
            }
        });

        // The field stretches, with Cancel and then Save at their preferred sizes to its right.
        org.jdesktop.layout.GroupLayout editTitlePanelLayout = new org.jdesktop.layout.GroupLayout(editTitlePanel);
        editTitlePanel.setLayout(editTitlePanelLayout);
        editTitlePanelLayout.setHorizontalGroup(
            editTitlePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, editTitlePanelLayout.createSequentialGroup()
                .add(titleField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cancelEditTitleButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(saveEditTitleButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        editTitlePanelLayout.setVerticalGroup(
            editTitlePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(editTitlePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(titleField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(saveEditTitleButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(cancelEditTitleButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        editDatePanel.setPreferredSize(new java.awt.Dimension(100, 20));

        // Starts at the current time with no lower or upper bound, and Calendar.HOUR is the
        // model's default step field. setDate replaces the value whenever it receives a non-null
        // date.
        dateSpinner.setModel(new javax.swing.SpinnerDateModel(new java.util.Date(), null, null, java.util.Calendar.HOUR));
        dateSpinner.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                dateSpinnerFocusLost(evt);
            }
        });

        cancelEditDateButton.setText("Cancel");
        cancelEditDateButton.setMaximumSize(new java.awt.Dimension(100, 24));
        cancelEditDateButton.setMinimumSize(new java.awt.Dimension(40, 24));
        cancelEditDateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelEditDateButtonActionPerformed(evt);
            }
        });

        saveEditDateButton.setText("Save");
        saveEditDateButton.setMaximumSize(new java.awt.Dimension(100, 24));
        saveEditDateButton.setMinimumSize(new java.awt.Dimension(35, 24));
        saveEditDateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveEditDateButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout editDatePanelLayout = new org.jdesktop.layout.GroupLayout(editDatePanel);
        editDatePanel.setLayout(editDatePanelLayout);
        editDatePanelLayout.setHorizontalGroup(
            editDatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, editDatePanelLayout.createSequentialGroup()
                .add(dateSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cancelEditDateButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(saveEditDateButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        editDatePanelLayout.setVerticalGroup(
            editDatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(editDatePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(dateSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(saveEditDateButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(cancelEditDateButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 4, 3, 0));

        // Two points larger than the default label font.
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize()+2f));
        titleLabel.setText("Title");
        titleLabel.setMaximumSize(new java.awt.Dimension(1900, 19));
        titleLabel.setMinimumSize(new java.awt.Dimension(200, 19));

        dateLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        dateLabel.setText("Mar 16, 2009 12:34 pm");

        // The icon is loaded from the root of the classpath.
        infoToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/info-button.png"))); // NOI18N
        infoToggleButton.setMinimumSize(new java.awt.Dimension(24, 24));
        infoToggleButton.setPreferredSize(new java.awt.Dimension(25, 25));
        infoToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                infoToggleButtonActionPerformed(evt);
            }
        });

        // The title stretches to take spare width, while the date and toggle keep their natural
        // sizes at the right. All three are centred vertically.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(titleLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 248, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(dateLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(infoToggleButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.CENTER)
                .add(dateLabel)
                .add(infoToggleButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(titleLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A JTextField fires its action on Enter, so pressing Enter saves the title just like the Save
     * button.
     */
    private void titleFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_titleFieldActionPerformed
        saveTitle();
    }//GEN-LAST:event_titleFieldActionPerformed

    private void infoToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_infoToggleButtonActionPerformed
        // The event carries the state the button has just switched to.
        EventBus.publish(new ToggleMetadataEvent(infoToggleButton.isSelected()));
    }//GEN-LAST:event_infoToggleButtonActionPerformed

    private void dateSpinnerFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_dateSpinnerFocusLost
    }//GEN-LAST:event_dateSpinnerFocusLost

    private void saveEditTitleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveEditTitleButtonActionPerformed
        saveTitle();
    }//GEN-LAST:event_saveEditTitleButtonActionPerformed

    private void cancelEditTitleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelEditTitleButtonActionPerformed
        cancelEditTitle();
    }//GEN-LAST:event_cancelEditTitleButtonActionPerformed

    private void cancelEditDateButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelEditDateButtonActionPerformed
        cancelEditDate();
    }//GEN-LAST:event_cancelEditDateButtonActionPerformed

    private void saveEditDateButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveEditDateButtonActionPerformed
        saveDate();
    }//GEN-LAST:event_saveEditDateButtonActionPerformed

    /**
     * No-op without an item. Selecting all the text lets typing replace the title.
     */
    public void editTitle() {
        if (archivedData != null) {
            ((GroupLayout) getLayout()).replace(titleLabel, editTitlePanel);
            titleField.requestFocusInWindow();
            titleField.selectAll();
        }
    }

    /**
     * No-op without an item. Unlike the title, nothing is selected; focus simply goes to the
     * spinner.
     */
    public void editDate() {
        if (archivedData != null) {
            ((GroupLayout) getLayout()).replace(dateLabel, editDatePanel);
            dateSpinner.requestFocusInWindow();
        }
    }

    public void cancelEditTitle() {
        // The edit panel has a parent only while editing, so this check makes cancel a no-op
        // otherwise. It also ends the recursion with setTitle, which calls back here after the
        // panel is already detached.
        if (editTitlePanel.getParent() != null) {
            ((GroupLayout) getLayout()).replace(editTitlePanel, titleLabel);
            getParent().requestFocusInWindow();
            // The label still holds the last saved title, so passing it to setTitle puts that text
            // back into the field and drops the typed change.
            setTitle(titleLabel.getText()); // reset to original value
        }
    }

    public void cancelEditDate() {
        if (editDatePanel.getParent() != null) {
            ((GroupLayout) getLayout()).replace(editDatePanel, dateLabel);
            getParent().requestFocusInWindow();
            // Restores the spinner and label from the stored date. When that date is null, setDate
            // leaves the spinner at its current value.
            setDate(date);
        }
    }

    /**
     * Without an item the editor just closes. Otherwise run does not swap the layout itself;
     * setTitle ends with cancelEditTitle, which restores the label.
     */
    public void saveTitle() {
        if (archivedData == null) {
            ((GroupLayout) getLayout()).replace(editTitlePanel, titleLabel);
            getParent().requestFocusInWindow();
        } else {
            UIService.submit(new UITask() {
                public void run() {
                    setTitle(titleField.getText());
                    getParent().requestFocusInWindow();
                }
                public void prep() {
                    try {
                        // Compared with the label, which still shows the previous title while the
                        // editor is open. An unchanged title skips storing and committing.
                        if (!titleField.getText().equals(titleLabel.getText())) {
                            // The item is updated, then stored, then the archive is committed, in
                            // that order.
                            archivedData.setValue(ArchiveSchema.TITLE, titleField.getText());
                            archivedData.store();
                            archivedData.getArchive().commit();
                        }
                    } catch (Exception e) {
                        // Failures are logged and swallowed, so prep never throws.
                        log.error("Could not update title", e);
                    }
                }
            });
        }
    }

    /**
     * Same shape as saveTitle, with the closing done by setDate calling cancelEditDate. Without an
     * item, only the layout swap happens.
     */
    public void saveDate() {
        if (archivedData == null) {
            ((GroupLayout) getLayout()).replace(editDatePanel, dateLabel);
        } else {
            UIService.submit(new UITask() {
                public void run() {
                    // The spinner's model is a SpinnerDateModel, so its value is a Date.
                    setDate((Date) dateSpinner.getValue());
                    getParent().requestFocusInWindow();
                }
                public void prep() {
                    try {
                        // Date.equals compares exact milliseconds. When no date has been set, the
                        // stored value is null, equals returns false, and the spinner's date is
                        // always written.
                        if (!dateSpinner.getValue().equals(date)) {
                            archivedData.setValue(ArchiveSchema.DATE, (Date) dateSpinner.getValue());
                            archivedData.store();
                            archivedData.getArchive().commit();
                        }
                    } catch (Exception e) {
                        log.error("Could not update date", e);
                    }
                }
            });
        }
    }

    /**
     * setSelected does not fire an ActionEvent, so syncing the button from elsewhere publishes no
     * new ToggleMetadataEvent.
     */
    public void setMetadataShowing(boolean showing) {
        infoToggleButton.setSelected(showing);
    }

    /**
     * Updates the label, tooltip and field together, then leaves any open title edit. saveTitle's
     * run relies on that call to close the editor.
     */
    public void setTitle(String title) {
        titleLabel.setText(title);
        titleLabel.setToolTipText(title);
        titleField.setText(title);
        cancelEditTitle();
    }

    public void setDate(Date date) {
        // A null date blanks the label but leaves the spinner as it was, and still clears the
        // stored date.
        if (date == null)
            dateLabel.setText("");
        else {
            dateLabel.setText(dateFormat.format(date));
            dateSpinner.setValue(date);
        }
        // Stored before cancelEditDate runs. If an edit was open, its nested setDate call receives
        // this same value, finds the panel already detached and returns.
        this.date = date;
        cancelEditDate();
    }

    /**
     * Only records the item; the title and date shown still come from setTitle and setDate.
     */
    public void setArchivedData(ArchivedData archivedData) {
        this.archivedData = archivedData;
    }

    public ArchivedData getArchivedData() {
        return archivedData;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelEditDateButton;
    private javax.swing.JButton cancelEditTitleButton;
    private javax.swing.JLabel dateLabel;
    private javax.swing.JSpinner dateSpinner;
    private javax.swing.JPanel editDatePanel;
    private javax.swing.JPanel editTitlePanel;
    private javax.swing.JToggleButton infoToggleButton;
    private javax.swing.JButton saveEditDateButton;
    private javax.swing.JButton saveEditTitleButton;
    private javax.swing.JTextField titleField;
    private javax.swing.JLabel titleLabel;
    // End of variables declaration//GEN-END:variables
}
