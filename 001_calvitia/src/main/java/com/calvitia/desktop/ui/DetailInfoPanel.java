/*
 * Shows an archived item's description, summary, type, size and context in a bevelled panel, and
 * lets the user edit the description in place. A double click on the description label swaps it
 * for a text area with Save and Cancel buttons. Escape or Cancel swaps back and restores the last
 * known text. Saving hands a UITask to UIService: its prep step converts the typed text, writes it
 * to the ArchivedData and commits the archive, and its run step swaps the label back in and shows
 * the new value. The description field is shared by setDescription, the cancel path and both task
 * steps.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import org.jdesktop.layout.GroupLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editing only works once setArchivedData has supplied a non-null item. The other setters only
 * change what is displayed.
 */
public class DetailInfoPanel extends javax.swing.JPanel {

    final static Logger log = LoggerFactory.getLogger(DetailInfoPanel.class);

    /**
     * Target of description saves. While it is null, editDescription does nothing and
     * saveDescription only closes the editor.
     */
    private ArchivedData archivedData;

    /**
     * Shown in italics on the label whenever the description is null or blank. It never reaches
     * the editor, which is cleared instead.
     */
    private String defaultDescription = "<html><i>Add Description</i></html>";
    /**
     * Holds the last description passed to setDescription, or the converted text a save produced
     * (null after a blank save). cancelEditDescription restores the display from it.
     */
    private String description;

