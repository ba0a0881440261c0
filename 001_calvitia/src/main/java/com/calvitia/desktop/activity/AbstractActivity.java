package com.calvitia.desktop.activity;

import com.calvitia.desktop.activity.event.ActivityCancelledEvent;
import com.calvitia.desktop.activity.event.ActivityErrorEvent;
import com.calvitia.desktop.activity.event.ActivityProgressEvent;
import com.calvitia.desktop.activity.event.ActivityStartedEvent;
import com.calvitia.desktop.activity.event.ActivitySuccessEvent;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.io.ProgressListener;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.bushe.swing.event.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Runnable or Callable task that broadcasts events when it
 * is submitted, started or finished.
 * This class executes the given Activity and wraps it with Event publishing.
 */
public abstract class AbstractActivity<V> implements Callable<V>, Runnable, ProgressListener {

	private final static Logger log = LoggerFactory.getLogger(AbstractActivity.class);
	
	/**
	 * Progress events are throttled to steps above 0.005 (0.5%), so a run publishes about 200
	 * progress updates at most.
	 */
	private static float minProgress = .5f / 100; //.5% precision
	/**
	 * call() blocks on this latch until setFuture() counts it down. A latch cannot be re-armed, so
	 * reset() replaces it.
	 */
	private volatile CountDownLatch latch = new CountDownLatch(1);
	private volatile ActivityFuture<V> future;
	private ActivityProgressEvent<V> progressEvent;
	private float nextProgress = 0;
	private String lastStage = null;
	protected ArchivePanel panel;

	public AbstractActivity(ArchivePanel panel) {
		this.panel = panel;
	}

	public V call() throws Exception {
		// The finally block resumes this on every exit path, including interruption and error, so
		// pause and resume stay paired.
		AnalysisService.pause();
		try {
			// Wait for full construction
			latch.await();
			// Announce start
			EventBus.publish(new ActivityStartedEvent(future));
			if (panel != null) {
				panel.getActivityMonitorPanel().activityStarted(future);
			}
			// Run activity
			V result = doActivity();
			// Announce success
			EventBus.publish(new ActivitySuccessEvent(future, result));
			if (panel != null) {
				panel.getActivityMonitorPanel().activitySuccess(future);
			}
	
			return result;
		} catch (InterruptedException e) {
			// Announce cancellation
			EventBus.publish(new ActivityCancelledEvent(future));
			if (panel != null) {
				panel.getActivityMonitorPanel().activityCancelled(future);
			}
			// Rethrown after the cancellation is announced, so callers and the Future still see
			// the interruption.
			throw e;
		} catch (Exception e) {
			// Announce error
			log.error("Activity "+this.getClass().getSimpleName()+" failed due to error", e);
			EventBus.publish(new ActivityErrorEvent(future, e));
			if (panel != null) {
				panel.getActivityMonitorPanel().activityError(future, e);
			}
			throw e;
		} finally{
			AnalysisService.resume();
		}
	}
	
	/**
	 * Exceptions are swallowed here because call() has already logged and published them. This is
	 * the entry point for fixed-rate and fixed-delay scheduling.
	 */
	public void run() {
		try {
			call();
		} catch (Exception e) {
			// eat
		}
	}

	/**
	 * The body of the task.
	 * This method should perform the task.  It is called by call, which run
	 * also invokes.
	 * 
	 * @throws Exception
	 */
	protected abstract V doActivity() throws Exception;

	protected abstract String getDescription();
	
	/**
	 * This must be done before the Runnable or Callable is submitted to the
	 * Executor, and after the Future is received from the Executor.
	 * This fact, coupled with the CountDownLatch guarantees we can subscribe to events
	 * that refer to this Activity in our subscribers, since the Activity cannot be started
	 * until after its Future is set.
	 * 
	 * @param future
	 */
	void setFuture(ActivityFuture<V> future) {
		this.future = future;
		latch.countDown();
	}

	public void setProgress(float progress, String description) {
		if (progress > nextProgress || description != lastStage) {
			// The next event needs progress above this mark. For example, reporting 0.30 sets the
			// mark to 0.305.
			nextProgress = progress + minProgress;
			// Announce progress
			if (progressEvent == null) {
				// One event object is created lazily and reused, so every publish hands
				// subscribers the same instance.
				progressEvent = new ActivityProgressEvent<V>(future);
			}
			// A progress of -1 means indeterminate and is sent as goal 0 and progress 0.
			if (progress == -1f) {
				progressEvent.setGoal(0);
				progressEvent.setProgress(0);
			} else {
				// Fractions are scaled to a goal of 10000. For example, 0.4567 becomes 4567.
				progressEvent.setGoal( 10000 );
				progressEvent.setProgress((int) (10000f * progress));
			}
			progressEvent.setStage(description);
			EventBus.publish(progressEvent);
			if (panel != null) {
				panel.getActivityMonitorPanel().activityProgress(future,progressEvent.getGoal(), progressEvent.getProgress(), progressEvent.getStage());
			}
		}
	}

	public ArchivePanel getArchivePanel() {
		return panel;
	}
	
	/** 
	 * Prepares Activity for retry.  CountDownLatch has to be refreshed
	 * and progress and stage must be reset.
	 */
	public void reset() {
		// A fresh latch makes the next call() wait again for its new Future. Progress throttling
		// starts over from 0.
		latch = new CountDownLatch(1);
		nextProgress = 0;
		progressEvent=null;
		lastStage=null;
	}
}
