/*
 * One row of the activity list: a label with the future's description, a progress bar, a Stop
 * button and a Remove button. The owning panel drives the row through started, updateStatus,
 * cancelling, cancelled, error and success; the last four put the bar into a final, greyed state
 * and enable Remove. Stop cancels the future directly and sets a flag that makes later
 * updateStatus calls do nothing. The description is read in a UIService task's prep step and put
 * on the label in its run step.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.activity.ActivityFuture;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityProgressPane extends javax.swing.JPanel {

	private static Logger log = LoggerFactory
			.getLogger(ActivityProgressPane.class);
	/**
	 * Set only by the Stop button; once true, progress updates can no longer overwrite the
	 * "Cancelling . . ." text.
	 */
	private boolean cancelled = false;
	/**
	 * Raw type; null when the row is built with the no-argument constructor.
	 */
	private ActivityFuture future;

	/** Creates new form ActivityProgressPane */
	public ActivityProgressPane() {
		initComponents();
	}

	public ActivityProgressPane(final ActivityFuture future) {
		this.future = future;
		initComponents();

		// prep stores the description in the task's field and run applies it to the label. It is
		// also set as the tooltip, so a description wider than the label can still be read in
		// full.
		UIService.submit(new UITask() {
			String description;

			public void prep() {
				description = future.getDescription();
			}

			public void run() {
				ActivityLabel.setText(description);
				ActivityLabel.setToolTipText(description);
			}

		});
	}

	@SuppressWarnings("unchecked")
	private void initComponents() {

		cancelButton = new JButton();
		activityProgressBar = new JProgressBar();
		closeButton = new JButton();
		jPanel1 = new JPanel();
		ActivityLabel = new JLabel();

		// The 60-pixel maximum height stops the parent's vertical BoxLayout from stretching rows,
		// while the width may grow freely.
		setMaximumSize(new Dimension(32767, 60));
		setPreferredSize(new Dimension(110, 52));

		cancelButton.setIcon(new ImageIcon(getClass().getResource(
				"/stop-icon.png")));
		cancelButton.setToolTipText("Stop Activity");
		cancelButton.setBorderPainted(false);
		cancelButton.setMaximumSize(new Dimension(22, 22));
		cancelButton.setPreferredSize(new Dimension(24, 24));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		activityProgressBar.setPreferredSize(new Dimension(52, 24));
		activityProgressBar.setStringPainted(true);

		closeButton.setIcon(new ImageIcon(getClass().getResource(
				"/clear-icon.png")));
		closeButton.setToolTipText("Remove Activity");
		closeButton.setBorderPainted(false);
		// Remove stays disabled until one of the final-state methods enables it.
		closeButton.setEnabled(false);
		closeButton.setMaximumSize(new Dimension(22, 22));
		closeButton.setPreferredSize(new Dimension(24, 24));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});

		jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.LINE_AXIS));

		ActivityLabel.setMaximumSize(new Dimension(1000, 15));
		ActivityLabel.setMinimumSize(new Dimension(60, 15));
		ActivityLabel.setPreferredSize(new Dimension(89, 16));
		jPanel1.add(ActivityLabel);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(jPanel1, GroupLayout.DEFAULT_SIZE,
				110, Short.MAX_VALUE).add(
				layout.createSequentialGroup().add(activityProgressBar,
						GroupLayout.DEFAULT_SIZE, 56, Short.MAX_VALUE).add(2,
						2, 2).add(cancelButton, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.add(2, 2, 2).add(closeButton,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE).add(2, 2, 2)));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				layout.createSequentialGroup().add(jPanel1,
						GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE).addPreferredGap(
						LayoutStyle.RELATED).add(
						layout.createParallelGroup(GroupLayout.BASELINE).add(
								activityProgressBar, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE).add(cancelButton,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE).add(closeButton,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)).addContainerGap(
						GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		cancelButton.setEnabled(false); // so we don't attempt to cancel twice
		cancelled = true;
		activityProgressBar.setIndeterminate(true);
		activityProgressBar.setString("Cancelling . . .");
		// The bar text set here can later be replaced by cancelling() or cancelled(), because
		// those methods do not check the flag.
		future.cancel(true);
	}

	/**
	 * Detaches only this component from its parent; the owning panel's map entry for the future is
	 * not touched here.
	 */
	private void closeButtonActionPerformed(ActionEvent evt) {
		this.setVisible(false);
		Container c = this.getParent();
		c.remove(this);
		c.validate();
	}

	public void started() {
		activityProgressBar.setIndeterminate(true);
	}

	/**
	 * A goal of 0 or less means the total is unknown, so the bar animates. Otherwise the goal
	 * becomes the maximum: for example, goal 200, progress 50 and stage "Copying" show a
	 * quarter-filled bar reading "Copying". A null stage becomes an empty string, because a null
	 * string makes JProgressBar show a percentage instead.
	 */
	public void updateStatus(int goal, int progress, String stage) {
		if (!cancelled) {
			if (goal <= 0) {
				activityProgressBar.setIndeterminate(true);
			} else {
				activityProgressBar.setMaximum(goal);
				activityProgressBar.setValue(progress);
				activityProgressBar.setIndeterminate(false);
			}
			if (stage == null) {
				activityProgressBar.setString("");
			} else {
				activityProgressBar.setString(stage);
			}
		}
	}

	/**
	 * Maximum and value are set to 0 so no stale fill is left, and the indeterminate animation
	 * shows that the cancel is still pending.
	 */
	public void cancelling() {
		activityProgressBar.setMaximum(0);
		activityProgressBar.setValue(0);
		activityProgressBar.setIndeterminate(true);
		activityProgressBar.setString("Cancelling ...");
		activityProgressBar.setEnabled(false);
		cancelButton.setEnabled(false);
		closeButton.setEnabled(true);
	}

	/**
	 * Final state after cancelling: the bar stops animating, shows "Cancelled." and Remove becomes
	 * usable.
	 */
	public void cancelled() {
		activityProgressBar.setMaximum(0);
		activityProgressBar.setValue(0);
		activityProgressBar.setIndeterminate(false);
		activityProgressBar.setString("Cancelled.");
		activityProgressBar.setEnabled(false);
		closeButton.setEnabled(true);
	}

	/**
	 * The tooltip joins the exception's simple class name and message; a null message shows as
	 * "null", for example "IOException: null".
	 */
	public void error(Throwable e) {
		log.error("Progress bar showing error", e);
		activityProgressBar.setMaximum(0);
		activityProgressBar.setValue(0);
		activityProgressBar.setIndeterminate(false);
		cancelButton.setEnabled(false);
		activityProgressBar.setString("ERROR");
		activityProgressBar.setToolTipText(e.getClass().getSimpleName() + ": "
				+ e.getMessage());
		activityProgressBar.setEnabled(false);
		closeButton.setEnabled(true);
	}

	/**
	 * Final success state; the owning panel also removes this row on its own five seconds later.
	 */
	public void success() {
		activityProgressBar.setMaximum(0);
		activityProgressBar.setIndeterminate(false);
		activityProgressBar.setValue(0);
		cancelButton.setEnabled(false);
		activityProgressBar.setString("Done");
		activityProgressBar.setEnabled(false);
		closeButton.setEnabled(true);
	}

	private JLabel ActivityLabel;
	private JProgressBar activityProgressBar;
	private JButton cancelButton;
	private JButton closeButton;
	private JPanel jPanel1;

}
