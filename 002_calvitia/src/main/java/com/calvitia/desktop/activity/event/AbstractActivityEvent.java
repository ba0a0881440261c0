/*
 * Base event that carries the ActivityFuture it concerns. getDescription reads from that future,
 * so it needs a non-null future.
 */
package com.calvitia.desktop.activity.event;

import com.calvitia.desktop.activity.ActivityFuture;

public class AbstractActivityEvent<V> {
	ActivityFuture<V> future;

	public AbstractActivityEvent(ActivityFuture<V> future) {
		this.future = future;
	}

	public ActivityFuture<V> getFuture() {
		return future;
	}

	public String getDescription() {
		return future.getDescription();
	}
}
