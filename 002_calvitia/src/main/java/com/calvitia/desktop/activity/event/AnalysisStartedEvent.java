package com.calvitia.desktop.activity.event;

/**
 * Empty marker event; receivers act on its type alone.
 */
public class AnalysisStartedEvent {

    public AnalysisStartedEvent() {
        // nothing to do
    }
}
