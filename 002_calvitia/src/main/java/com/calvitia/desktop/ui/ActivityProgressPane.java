/*
 * Shows one activity as a labelled progress bar with a stop button and a remove button, driven by
 * an ActivityFuture that supplies the label text and receives the cancel request. A caller reports
 * progress through started and updateStatus, then ends with cancelling, cancelled, error or
 * success, each of which greys the bar and enables the remove button. The private cancelled flag
 * is set only by the stop button, and once it is set updateStatus calls change nothing. Removing
 * the pane detaches it from whatever container holds it.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.activity.ActivityFuture;

import java.awt.Container;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel to show the progress of an activity
 */
public class ActivityProgressPane extends javax.swing.JPanel {
   
    /**
     * Shared by all panes; only error writes to it, logging the throwable with its stack trace.
     */
    private static Logger log = LoggerFactory.getLogger(ActivityProgressPane.class);
    
    /**
     * Set once by the stop button and never cleared; updateStatus checks it so progress reports
     * arriving after the click leave the cancelling text in place.
     */
    private boolean cancelled = false;
    
    /**
     * Source of the label text and the receiver of cancel(true); it must be assigned before
     * initComponents runs, because that method reads its description.
     */
    private ActivityFuture future;

    /** Creates new form ActivityProgressPane */
    public ActivityProgressPane() {
       initComponents();
    }

    public ActivityProgressPane(ActivityFuture future) {
    	// Assigned before initComponents because that method calls future.getDescription() for the
    	// label text and tooltip.
    	this.future = future;
    	
        initComponents();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        cancelButton = new javax.swing.JButton();
        activityProgressBar = new javax.swing.JProgressBar();
        closeButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        ActivityLabel = new javax.swing.JLabel();

        // Height is capped at 60 while width may grow to 32767, so in a stretching container the
        // pane widens but does not grow taller.
        setMaximumSize(new java.awt.Dimension(32767, 60));
        setPreferredSize(new java.awt.Dimension(110, 52));
        cancelButton.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/stop-icon.png")));
        cancelButton.setToolTipText("Stop Activity");
        cancelButton.setMaximumSize(new java.awt.Dimension(22, 22));
        cancelButton.setPreferredSize(new java.awt.Dimension(24, 24));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        activityProgressBar.setPreferredSize(new java.awt.Dimension(52, 24));
        // Without this, the texts that every status method passes to setString would not be drawn
        // on the bar.
        activityProgressBar.setStringPainted(true);

        closeButton.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/clear-icon.png")));
        closeButton.setToolTipText("Remove Activity");
        // Stays disabled while the activity runs; cancelling, cancelled, error and success each
        // enable it.
        closeButton.setEnabled(false);
        closeButton.setMaximumSize(new java.awt.Dimension(22, 22));
        closeButton.setPreferredSize(new java.awt.Dimension(24, 24));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.LINE_AXIS));

        ActivityLabel.setText(future.getDescription());
        // The tooltip repeats the description so text the label is too narrow to show can still be
        // read.
        ActivityLabel.setToolTipText(future.getDescription());
        ActivityLabel.setMaximumSize(new java.awt.Dimension(1000, 15));
        ActivityLabel.setMinimumSize(new java.awt.Dimension(60, 15));
        ActivityLabel.setPreferredSize(new java.awt.Dimension(89, 16));
        jPanel1.add(ActivityLabel);

        // The label panel spans the full width on top; below it the progress bar takes the
        // leftover width, and both buttons keep their preferred size with 2-pixel gaps between
        // them.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 159, Short.MAX_VALUE)
            .add(layout.createSequentialGroup()
                .add(activityProgressBar, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                .add(2, 2, 2)
                .add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(2, 2, 2)
                .add(closeButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(2, 2, 2))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(activityProgressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(closeButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	// Disable the button immediately
    	cancelButton.setEnabled(false);
    	// Set before cancel is requested so that any updateStatus call arriving afterwards is
    	// ignored.
    	cancelled = true;
        activityProgressBar.setIndeterminate(true);
        activityProgressBar.setString("Cancelling . . .");
        
        // Nothing here enables the remove button; that waits for a later call to one of the
        // terminal status methods.
        future.cancel(true);
    }

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	// Hidden first, then removed from its parent; validate makes the parent lay out its
    	// remaining children again.
    	setVisible(false);
    	Container c = this.getParent();
    	c.remove(this);
    	c.validate();
    }

    /**
     * Called when the activity starts
     */
    public void started() {
    	activityProgressBar.setIndeterminate(true);
    }
    
    /**
     * Updates the progress bar with the given goal, progress and stage
     */
    public void updateStatus(int goal, int progress, String stage) {
    	// Ignore updates once cancelled so the cancelled status stays shown
    	if (!cancelled) {
	    	// A goal of zero or less means the total is unknown, so the bar animates and the
	    	// progress value is ignored.
	    	if (goal <= 0) {
	    		activityProgressBar.setIndeterminate(true);
	    	} else {
		    	// Maximum is set before value because the bar's model clamps a value to its
		    	// maximum: with a maximum of 100, goal 200 and progress 150 set the other way
		    	// round would leave the value at 100 and show 50% instead of 75%.
		    	activityProgressBar.setMaximum(goal);
		    	activityProgressBar.setValue(progress);
	    		activityProgressBar.setIndeterminate(false);
	    	}
	    	if (stage == null) {
	    		// An empty string is used rather than null, because a JProgressBar given a null
	    		// string paints its percentage instead.
	    		activityProgressBar.setString("");    		
	    	} else {
	    		activityProgressBar.setString( stage );
	    	}
    	}
    }

    /**
     * Show that we are cancelling.
     */
    public void cancelling() {
    	// A zero range with zero value empties the bar, and setEnabled(false) below greys it; the
    	// other terminal methods repeat this pattern.
    	activityProgressBar.setMaximum(0);
    	activityProgressBar.setValue(0);
    	activityProgressBar.setIndeterminate(true);
        activityProgressBar.setString("Cancelling ...");
        activityProgressBar.setEnabled(false);
        // Unlike the stop button handler, this does not set the cancelled flag, so later
        // updateStatus calls still change the bar.
        cancelButton.setEnabled(false);
        closeButton.setEnabled(true);
    }

    /**
     * Show that the activity was cancelled.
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
     * Shows that an error has occurred
     */
    public void error(Throwable e) {
    	log.error("Progress bar showing error", e);
    	activityProgressBar.setMaximum(0);
    	activityProgressBar.setValue(0);
    	activityProgressBar.setIndeterminate(false);
        cancelButton.setEnabled(false);
    	activityProgressBar.setString("ERROR");
    	// The tooltip gives the exception class and message; for example, an IOException with the
    	// message "disk full" shows "IOException: disk full", and a null message appears as
    	// "null".
    	activityProgressBar.setToolTipText(e.getClass().getSimpleName() + ": " + e.getMessage());
        activityProgressBar.setEnabled(false);
        closeButton.setEnabled(true);
    }

    /**
     * Show that the activity completed successfully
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

    private javax.swing.JLabel ActivityLabel;
    private javax.swing.JProgressBar activityProgressBar;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton closeButton;
    private javax.swing.JPanel jPanel1;

}
