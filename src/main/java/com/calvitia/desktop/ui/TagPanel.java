/*
 * Shows one tag as a left-aligned row: the tag text, stretchable glue, then a small "x" button
 * that asks the owning ArchivePanel to remove that tag. The panel keeps only the ArchivePanel and
 * tag it was built with, and leaves the removal itself to ArchivePanel.removeTag.
 */
package com.calvitia.desktop.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One tag of the selected items, with a button that removes it.
 */
public class TagPanel extends JPanel {

    private ArchivePanel panel;
    private String tag;

    public TagPanel(ArchivePanel panel, String tag) {
        this.panel = panel;
        this.tag = tag;
        initComponents();
    }

    private void initComponents() {
        tagLabel = new JLabel(tag);
        removeButton = new JButton("x");

        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
        setAlignmentX(LEFT_ALIGNMENT);

        removeButton.setToolTipText("Remove tag");
        removeButton.setMargin(new java.awt.Insets(0, 4, 0, 4));
        // The listener reads the tag field, so the button removes the tag this panel was built
        // with.
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                panel.removeTag(tag);
            }
        });

        add(tagLabel);
        add(Box.createHorizontalGlue());
        add(removeButton);
        // Capping the height at the preferred height keeps a BoxLayout parent from stretching the
        // row vertically, while the width can still grow to fill the parent.
        setMaximumSize(new Dimension(Short.MAX_VALUE, getPreferredSize().height));
    }

    private JLabel tagLabel;
    private JButton removeButton;
}
