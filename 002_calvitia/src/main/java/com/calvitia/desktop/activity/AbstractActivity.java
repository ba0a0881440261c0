/*
 * Runs a background job and reports its lifecycle. call() pauses the archive analysis and waits
 * until a service has attached the ActivityFuture through setFuture. It then runs the subclass's
 * doActivity and publishes started, success, cancelled or error events to the EventBus, and also
 * to the panel's activity monitor when a panel is set. setProgress throttles progress reports into
 * one reused event, and reset puts the object back in its waiting state so it can be submitted
 * again.
 */
package com.calvitia.desktop.activity;

import com.calvitia.desktop.activity.event.ActivityCancelledEvent;
import com.calvitia.desktop.activity.event.ActivityErrorEvent;
import com.calvitia.desktop.activity.event.ActivityProgressEvent;
import com.calvitia.desktop.activity.event.ActivityStartedEvent;
import com.calvitia.desktop.activity.event.ActivitySuccessEvent;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.io.ProgressListener;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.bushe.swing.event.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActivity<V> implements Callable<V>, Runnable, ProgressListener {
	private static final Logger log = LoggerFactory.getLogger(AbstractActivity.class);
	
	/**
	 * Minimum step, half a percent of the range, that progress must pass within one stage before
	 * another event is sent.
	 */
	private static float minProgress = 0.005f;
	
	/**
	 * Released by setFuture; call() blocks on it so every event carries the future, even when an
	 * executor starts the task before that future exists.
	 */
	private volatile CountDownLatch latch = new CountDownLatch(1);
	private volatile ActivityFuture<V> future;
	private ActivityProgressEvent<V> progressEvent;
	/**
	 * Threshold that the next progress value must exceed within the same stage.
	 */
	private float nextProgress = 0;
	private String lastStage = null;
	
	protected ArchivePanel panel;
	
	public AbstractActivity(ArchivePanel panel) {
		this.panel = panel;
	}

	public V call() throws Exception {		
		// pause analysis during activity
		AnalysisService.pause();
		
		try {
			// wait until we have a valid running state
			latch.await(); 
			
			// publish started event
			EventBus.publish(new ActivityStartedEvent<V>(future));
			if (panel != null) {
				panel.getActivityMonitorPanel().activityStarted(future);
			}
			
			// do the actual work
			V result = doActivity();
			
			// publish success event
			EventBus.publish(new ActivitySuccessEvent<V>(future, result));			
			if (panel != null) {
				panel.getActivityMonitorPanel().activitySuccess(future);
			}
			
			return result;
		} catch (InterruptedException ie) {
			// publish cancelled event
			EventBus.publish(new ActivityCancelledEvent<V>(future));			
			if (panel != null) {
				panel.getActivityMonitorPanel().activityCancelled(future);
			}
			// Rethrown after the events so the wrapping future records the cancellation or the
			// failure.
			throw ie;
		} catch (Exception e) {
			// publish error event
			log.error("Activity " + getClass().getSimpleName() + " failed due to error", e);
			EventBus.publish(new ActivityErrorEvent<V>(future, e));
			if (panel != null) {
				panel.getActivityMonitorPanel().activityError(future, e);
			}
			throw e;
		} finally {
			// resume analysis after activity is complete
			AnalysisService.resume();
		}
	}
	
	/**
	 * Entry point for the fixed-rate and fixed-delay schedules; call() has already logged and
	 * published any failure.
	 */
	public void run() {
		try {
			call();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Do the actual activity.  Called by call().
	 */
	protected abstract V doActivity() throws Exception;
	
	/**
	 * Give a short description of the activity.  This may be used by
	 * the framework for display purposes.
	 */
	protected abstract String getDescription();
		
	/**
	 * Counting down a latch of one releases the waiting call(). The count then stays at zero, so
	 * periodic runs after the first do not wait.
	 */
	void setFuture(ActivityFuture<V> future) {
		this.future = future;
		latch.countDown();
	}
	
	public void setProgress(float progress, String description) {
		// Example with the same stage: 0.10 publishes and sets the threshold to 0.105, then 0.103
		// is skipped and 0.106 publishes. Any change of description always publishes.
		if (progress > nextProgress || !Objects.equals(description, lastStage)) {
			nextProgress = progress + minProgress;
			lastStage = description;
			// One event object is created per run and then mutated and republished.
			if (progressEvent == null) {
				progressEvent = new ActivityProgressEvent<V>(future);
			}
			// A progress of -1 is sent as goal 0 and progress 0.
			if (progress == -1) {
				progressEvent.setGoal(0);
				progressEvent.setProgress(0);
			} else {
				// Fractions are scaled to ten thousandths, so 0.25 becomes 2500 out of 10000.
				progressEvent.setGoal(10000);
				progressEvent.setProgress((int) (progress * 10000));
			}
			progressEvent.setStage(description);
			EventBus.publish(progressEvent);
			if (panel != null) {
				panel.getActivityMonitorPanel().activityProgress(future, progressEvent.getGoal(), progressEvent.getProgress(), progressEvent.getStage());
			}
		}
	}	
	
	public ArchivePanel getArchivePanel() {
		return panel;
	}
	
	/**
	 * Must run before resubmitting, as ActivityService.retry does. The new latch makes the next
	 * call() wait for its new future, and progress throttling starts again from zero.
	 */
	public void reset() {
		latch = new CountDownLatch(1);
		nextProgress = 0f;
		progressEvent = null;
		lastStage = null;
	}
}
