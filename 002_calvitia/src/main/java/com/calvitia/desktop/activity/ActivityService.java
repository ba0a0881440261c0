/*
 * Submits activities to a shared pool of low-priority threads, either at once, after a delay or
 * periodically, or runs them on the caller's thread. Each method wraps the executor's future in an
 * ActivityFuture, hands it to the activity through setFuture, and announces the submission on the
 * EventBus and the panel's activity monitor. A ShutdownEvent stops the pool.
 */
package com.calvitia.desktop.activity;

import com.calvitia.desktop.activity.event.ActivitySubmittedEvent;
import com.calvitia.desktop.event.ShutdownEvent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;

public class ActivityService {
	private ScheduledThreadPoolExecutor executor;
	
	/**
	 * Shared instance; the constructor is public, so other instances with their own pools can
	 * still be created.
	 */
	public static ActivityService instance = new ActivityService();
	
	public ActivityService() {
		// For example, 4 processors give 16 threads, each at minimum priority and with a prefixed
		// name.
		int cpus = Runtime.getRuntime().availableProcessors();
		executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(cpus * 4, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.MIN_PRIORITY);
				t.setName("ActivityService " + t.getName());
				return t;
			}
		});
		// Registers registerShutdown with the named event service.
		AnnotationProcessor.process(this);
	}
	
	/**
	 * Runs on the calling thread. Because setFuture runs before run(), call() passes its latch at
	 * once. get() then returns the result or rethrows the failure wrapped in ExecutionException.
	 */
	public <T> T doActivityBlocking(AbstractActivity<T> activity) throws InterruptedException, ExecutionException {
		FutureTask<T> future = new FutureTask<T>(activity);		
		ActivityFuture<T> aFuture = new ActivityFuture<T>(activity.getArchivePanel(), future, activity);
		activity.setFuture(aFuture);
		EventBus.publish(new ActivitySubmittedEvent<T>(aFuture));
		
		if (activity.getArchivePanel() != null) {
			activity.getArchivePanel().getActivityMonitorPanel().activitySubmitted(aFuture);
		}
		
		future.run();
		
		return future.get();
	}
	
	@SuppressWarnings("unchecked")
	public <V> Future<V> submit(AbstractActivity<V> activity) {	
		// The task is queued before setFuture is called, so a worker may enter call() first; the
		// activity's latch holds it until the future is set.
		Future<V> future = executor.submit((Callable<V>) activity);
		ActivityFuture<V> aFuture = new ActivityFuture<V>(activity.getArchivePanel(), future, activity);
		activity.setFuture(aFuture);
		EventBus.publish(new ActivitySubmittedEvent<V>(aFuture));
		
		if (activity.getArchivePanel() != null) {
			activity.getArchivePanel().getActivityMonitorPanel().activitySubmitted(aFuture);
		}
		
		return aFuture;
	}
	
	/**
	 * Reuses the same activity object. reset must come before submit so that the new run waits for
	 * its new future and its progress starts over.
	 */
	public <V> Future<V> retry(ActivityFuture<V> oldFuture) {
		AbstractActivity<V> activity = oldFuture.getActivity();
		activity.reset();
		return submit(activity);
	}
	
	@SuppressWarnings("unchecked")
	public <V> ScheduledFuture<V> schedule(AbstractActivity<V> activity, long delay, TimeUnit unit) {
		ScheduledFuture<V> future = executor.schedule((Callable<V>) activity, delay, unit);
		ScheduledActivityFuture<V> aFuture = new ScheduledActivityFuture<V>(activity.getArchivePanel(), future, activity);
		activity.setFuture(aFuture);
		EventBus.publish(new ActivitySubmittedEvent<V>(aFuture));
		
		if (activity.getArchivePanel() != null) {
			activity.getArchivePanel().getActivityMonitorPanel().activitySubmitted(aFuture);
		}
		
		return aFuture;
	}
	
	@SuppressWarnings("unchecked")
	public ScheduledFuture<?> scheduleAtFixedRate(AbstractActivity activity, long initialDelay, long period, TimeUnit unit) {
		// Uses the Runnable overload, so each period invokes run(), which calls call(). The
		// returned ScheduledFuture is wrapped so it can serve as the activity's future.
		ScheduledFuture<?> future = executor.scheduleAtFixedRate(activity, initialDelay, period, unit);
		ScheduledActivityFuture<?> aFuture = new ScheduledActivityFuture(activity.getArchivePanel(), future, activity);
		activity.setFuture(aFuture);
		EventBus.publish(new ActivitySubmittedEvent<>(aFuture));
		
		if (activity.getArchivePanel() != null) {
			activity.getArchivePanel().getActivityMonitorPanel().activitySubmitted(aFuture);
		}
		
		return aFuture;
	}
	
	@SuppressWarnings("unchecked")
	public ScheduledFuture<?> scheduleWithFixedDelay(AbstractActivity activity, long initialDelay, long period, TimeUnit unit) {
		// Same as the fixed-rate case, but the period counts from the end of one run to the start
		// of the next.
		ScheduledFuture<?> future = executor.scheduleWithFixedDelay(activity, initialDelay, period, unit);
		ScheduledActivityFuture<?> aFuture = new ScheduledActivityFuture(activity.getArchivePanel(), future, activity);
		activity.setFuture(aFuture);
		EventBus.publish(new ActivitySubmittedEvent<>(aFuture));
		
		if (activity.getArchivePanel() != null) {
			activity.getArchivePanel().getActivityMonitorPanel().activitySubmitted(aFuture);
		}
		
		return aFuture;
	}
	
	public int getActiveCount() {
		return executor.getActiveCount();
	}
	
	@EventSubscriber(eventClass = ShutdownEvent.class, eventServiceName = "CalviTiaEventService")
    @SuppressWarnings("unused") //Called via EventService.subscribe
    protected void registerShutdown(final ShutdownEvent event) {
		// shutdownNow interrupts running activities; one waiting on its latch leaves through the
		// InterruptedException path of call().
		executor.shutdownNow();
	}
}
