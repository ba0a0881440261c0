/*
 * Runs UITask objects in two phases. prep runs on a pool of low-priority background threads, then
 * the task's run method runs on the Swing event thread through invokeAndWait, which holds the pool
 * thread until the UI work ends. A single private instance owns the pool and shuts it down on a
 * ShutdownEvent.
 */
package com.calvitia.desktop.activity;

import com.calvitia.desktop.event.ShutdownEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import javax.swing.SwingUtilities;

import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIService {
	private static Logger log = LoggerFactory.getLogger(UIService.class);
	
	private static UIService instance = new UIService();
	
	private ThreadPoolExecutor executor;
	
	private UIService() {
		int cpus = Runtime.getRuntime().availableProcessors();
		// For example, 4 processors give 12 threads.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(cpus * 3, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.MIN_PRIORITY);
				t.setName("UIService " + t.getName());
				return t;
			}
		});
		AnnotationProcessor.process(this);
	}
	
	@EventSubscriber(eventClass = ShutdownEvent.class, eventServiceName = "CalviTiaEventService")
    @SuppressWarnings("unused") //Called via EventService.subscribe
    protected void registerShutdown(final ShutdownEvent event) {
		executor.shutdownNow();
	}
	
	public static Future submit(UITask task) {
		return instance.executor.submit(new UIRunnable(task));
	}
	
	private static class UIRunnable implements Runnable {
		private UITask task;
		
		public UIRunnable(UITask task) {
			this.task = task;
		}
		
		public void run() {
			try {
				task.prep();
			} finally {
				try {
					// An exception thrown by run arrives wrapped and is logged. An interrupt while
					// waiting is ignored.
					SwingUtilities.invokeAndWait(task);
				} catch (InterruptedException ie) {
					
				} catch (Exception e) {
					log.error("UI background task error", e);
				}
			}
		}
	}
}
