/*
 * Mutable event that holds a goal, a progress count and a stage label for a future. Each value
 * stays at zero or null until its setter runs, and nothing here checks progress against goal.
 */
package com.calvitia.desktop.activity.event;

import com.calvitia.desktop.activity.ActivityFuture;

public class ActivityProgressEvent<V> extends AbstractActivityEvent<V> {
	private int goal;
	private int progress;
	private String stage;

	public ActivityProgressEvent(ActivityFuture<V> future) {
		super(future);
	}

	public void setGoal(int goal) {
		this.goal = goal;
	}

	public int getGoal() {
		return goal;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}

	public void setStage(String stage) {
		this.stage = stage;
	}

	public String getStage() {
		return stage;
	}
}
