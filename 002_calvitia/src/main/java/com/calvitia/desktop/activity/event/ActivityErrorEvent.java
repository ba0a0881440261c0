/*
 * Event that pairs a future with the Throwable given at construction, which getError returns
 * unchanged.
 */
package com.calvitia.desktop.activity.event;

import com.calvitia.desktop.activity.ActivityFuture;

public class ActivityErrorEvent<V> extends AbstractActivityEvent<V> {
	private final Throwable error;

	public ActivityErrorEvent(ActivityFuture<V> future, Throwable error) {
		super(future);
		this.error = error; 
	}

	public Throwable getError() {
		return error;
	}
}
