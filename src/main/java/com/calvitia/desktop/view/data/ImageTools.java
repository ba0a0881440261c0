/*
 * Shows a zoom combo box and an "Open File" button for one Image and passes their actions on to
 * it: a new zoom choice goes to setZoom, and the button calls openTemp. The combo box is filled
 * from the Zoom enum and starts on the image's current zoom.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.desktop.view.data.AbstractImageView.Zoom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/** the image toolbar: zoom and a button to open the image in an external application
 */
public class ImageTools extends JPanel {
	private Image image;

	public ImageTools(Image image) {
		this.image = image;
		initComponents();
	}

	private void initComponents() {
		zoomComboBox = new JComboBox();
		openFileButton = new JButton();

		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		zoomComboBox.setModel(new DefaultComboBoxModel(Zoom.values()));
		// The initial selection is made before the listener is added, so building the panel does
		// not call setZoom.
		zoomComboBox.setSelectedItem(image.getZoom());
		zoomComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				zoomComboBoxActionPerformed(evt);
			}
		});

		openFileButton.setText("Open File");
		openFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				openFileButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(zoomComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED, 10, Short.MAX_VALUE)
				.add(openFileButton)
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.BASELINE)
			.add(zoomComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.add(openFileButton)
		);
	}

	private void zoomComboBoxActionPerformed(ActionEvent evt) {
		Zoom zoom = (Zoom) zoomComboBox.getSelectedItem();
		// The comparison skips setZoom when the chosen value equals the image's current zoom, as
		// when the same entry is picked again.
		if (zoom != image.getZoom()) {
			image.setZoom(zoom);
		}
	}

	private void openFileButtonActionPerformed(ActionEvent evt) {
		image.openTemp();
	}

	private JComboBox zoomComboBox;
	private JButton openFileButton;
}
