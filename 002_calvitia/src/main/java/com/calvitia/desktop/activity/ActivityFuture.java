/*
 * Wraps a Future produced by ActivityService together with the activity that produced it. Every
 * Future method is delegated to the wrapped future, while cancel also sends notifications and
 * getDescription reads from the activity. The constructor is protected, so these objects are built
 * by ActivityService in this package and passed to the activity through setFuture.
 */
package com.calvitia.desktop.activity;

import com.calvitia.desktop.activity.event.ActivityCancellingEvent;
import com.calvitia.desktop.ui.ArchivePanel;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bushe.swing.event.EventBus;

public class ActivityFuture<V> implements Future<V> {
	
	protected Future<V> future;
	protected AbstractActivity<V> activity;
	protected ArchivePanel panel;
	
	protected ActivityFuture(ArchivePanel panel, Future<V> future, AbstractActivity<V> activity) {
		this.future = future;
		this.panel = panel;
		this.activity = activity;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {		
		// Notifications go out only when the wrapped future actually became cancelled. A task that
		// has already finished returns false and sends nothing; the cancelled event itself comes
		// later from call().
		if (future.cancel(mayInterruptIfRunning)) {
			EventBus.publish(new ActivityCancellingEvent<V>(this));
			
			if (panel != null) {
				panel.getActivityMonitorPanel().activityCancelling(this);
			}
			
			return true;
		} else {
			return false;
		}
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return future.get(timeout, unit);
	}

	@Override
	public boolean isCancelled() {
		return future.isCancelled();
	}

	@Override
	public boolean isDone() {
		return future.isDone();
	}
	
	public String getDescription() {
		return activity.getDescription();
	}
	
	public AbstractActivity<V> getActivity() {
		return activity;
	}
}
