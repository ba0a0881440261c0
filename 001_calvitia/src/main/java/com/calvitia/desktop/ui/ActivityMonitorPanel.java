/*
 * Swing panel that shows one progress row per activity future and a separate status area for file
 * analysis. Background code reports an activity's life through the activity callbacks. Each
 * callback checks whether it is on the event dispatch thread and, if not, re-posts itself with
 * invokeLater, so the activities map and the components are only touched on that thread.
 * activitySubmitted must come first for a future, because it creates and registers the row; later
 * callbacks for a future with no row do nothing. Rows leave the list through the Clear button,
 * which drops finished futures, or five seconds after success.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.activity.ActivityFuture;
import com.calvitia.desktop.activity.ScheduledActivityFuture;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ActivityMonitorPanel extends javax.swing.JPanel {

    /**
     * Maps each submitted future to its row; LinkedHashMap keeps submission order, so Clear walks
     * the futures oldest first. In the shown code it is read and written only on the event
     * dispatch thread.
     */
    Map<ActivityFuture<?>, ActivityProgressPane> activities = new LinkedHashMap<ActivityFuture<?>, ActivityProgressPane>();

	/**
	 * One background thread used only to delay the removal of succeeded rows; it never touches
	 * Swing itself and posts the actual removal back to the event dispatch thread.
	 */
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    
    /** Creates new form ActivityMonitorPanel */
    public ActivityMonitorPanel() {
        initComponents();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        clearActivityButton = new JButton();
        activityScrollPane = new JScrollPane();
        activityPanel = new JPanel();
        analysisPanel = new JPanel();
        analysisProgressBar = new JProgressBar();
        analysisStatusLabel = new JLabel();
        jLabel1 = new JLabel();

        setMinimumSize(new Dimension(140, 140));
        setPreferredSize(new Dimension(200, 188));

        clearActivityButton.setText("Clear");
        clearActivityButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clearActivityButtonActionPerformed(evt);
            }
        });

        activityScrollPane.setMinimumSize(new Dimension(40, 48));
        activityScrollPane.setPreferredSize(new Dimension(100, 250));

        activityPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4)
        );
        // Y_AXIS stacks the rows vertically; because rows are inserted at index 0, the newest
        // appears on top.
        activityPanel.setLayout(new BoxLayout(activityPanel, BoxLayout.Y_AXIS));
        activityScrollPane.setViewportView(activityPanel);

        analysisStatusLabel.setText("Analysis Complete");
        analysisStatusLabel.setMinimumSize(new Dimension(24, 14));

        GroupLayout analysisPanelLayout = new GroupLayout(analysisPanel);
        analysisPanel.setLayout(analysisPanelLayout);
        analysisPanelLayout.setHorizontalGroup(
            analysisPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(analysisPanelLayout.createSequentialGroup()
                .add(analysisPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(analysisProgressBar, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
                    .add(analysisStatusLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        analysisPanelLayout.setVerticalGroup(
            analysisPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(analysisPanelLayout.createSequentialGroup()
                .add(analysisStatusLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(analysisProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel1.setText("Activity");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jLabel1, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, 66, Short.MAX_VALUE)
                .add(clearActivityButton))
            .add(analysisPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(activityScrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                    .add(clearActivityButton))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(activityScrollPane, GroupLayout.DEFAULT_SIZE, 99, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(analysisPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
    }

    private void clearActivityButtonActionPerformed(ActionEvent evt) {
        // The keys are copied to an array first, because removing map entries while iterating the
        // live keySet would throw ConcurrentModificationException.
        ActivityFuture<?>[] futures = activities.keySet().toArray(new ActivityFuture<?>[0]);
        for (int i = 0; i < futures.length; i++) {
            ActivityFuture<?> future = futures[i];
            // Only futures that report done are dropped; running or pending ones keep their rows.
            if (future.isDone()) {
                ActivityProgressPane pane = activities.get(future);
                activityPanel.remove(pane);
                activities.remove(future);
            }
        }
        // Removing children does not re-lay out or redraw the container by itself, so both calls
        // are needed for the gap to close.
        activityScrollPane.revalidate();
        activityScrollPane.repaint();
        
    }

	/**
	 * Creates and registers the row for a new future. A plain future, or a scheduled one whose
	 * remaining delay is 0 ms or less, is shown at once. For example, a scheduled future still
	 * 3000 ms away is registered but stays hidden until activityStarted adds it.
	 */
	public void activitySubmitted(final ActivityFuture<?> future) {
		if(SwingUtilities.isEventDispatchThread()) {
            ActivityProgressPane pane = new ActivityProgressPane(future);
            activities.put(future, pane);
            if(!(future instanceof ScheduledActivityFuture) || ((ScheduledActivityFuture)future).getDelay(TimeUnit.MILLISECONDS) <= 0) {
            	activityPanel.add(pane, 0);
            	validate();
            }
		}
		else {
			// Called off the event dispatch thread: the same call is queued there, and the future
			// is final so the anonymous Runnable can capture it.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					activitySubmitted(future);
				}
			});
		}
	}

	/**
	 * Marks the row as running and makes sure it is shown, which covers rows held back by a
	 * scheduling delay in activitySubmitted.
	 */
	public void activityStarted(final ActivityFuture<?> future) {
		if(SwingUtilities.isEventDispatchThread()) {
            ActivityProgressPane pane = activities.get(future);
            if(pane != null) {
            	pane.started();
                // A row already in the list is left where it is; Container.add would otherwise
                // take it out and re-insert it at the top.
                if(!activityPanel.isAncestorOf(pane)) {
                	activityPanel.add(pane, 0);
                	validate();
                }
            }
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					activityStarted(future);
				}
			});
		}
	}

	/**
	 * Passes goal, progress and stage straight to the row, which decides between a determinate and
	 * an indeterminate bar.
	 */
	public void activityProgress(final ActivityFuture<?> future, final int goal, final int progress, final String stage) {
		if(SwingUtilities.isEventDispatchThread()) {
            ActivityProgressPane pane = activities.get(future);
            if(pane != null) {
            	pane.updateStatus(goal, progress, stage);
            }
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					activityProgress(future, goal, progress, stage);
				}
			});
		}
	}

	/**
	 * The row stays in the list after cancellation until Clear or its own Remove button takes it
	 * out.
	 */
	public void activityCancelled(final ActivityFuture<?> future) {
		if(SwingUtilities.isEventDispatchThread()) {
            ActivityProgressPane pane = activities.get(future);
            if(pane != null) {
            	pane.cancelled();
            }
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					activityCancelled(future);
				}
			});
		}
	}

	public void activityCancelling(final ActivityFuture<?> future) {
		if(SwingUtilities.isEventDispatchThread()) {
            ActivityProgressPane pane = activities.get(future);
            if(pane != null) {
            	pane.cancelling();
            }
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					activityCancelling(future);
				}
			});
		}
	}

	/**
	 * The error is handed to the row, which logs it and shows it in the bar's tooltip; the row is
	 * not removed automatically.
	 */
	public void activityError(final ActivityFuture<?> future, final Throwable error) {
		if(SwingUtilities.isEventDispatchThread()) {
            ActivityProgressPane pane = activities.get(future);
            if(pane != null) {
            	pane.error(error);
            }
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					activityError(future, error);
				}
			});
		}
	}

	/**
	 * Marks the row done, then removes it from the map and the list five seconds later.
	 */
	public void activitySuccess(final ActivityFuture<?> future) {
		if(SwingUtilities.isEventDispatchThread()) {
            final ActivityProgressPane pane = activities.get(future);
            if(pane != null) {
            	pane.success();
            	executor.schedule(new Runnable() {
					@Override
					public void run() {
						// The scheduler thread only queues the removal, so the map and the
						// components are still changed on the event dispatch thread alone.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								activities.remove(future);
								activityPanel.remove(pane);
				            	validate();
				            	repaint();
							}
						});
					}
				}, 5, TimeUnit.SECONDS);
            }
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					activitySuccess(future);
				}
			});
		}
	}
	
	/**
	 * The analysis status methods act only on the analysis label and bar and are independent of
	 * the activities map.
	 */
	public void analysisStarted() {
		if(SwingUtilities.isEventDispatchThread()) {
			analysisProgressBar.setIndeterminate(true);
			analysisStatusLabel.setText("Analyzing files");
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					analysisStarted();
				}
			});
		}
	}

	public void analysisStopped() {
		if(SwingUtilities.isEventDispatchThread()) {
			analysisProgressBar.setIndeterminate(false);
			analysisStatusLabel.setText("Analysis paused");
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					analysisStopped();
				}
			});
		}
	}

	public void analysisComplete() {
		if(SwingUtilities.isEventDispatchThread()) {
			analysisProgressBar.setIndeterminate(false);
			analysisStatusLabel.setText("Analysis complete");
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					analysisComplete();
				}
			});
		}
	}

    /**
     * Components created in initComponents and used by the callbacks above.
     */
    private JPanel activityPanel;
    private JScrollPane activityScrollPane;
    private JPanel analysisPanel;
    private JProgressBar analysisProgressBar;
    private JLabel analysisStatusLabel;
    private JButton clearActivityButton;
    private JLabel jLabel1;
	
}
