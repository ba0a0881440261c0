package com.calvitia.desktop.activity.event;

/**
 * Carries no data; only its type matters to a receiver.
 */
public class AnalysisCompleteEvent {

    public AnalysisCompleteEvent() {
        // nothing to do
    }
}
