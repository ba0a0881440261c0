/*
 * Header strip with a title at the leading edge and a date at the trailing edge. setTitle also
 * copies the text into the tooltip, so a title cut off by the label's width can still be read in
 * full. setDate formats through dateFormat (medium date, short time, default locale) and blanks
 * the label for null. Both labels show placeholder text until their setters are called.
 */
package com.calvitia.desktop.ui;

import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class DetailTitlePanel extends JPanel {

	/**
	 * Protected so a subclass can replace the format that setDate uses.
	 */
	protected DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	private JLabel dateLabel;
	private JLabel titleLabel;

	/**
	 * Creates new form DetailTitlePanel
	 */
	public DetailTitlePanel() {
		initComponents();
	}

	@SuppressWarnings("unchecked")
	  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {

    titleLabel = new JLabel();
    dateLabel = new JLabel();

    setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
    titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize()+2f));
    titleLabel.setText("Title");
    // The title is 19 pixels high and may range from 200 to 1900 pixels wide.
    titleLabel.setMaximumSize(new Dimension(1900, 19));
    titleLabel.setMinimumSize(new Dimension(200, 19));

    dateLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    // Placeholder only; setDate replaces it.
    dateLabel.setText("Mar 16, 2009 12:34 pm");

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.LEADING)
      .add(GroupLayout.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .add(titleLabel, GroupLayout.DEFAULT_SIZE, 258, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(dateLabel)
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.LEADING)
      .add(layout.createParallelGroup(GroupLayout.BASELINE)
        .add(titleLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .add(dateLabel))
    );
  }

  // </editor-fold>

	public void setTitle(String title) {
		titleLabel.setText(title);
		titleLabel.setToolTipText(title);
	}

	public void setDate(Date date) {
		// A null date clears the label instead of showing stale text.
		if (date == null) {
			dateLabel.setText("");
		} else {
			dateLabel.setText(dateFormat.format(date));
		}
	}

}
