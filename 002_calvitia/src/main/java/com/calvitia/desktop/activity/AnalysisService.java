/*
 * Runs archive analyses for a queue of panels on one low-priority background thread, taking the
 * active panel first, and lets activities suspend that work. All state is static. managers holds
 * the panels still waiting, pauseCount counts pause calls not yet matched by resume, and
 * analyzing, runnable and future track the current run. A new run starts when a panel is queued or
 * the active panel changes, provided pauseCount is zero. pause cancels the current run, and the
 * resume that brings the count back to zero starts a new one.
 */
package com.calvitia.desktop.activity;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveManager;
import com.calvitia.desktop.activity.event.AnalysisCompleteEvent;
import com.calvitia.desktop.activity.event.AnalysisStartedEvent;
import com.calvitia.desktop.activity.event.AnalysisStoppedEvent;
import com.calvitia.desktop.ui.ArchivePanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bushe.swing.event.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalysisService {
	private static Logger log = LoggerFactory.getLogger(AnalysisService.class);
	
	/**
	 * Counts nested pauses: two activities running together raise it to 2, and analysis restarts
	 * only after both have resumed.
	 */
	private static AtomicInteger pauseCount = new AtomicInteger(0);
	/**
	 * Set when a run is submitted and cleared only by cancelAnalysis. A run that finishes by
	 * itself leaves it true, which startAnalysis covers by also checking future.isDone().
	 */
	private static AtomicBoolean analyzing = new AtomicBoolean(false);
	private static ArchivePanel active;
	private static Set<ArchivePanel> managers = Collections.synchronizedSet(new HashSet<ArchivePanel>());
	private static ExecutorService service = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setPriority(Thread.MIN_PRIORITY);
			t.setName("AnalysisService " + t.getName());
			return t;
		}
	});
	
	private static AnalysisRunnable runnable;
	private static Future future;
	
	private static AnalysisStartedEvent analysisStarted = new AnalysisStartedEvent();
	private static AnalysisStoppedEvent analysisStopped = new AnalysisStoppedEvent();
	private static AnalysisCompleteEvent analysisComplete = new AnalysisCompleteEvent();
	
	public static void analyze(ArchivePanel manager) {
		if (manager == null) {
			log.error("Null archive panel, cannot be analyzed", new Exception());
		} else {
			managers.add(manager);			
			if (pauseCount.get() == 0) {
				startAnalysis();
			}
		}
	}
	
	/**
	 * manager must not be null, since equals is called on it. A change of active panel cancels the
	 * current run and starts a new one, so the new panel is analyzed first.
	 */
	public static void setActive(ArchivePanel manager) throws IOException {
		if (!manager.equals(active)) {
			active = manager;
			cancelAnalysis();
			if (pauseCount.get() == 0) {
				startAnalysis();
			}
		}
	}
	
	public static void pause() {
		pauseCount.incrementAndGet();
		cancelAnalysis();
	}
	
	public static void resume() {
		if (pauseCount.decrementAndGet() == 0) {
			startAnalysis();
		}
	}
	
	private static void cancelAnalysis() {
		// compareAndSet lets only one caller cancel a given run. runnable and future were set when
		// analyzing became true.
		if (analyzing.compareAndSet(true, false)) {
			if (log.isDebugEnabled()) {
				log.debug("Cancelling analysis");
			}
			runnable.reset();
			// cancel(false) does not interrupt the thread; the run stops through the reset flag
			// and archive.cancelAnalyses instead.
			future.cancel(false);
		}
	}
	
	private static void startAnalysis() {
		// Starts when no run is marked as active, or when the marked run has already finished, for
		// example after it analyzed every queued panel.
		if (analyzing.compareAndSet(false, true) || (future != null && future.isDone())) {
			if (log.isDebugEnabled()) {
				log.debug("Starting analysis");
			}
			runnable = new AnalysisRunnable();
			future = service.submit(runnable);
		}
	}
	
	private static class AnalysisRunnable implements Runnable {
		private volatile boolean reset = false;
		private volatile Archive archive;
		
		public AnalysisRunnable() {
			
		}
		
		/**
		 * Called from the cancelling thread; the volatile fields make the flag and the current
		 * archive visible across threads.
		 */
		public void reset() {
			reset = true;  // will be checked by analysis runnable to break out early
			
			if (archive != null) {
				archive.cancelAnalyses();
			}
		}
		
		public void run() {
			try {
				EventBus.publish(analysisStarted);
				
				// Repeats while panels remain, including panels re-added because their analysis
				// did not complete.
				while (managers.size() > 0) {
					if (log.isDebugEnabled()) {
						log.debug("Starting analysis on " + managers.size() + " managers");
					}
					
					// Snapshot with the active panel first, so the loop can remove entries from
					// managers while it walks the list.
					ArrayList<ArchivePanel> mlist = new ArrayList<ArchivePanel>(managers.size() + 1);
					if (active != null && managers.contains(active)) {
						mlist.add(active);
					}
					
					for (ArchivePanel m : managers) {
						if (m != null && !m.equals(active)) {
							mlist.add(m);
						}
					}
					
					for (ArchivePanel panel : mlist) {						
						try {
							// Checked before each panel, so a cancel takes effect at the latest
							// when the current panel's analysis returns.
							if (reset) {
								EventBus.publish(analysisStopped);
								return;
							}
							
							// Removed before the analysis, so a panel queued again through
							// analyze() meanwhile stays for the next pass.
							managers.remove(panel);
							panel.getActivityMonitorPanel().analysisStarted();
							
							ArchiveManager manager = panel.getArchiveConfig().getArchiveManager();
							archive = manager.getArchive();
							
							if (log.isDebugEnabled()) {
								log.debug("Analyzing in " + manager.getId());
							}
							
							try {
								// A false result means the analysis did not finish, and the panel
								// is queued again for another pass.
								if (!archive.performAnalyses()) {
									if (log.isDebugEnabled()) {
										log.debug("Analysis incomplete, re-adding " + manager.getId());
									}
									managers.add(panel);
									panel.getActivityMonitorPanel().analysisStopped();
								} else {
									panel.getActivityMonitorPanel().analysisComplete();
								}
							} catch (Throwable th) {
								panel.getActivityMonitorPanel().analysisStopped();
								// Rethrown so the per-panel catch logs an Exception and moves on
								// to the next panel, while an Error reaches the outer catch and
								// ends the run with a stopped event.
								throw th;
							}
							
							panel.refresh();
						} catch (Exception e) {
							// Cleared so a later reset does not call cancelAnalyses on an archive
							// whose analysis failed.
							archive = null;
							log.error("Error during analysis", e);
						}				
					}
				}
				EventBus.publish(analysisComplete);
			} catch (Throwable e) {
				log.error("Error during analysis", e);
				EventBus.publish(analysisStopped);
			} finally {
				log.debug("Analysis runnable finished");
			}
		}
	}
}
