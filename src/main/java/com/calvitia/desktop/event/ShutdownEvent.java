package com.calvitia.desktop.event;

/**
 * Published on the CalviTiaEventService when the JVM shuts down.
 */
public class ShutdownEvent {
}
