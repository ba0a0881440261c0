package com.calvitia.desktop.activity;

import com.calvitia.desktop.DesktopFixture;
import com.calvitia.desktop.activity.event.AbstractActivityEvent;
import com.calvitia.desktop.activity.event.ActivityErrorEvent;
import com.calvitia.desktop.activity.event.ActivitySuccessEvent;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ArchivePanel;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

/**
 * Archive tabs in the test window of {@link DesktopFixture} (xvfb-run), folders under its temp user.home, and waiting
 * for activities the way the activity monitor hears of them.
 */
final class ActivityFixture {

    /**
     * frame() runs first, so the fixture is set up before its home is read. Folder names get a
     * random suffix, so equal names do not clash.
     */
    static File folder(String name) throws Exception {
        DesktopFixture.frame();
        return Files.createTempDirectory(DesktopFixture.home.toPath(), name).toFile();
    }

    /** A new unencrypted archive, with a folder backup unless backup is null, opened in a new tab as CreateArchiveDialog does. */
    static ArchivePanel openArchive(final String name, final File backup) throws Exception {
        final ArchiveConfig config = new ArchiveConfig(DesktopFixture.frame().getHomeArchiveManager());
        config.setLocalDirectory(folder(name).toURI());
        if (backup != null) {
            config.setRemoteDirectory(backup.toURI());
        }
        // A null key makes the archive unencrypted.
        config.setEncryption(null);
        config.setLabel(name);
        // The config is stored before the tab is added, as the dialog does.
        config.store();
        // The tab is added and initialised on the EDT.
        return DesktopFixture.edt(new Callable<ArchivePanel>() {
            public ArchivePanel call() throws Exception {
                ArchivePanel panel = DesktopFixture.frame().addTab(config, true);
                panel.init();
                return panel;
            }
        });
    }

    static void close(final ArchivePanel panel) throws Exception {
        if (panel != null) DesktopFixture.edt(new Callable<Object>() {
            public Object call() throws Exception {
                DesktopFixture.frame().closeTab(panel);
                return null;
            }
        });
    }

    /** Runs action, then waits for an activity of the given kind to end; returns its result or fails with its error. */
    static Object awaitActivity(final Class<?> kind, Callable<?> action) throws Exception {
        // One-element arrays mark success and two-element arrays mark an error. A null result
        // therefore stays apart from a failure.
        final BlockingQueue<Object[]> ended = new LinkedBlockingQueue<Object[]>();
        EventSubscriber<AbstractActivityEvent> subscriber = new EventSubscriber<AbstractActivityEvent>() {
            public void onEvent(AbstractActivityEvent event) {
                if (kind.isInstance(event.getFuture().getActivity())) {
                    if (event instanceof ActivitySuccessEvent) {
                        ended.add(new Object[] { ((ActivitySuccessEvent) event).getResult() });
                    } else if (event instanceof ActivityErrorEvent) {
                        ended.add(new Object[] { null, ((ActivityErrorEvent) event).getError() });
                    }
                }
            }
        };
        // Strong subscription keeps this local subscriber from being dropped while waiting. It
        // subscribes before action runs, so a quick activity is not missed.
        EventBus.subscribeStrongly(AbstractActivityEvent.class, subscriber);
        try {
            action.call();
            // Waits at most 60 s for the first activity of this kind to end. action's own return
            // value is ignored.
            Object[] end = ended.poll(60, TimeUnit.SECONDS);
            if (end == null) {
                throw new AssertionError(kind.getSimpleName() + " did not end");
            }
            if (end.length > 1) {
                throw new AssertionError(kind.getSimpleName() + " failed", (Throwable) end[1]);
            }
            return end[0];
        } finally {
            // The strong subscription would otherwise stay for the rest of the run.
            EventBus.unsubscribe(AbstractActivityEvent.class, subscriber);
        }
    }
}
