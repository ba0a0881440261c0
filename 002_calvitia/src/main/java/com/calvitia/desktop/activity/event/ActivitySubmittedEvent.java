/*
 * Marker event that only carries the future, with no extra fields or methods.
 */
package com.calvitia.desktop.activity.event;

import com.calvitia.desktop.activity.ActivityFuture;

public class ActivitySubmittedEvent<V> extends AbstractActivityEvent<V> {

	public ActivitySubmittedEvent(ActivityFuture<V> future) {
		super(future);
	}
}