    /** Creates new form DetailInfoPanel */
    public DetailInfoPanel() {     
        // The components must exist before the listeners and key bindings below are attached to
        // them.
        initComponents();
        CopyPasteContextMenu.decorate(descriptionEditorPane);
        descriptionLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Only a double click starts editing; single clicks are ignored.
                if (evt.getClickCount() == 2) {
                    editDescription();
                }
            }
        });
        // Escape is bound in the editor's focused input map, so it cancels only while the text
        // area has focus. Enter still inserts a line break.
        descriptionEditorPane.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        descriptionEditorPane.getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancelEditDescription();
            }
        });
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // editDescriptionPanel is laid out here but is not added to this panel's layout.
        // editDescription swaps it in where descriptionLabel sits.
        editDescriptionPanel = new javax.swing.JPanel();
        saveDescriptionButton = new javax.swing.JButton();
        cancelDescriptionButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        descriptionEditorPane = new javax.swing.JTextArea();
        typeLabel = new javax.swing.JLabel();
        contextLabel = new javax.swing.JLabel();
        sizeLabel = new javax.swing.JLabel();
        descriptionLabel = new javax.swing.JLabel();
        summaryLabel = new javax.swing.JLabel();

        saveDescriptionButton.setText("Save");
        saveDescriptionButton.setMaximumSize(new java.awt.Dimension(100, 24));
        saveDescriptionButton.setMinimumSize(new java.awt.Dimension(35, 24));
        saveDescriptionButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveDescriptionButtonActionPerformed(evt);
            }
        });

        cancelDescriptionButton.setText("Cancel");
        cancelDescriptionButton.setMaximumSize(new java.awt.Dimension(100, 24));
        cancelDescriptionButton.setMinimumSize(new java.awt.Dimension(40, 24));
        cancelDescriptionButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelDescriptionButtonActionPerformed(evt);
            }
        });

        descriptionEditorPane.setColumns(20);
        descriptionEditorPane.setLineWrap(true);
        descriptionEditorPane.setWrapStyleWord(true);
        jScrollPane1.setViewportView(descriptionEditorPane);

        // The text area sits on top and fills the width, with Cancel and Save right-aligned in a
        // row beneath it.
        org.jdesktop.layout.GroupLayout editDescriptionPanelLayout = new org.jdesktop.layout.GroupLayout(editDescriptionPanel);
        editDescriptionPanel.setLayout(editDescriptionPanelLayout);
        editDescriptionPanelLayout.setHorizontalGroup(
            editDescriptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, editDescriptionPanelLayout.createSequentialGroup()
                .addContainerGap(67, Short.MAX_VALUE)
                .add(cancelDescriptionButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(saveDescriptionButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
        );
        editDescriptionPanelLayout.setVerticalGroup(
            editDescriptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, editDescriptionPanelLayout.createSequentialGroup()
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 93, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(editDescriptionPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(saveDescriptionButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(cancelDescriptionButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
        );

        setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        typeLabel.setText("Type . . .");

        contextLabel.setText("areallyreallysuppoerlongcontexthatgoesonwellpastthepointofanyreasonwhatsoever");
        // Long contexts may be cut off at the label's width, so setContext also copies the full
        // text into the tooltip.
        contextLabel.setMinimumSize(new java.awt.Dimension(260, 15));
        contextLabel.setPreferredSize(new java.awt.Dimension(260, 15));

        sizeLabel.setText("88.8 MB");

        descriptionLabel.setText("a really super long description that neveer seems to end");
        // The description is top-aligned and the summary below is bottom-aligned, so the two texts
        // sit at the outer edges of the space they share, each at least 100 pixels high.
        descriptionLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        descriptionLabel.setMaximumSize(new java.awt.Dimension(385, 400));
        descriptionLabel.setMinimumSize(new java.awt.Dimension(260, 100));
        descriptionLabel.setPreferredSize(new java.awt.Dimension(260, 15));

        summaryLabel.setText("a really super duper long summary that never seems to end");
        summaryLabel.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        summaryLabel.setMaximumSize(new java.awt.Dimension(385, 400));
        summaryLabel.setMinimumSize(new java.awt.Dimension(260, 100));
        summaryLabel.setPreferredSize(new java.awt.Dimension(260, 15));

        // From top to bottom: description, summary, a row with type at left and size at right,
        // then context at its preferred height. The description and summary absorb any extra
        // height.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(contextLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE)
                    .add(summaryLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE)
                    .add(descriptionLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(typeLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 163, Short.MAX_VALUE)
                        .add(sizeLabel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(descriptionLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(summaryLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(typeLabel)
                    .add(sizeLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(contextLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Does nothing until an item is set. Selecting all the text means the first keystroke replaces
     * the whole description.
     */
    public void editDescription() {
        if (archivedData != null) {
            ((GroupLayout) getLayout()).replace(descriptionLabel, editDescriptionPanel);
            descriptionEditorPane.requestFocusInWindow();
            descriptionEditorPane.selectAll();
        }
    }

    public void cancelEditDescription() {
        // The edit panel has a parent only while editing, so this is the edit-mode test and makes
        // the method a no-op otherwise.
        if (editDescriptionPanel.getParent() != null) {
            ((GroupLayout) getLayout()).replace(editDescriptionPanel, descriptionLabel);
            getParent().requestFocusInWindow();
            // The panel is detached before setDescription runs, and setDescription calls back into
            // this method, so the nested call sees no parent and stops instead of recursing.
            // Restoring from the field discards whatever was typed.
            setDescription(description);
        }
    }

    /**
     * Without an item the editor is simply closed and nothing is written. Otherwise the work is
     * split into a UITask: prep converts and persists the text, and run, which reads the
     * description field that prep assigns, updates the display.
     */
    public void saveDescription() {
        if (archivedData == null) {
            ((GroupLayout) getLayout()).replace(editDescriptionPanel, descriptionLabel);
            getParent().requestFocusInWindow();
        } else {
            UIService.submit(new UITask() {
                public void run() {
                    ((GroupLayout) getLayout()).replace(editDescriptionPanel, descriptionLabel);
                    // Wrapping the text in html makes the label render the stored <br/> tags as
                    // line breaks. A null description is passed through so setDescription shows
                    // the placeholder. setDescription's own cancel call is a no-op here because
                    // the replace above already closed the editor.
                    setDescription(description == null ? description : "<html>" + description + "</html>");
                    getParent().requestFocusInWindow();
                }
                public void prep() {
                    try {
                        // Change test: the editor text is compared with the label text minus its
                        // html tags. Example: a label of <html>Notes</html> and an editor holding
                        // Notes match, so nothing is written and description keeps its previous
                        // value.
                        if (!descriptionEditorPane.getText().equals(descriptionLabel.getText().replaceAll("<(/)?html>", ""))) {
                            // Each line break plus the whitespace around it becomes one <br/>, and
                            // blank lines collapse too: a, newline, newline, space, b turns into
                            // a<br/>b.
                            description = descriptionEditorPane.getText().replaceAll("\\s*[\r\n]\\s*", "<br/>");

                            if (log.isDebugEnabled())
                                log.debug("Saving description " + description);

                            // A description that is empty or only spaces removes the DESCRIPTION
                            // entry instead of storing it. Setting it to null makes run show the
                            // placeholder.
                            if (description.trim().length() == 0) {
                                archivedData.remove(ArchiveSchema.DESCRIPTION);
                                description = null;
                            } else {
                                archivedData.setValue(ArchiveSchema.DESCRIPTION, description);
                            }
                            // The item is stored first and then the archive is committed; both
                            // happen only when the text changed.
                            archivedData.store();
                            archivedData.getArchive().commit();
                        }
                    } catch (Exception e) {
                        log.error("Could not update description", e);
                    }
                }
            });
        }
    }

    private void saveDescriptionButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveDescriptionButtonActionPerformed
        saveDescription();
    }//GEN-LAST:event_saveDescriptionButtonActionPerformed

    private void cancelDescriptionButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelDescriptionButtonActionPerformed
        cancelEditDescription();
    }//GEN-LAST:event_cancelDescriptionButtonActionPerformed

    /**
     * Only records the item; it does not refresh any label, so callers set the description,
     * summary and the rest separately.
     */
    public void setArchivedData(ArchivedData archivedData) {
        this.archivedData = archivedData;
    }

    public ArchivedData getArchivedData() {
        return archivedData;
    }

    /**
     * Null or blank shows the italic placeholder and empties the editor. Otherwise the label gets
     * the text as given and the editor a plain version: <html>a<br/>b</html> becomes a, newline,
     * b. Storing the value and then calling cancelEditDescription also leaves any open edit
     * without saving it.
     */
    public void setDescription(String description) {
        if (description == null || description.trim().length() == 0) {
            descriptionLabel.setText(defaultDescription);
            descriptionEditorPane.setText("");
        } else {
            descriptionLabel.setText(description);
            descriptionEditorPane.setText(description.replaceAll("<(/)?html>", "").replaceAll("<br/>","\n"));
        }
        this.description = description;
        cancelEditDescription();
    }

    public void setSummary(String summary) {
        summaryLabel.setText(summary);
    }

    public void setContext(String context) {
        contextLabel.setText(context);
        // The tooltip carries the full context, since the label may not show all of it.
        contextLabel.setToolTipText(context);
    }

    /**
     * Overloads Component.setSize with a String parameter. It only changes the size label's text
     * and never resizes the panel.
     */
    public void setSize(String size) {
        sizeLabel.setText(size);
    }

    public void setType(String type) {
        typeLabel.setText(type);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelDescriptionButton;
    private javax.swing.JLabel contextLabel;
    private javax.swing.JTextArea descriptionEditorPane;
    private javax.swing.JLabel descriptionLabel;
    private javax.swing.JPanel editDescriptionPanel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton saveDescriptionButton;
    private javax.swing.JLabel sizeLabel;
    private javax.swing.JLabel summaryLabel;
    private javax.swing.JLabel typeLabel;
    // End of variables declaration//GEN-END:variables

}
