/*
 * Marker event that wraps a future and adds no fields or behaviour to the base event.
 */
package com.calvitia.desktop.activity.event;

import com.calvitia.desktop.activity.ActivityFuture;

public class ActivityCancellingEvent<V> extends AbstractActivityEvent<V> {

	public ActivityCancellingEvent(ActivityFuture<V> future) {
		super(future);
	}
}
