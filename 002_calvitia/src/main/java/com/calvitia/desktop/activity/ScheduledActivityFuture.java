/*
 * ActivityFuture for scheduled tasks; getDelay and compareTo delegate to the wrapped future, which
 * the constructor requires to be a ScheduledFuture.
 */
package com.calvitia.desktop.activity;

import com.calvitia.desktop.ui.ArchivePanel;

import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduledActivityFuture<V> extends ActivityFuture<V> implements ScheduledFuture<V> {
	protected ScheduledActivityFuture(ArchivePanel panel, ScheduledFuture<V> future, AbstractActivity<V> activity) {
		super(panel, future, activity);
	}

	public long getDelay(TimeUnit unit) {
		return ((ScheduledFuture<V>) future).getDelay(unit);
	}

	public int compareTo(Delayed o) {
		return ((ScheduledFuture<V>) future).compareTo(o);
	}
}
