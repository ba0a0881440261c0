/*
 * Event that pairs a future with a result of its value type, fixed at construction and returned by
 * getResult.
 */
package com.calvitia.desktop.activity.event;

import com.calvitia.desktop.activity.ActivityFuture;

public class ActivitySuccessEvent<V> extends AbstractActivityEvent<V> {
	private V result;

	public ActivitySuccessEvent(ActivityFuture<V> future, V result) {
		super(future);
		this.result = result; 
	}

	public V getResult() {
		return result;
	}
}
