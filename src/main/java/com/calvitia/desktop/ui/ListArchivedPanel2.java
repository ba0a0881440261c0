/*
 * Lays out one list row as a fixed-size thumbnail column beside a text block with a title, a
 * summary and two detail lines. Each setModel call overwrites every label from the given model, so
 * one instance can repaint many rows. The thumbnail shows the loaded image, or a grey placeholder
 * while one is expected, or else the item type as text. Overriding setFont keeps the title a bold
 * version of whatever font the row is given.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.analyzer.image.ImageAnalyzer;
import com.calvitia.desktop.ui.model.ListArchivedModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Paints one row of the item list: the thumbnail on the left, then the title,
 * the description or summary, and a line each of details and tags.
 */
public class ListArchivedPanel2 extends JPanel {

    private static final int THUMB_COLUMN_WIDTH = 135;
    private static final Color DETAIL_COLOR = new Color(0x666666);
    /**
     * Built once when the class loads and sized to ImageAnalyzer's thumbnail dimensions. Every row
     * shares this one icon.
     */
    private static final ImageIcon LOADING_ICON = createLoadingIcon();

    private JLabel thumbLabel = new JLabel("", SwingConstants.CENTER);
    private JLabel titleLabel = new JLabel();
    private JLabel summaryLabel = new JLabel();
    private JLabel detailLabel = new JLabel();
    private JLabel tagsLabel = new JLabel();

    public ListArchivedPanel2() {
        super(new BorderLayout(6, 0));
        // A fixed preferred size keeps the text block at the same offset whether the column holds
        // an image, the placeholder or text.
        thumbLabel.setPreferredSize(new Dimension(THUMB_COLUMN_WIDTH, ImageAnalyzer.thumbHeight));
        thumbLabel.setForeground(DETAIL_COLOR);
        summaryLabel.setVerticalAlignment(SwingConstants.TOP);
        detailLabel.setForeground(DETAIL_COLOR);
        tagsLabel.setForeground(DETAIL_COLOR);

        // The inner panels are non-opaque so the row panel's own background shows through behind
        // the text.
        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.setOpaque(false);
        textPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));
        textPanel.add(titleLabel, BorderLayout.NORTH);
        textPanel.add(summaryLabel, BorderLayout.CENTER);
        JPanel bottomPanel = new JPanel(new GridLayout(2, 1));
        bottomPanel.setOpaque(false);
        bottomPanel.add(detailLabel);
        bottomPanel.add(tagsLabel);
        textPanel.add(bottomPanel, BorderLayout.SOUTH);

        add(thumbLabel, BorderLayout.LINE_START);
        add(textPanel, BorderLayout.CENTER);
    }

    public void setModel(ListArchivedModel model) {
        BufferedImage thumb = model.getThumb();
        // A loaded thumbnail takes precedence. If none is loaded but the model says one exists,
        // the placeholder holds the space. Only items without a thumbnail show their type as text.
        // The icon or text left from the previous model is cleared in each branch.
        if (thumb != null) {
            thumbLabel.setIcon(new ImageIcon(thumb));
            thumbLabel.setText(null);
        } else if (model.getHasThumb()) {
            thumbLabel.setIcon(LOADING_ICON);
            thumbLabel.setText(null);
        } else {
            thumbLabel.setIcon(null);
            thumbLabel.setText(model.getType());
        }
        titleLabel.setText(model.getTitle());
        String description = model.getDescription();
        // The summary is used only when the description is null. An empty description still wins
        // and leaves the line blank.
        summaryLabel.setText(description != null ? description : model.getSummary());
        detailLabel.setText(join(model.getDate(), model.getSize(), model.getType(), model.getContext()));
        String tags = model.getTags();
        // Null or empty tags set null text, leaving the line blank instead of a bare "Tags: "
        // prefix.
        tagsLabel.setText(tags == null || tags.length() == 0 ? null : "Tags: " + tags);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // Swing can call setFont from the JPanel constructor before the field initialisers have
        // created titleLabel, which is why the null check is needed.
        if (titleLabel != null && font != null) {
            titleLabel.setFont(font.deriveFont(Font.BOLD));
        }
    }

    /**
     * Skips null and empty parts and puts three spaces between the rest. For example, "12 KB",
     * null, "PDF", "" gives "12 KB   PDF", and input with no non-empty parts gives "".
     */
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.length() > 0) {
                if (sb.length() > 0) {
                    sb.append("   ");
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private static ImageIcon createLoadingIcon() {
        BufferedImage image = new BufferedImage(ImageAnalyzer.thumbWidth, ImageAnalyzer.thumbHeight,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return new ImageIcon(image);
    }
}
