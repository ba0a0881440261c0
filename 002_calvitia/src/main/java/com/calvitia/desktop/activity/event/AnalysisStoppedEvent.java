package com.calvitia.desktop.activity.event;

/**
 * Holds nothing; the class itself is the whole notification.
 */
public class AnalysisStoppedEvent {

    public AnalysisStoppedEvent() {
        // nothing to do
    }
}
