/*
 * A toolbar whose single button asks the owning view to open its data through openTemp. The view
 * is supplied by the one-argument constructor.
 */
package com.calvitia.desktop.view.data;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** a default toolbar with a button to open the data in an external application
 */
public class DefaultTools extends JPanel {
	private static final Logger log = LoggerFactory.getLogger(DefaultTools.class);
	/**
	 * Set only by the one-argument constructor; the no-argument constructor leaves it null.
	 */
	ArchivedDataView view;
	
	public DefaultTools() {
		initComponents();
	}
	
	public DefaultTools(ArchivedDataView view) {
		this();
		this.view = view;
	}
	
	private void initComponents() {
		openFileButton = new JButton();

		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		openFileButton.setText("Open File");
		openFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				openFileButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// A leading container gap of at least 302 that can grow without limit pushes the button to
		// the right edge.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(GroupLayout.TRAILING, layout.createSequentialGroup()
				.addContainerGap(302, Short.MAX_VALUE)
				.add(openFileButton)
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(openFileButton)
		);
	}

	private void openFileButtonActionPerformed(ActionEvent evt) {
		view.openTemp();
	}

	private JButton openFileButton;
}
