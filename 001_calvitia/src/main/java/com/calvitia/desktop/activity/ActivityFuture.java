/*
 * Wraps the executor's Future for one activity, keeping the activity and its panel alongside it.
 * Waiting and status queries go straight to the wrapped Future; cancel adds a cancelling notice to
 * the event bus and the panel's activity monitor.
 */
package com.calvitia.desktop.activity;

import com.calvitia.desktop.activity.event.ActivityCancellingEvent;
import com.calvitia.desktop.ui.ArchivePanel;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bushe.swing.event.EventBus;

/**
 * A Future that can be used to track status of the activity.
 */
public class ActivityFuture<V> implements Future<V> {

	protected Future<V> future;
	protected AbstractActivity<V> activity;
	protected ArchivePanel panel;
	
	/**
	 * Subclasses may wrap the future
	 */
	protected ActivityFuture(ArchivePanel panel, Future<V> future, AbstractActivity<V> activity) {
		this.future = future;
		this.panel=panel;
		this.activity = activity;
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		// The notice goes out only when the wrapped Future accepts the cancel; if the task had
		// already finished or been cancelled, nothing is published and false is returned.
		if( future.cancel( mayInterruptIfRunning ) ){
			EventBus.publish(new ActivityCancellingEvent(this));
			if(panel!=null){
				panel.getActivityMonitorPanel().activityCancelling(this);
			}
			return true;
		}
		return false;
	}

	public V get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return future.get(timeout, unit);
	}

	public boolean isCancelled() {
		return future.isCancelled();
	}

	public boolean isDone() {
		return future.isDone();
	}
	
	/**
	 * Read from the activity's own getDescription, which is reachable here because both classes
	 * share a package.
	 */
	public String getDescription() {
		return activity.getDescription();
	}
	
	public AbstractActivity<V> getActivity(){
		return activity;
	}

}
