/*
 * Marker event that holds only the future and adds nothing to the base event.
 */
package com.calvitia.desktop.activity.event;

import com.calvitia.desktop.activity.ActivityFuture;

public class ActivityCancelledEvent<V> extends AbstractActivityEvent<V> {

	public ActivityCancelledEvent(ActivityFuture<V> future) {
		super(future);
	}
}
