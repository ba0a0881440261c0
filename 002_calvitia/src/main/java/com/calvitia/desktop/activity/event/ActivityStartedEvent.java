/*
 * Marker event that only wraps a future, with no extra state.
 */
package com.calvitia.desktop.activity.event;

import com.calvitia.desktop.activity.ActivityFuture;

public class ActivityStartedEvent<V> extends AbstractActivityEvent<V> {

	public ActivityStartedEvent(ActivityFuture<V> future) {
		super(future);
	}
}
