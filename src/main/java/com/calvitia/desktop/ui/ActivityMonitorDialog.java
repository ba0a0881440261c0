/*
 * Hosts the activity monitor panel in a dialog and feeds it from the EventBus. AnnotationProcessor
 * registers each annotated method as a subscriber for its event class. Each handler only unpacks
 * its event and forwards the fields to the matching panel method, so all display state lives in
 * the panel. Activity events pass along the event's future, while the analysis events contribute
 * no data. Closing or cancelling only hides the dialog, so the subscriptions stay in place while
 * it is invisible.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.activity.event.ActivityCancelledEvent;
import com.calvitia.desktop.activity.event.ActivityCancellingEvent;
import com.calvitia.desktop.activity.event.ActivityErrorEvent;
import com.calvitia.desktop.activity.event.ActivityProgressEvent;
import com.calvitia.desktop.activity.event.ActivityStartedEvent;
import com.calvitia.desktop.activity.event.ActivitySubmittedEvent;
import com.calvitia.desktop.activity.event.ActivitySuccessEvent;
import com.calvitia.desktop.activity.event.AnalysisCompleteEvent;
import com.calvitia.desktop.activity.event.AnalysisStartedEvent;
import com.calvitia.desktop.activity.event.AnalysisStoppedEvent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.jdesktop.layout.GroupLayout;

/**
 * The application-wide activity monitor: shows every activity and the background analysis
 * as they are published on the EventBus.
 */
public class ActivityMonitorDialog extends JDialog {

	private ActivityMonitorPanel activityMonitorPanel;

	public ActivityMonitorDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// The Cancel action hides rather than disposes, matching HIDE_ON_CLOSE, so showing the
		// dialog again reuses the same panel and what it has accumulated.
		this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		// This must come after initComponents. Once subscribed, a handler can be called and
		// dereferences activityMonitorPanel, which is null until initComponents assigns it.
		AnnotationProcessor.process(this);
		pack();
		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		activityMonitorPanel = new ActivityMonitorPanel();

		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		setTitle("Activity Monitor");

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The panel prefers 400 by 360 inside the container gaps, with no upper limit, so it grows
		// as the dialog is resized.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(activityMonitorPanel, GroupLayout.DEFAULT_SIZE,
						400, Short.MAX_VALUE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(activityMonitorPanel, GroupLayout.DEFAULT_SIZE,
						360, Short.MAX_VALUE).addContainerGap()));
	}

	@EventSubscriber(eventClass = ActivitySubmittedEvent.class)
	public void activitySubmitted(ActivitySubmittedEvent<?> event) {
		activityMonitorPanel.activitySubmitted(event.getFuture());
	}

	@EventSubscriber(eventClass = ActivityStartedEvent.class)
	public void activityStarted(ActivityStartedEvent<?> event) {
		activityMonitorPanel.activityStarted(event.getFuture());
	}

	@EventSubscriber(eventClass = ActivityProgressEvent.class)
	public void activityProgress(ActivityProgressEvent<?> event) {
		// Goal, progress and stage are passed through unchanged; no scaling or checking happens
		// here.
		activityMonitorPanel.activityProgress(event.getFuture(), event.getGoal(), event.getProgress(), event.getStage());
	}

	@EventSubscriber(eventClass = ActivitySuccessEvent.class)
	public void activitySuccess(ActivitySuccessEvent<?> event) {
		activityMonitorPanel.activitySuccess(event.getFuture());
	}

	@EventSubscriber(eventClass = ActivityErrorEvent.class)
	public void activityError(ActivityErrorEvent<?> event) {
		// The panel receives the error together with the future it belongs to.
		activityMonitorPanel.activityError(event.getFuture(), event.getError());
	}

	@EventSubscriber(eventClass = ActivityCancellingEvent.class)
	public void activityCancelling(ActivityCancellingEvent<?> event) {
		// Cancelling and cancelled arrive as separate event classes and reach separate panel
		// methods.
		activityMonitorPanel.activityCancelling(event.getFuture());
	}

	@EventSubscriber(eventClass = ActivityCancelledEvent.class)
	public void activityCancelled(ActivityCancelledEvent<?> event) {
		activityMonitorPanel.activityCancelled(event.getFuture());
	}

	@EventSubscriber(eventClass = AnalysisStartedEvent.class)
	public void analysisStarted(AnalysisStartedEvent event) {
		// The analysis events carry nothing that is read here; only their class selects the
		// handler.
		activityMonitorPanel.analysisStarted();
	}

	@EventSubscriber(eventClass = AnalysisStoppedEvent.class)
	public void analysisStopped(AnalysisStoppedEvent event) {
		activityMonitorPanel.analysisStopped();
	}

	@EventSubscriber(eventClass = AnalysisCompleteEvent.class)
	public void analysisComplete(AnalysisCompleteEvent event) {
		activityMonitorPanel.analysisComplete();
	}
}
