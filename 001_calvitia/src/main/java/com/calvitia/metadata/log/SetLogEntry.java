/*
 * Log entry that, when replayed, sets a property on a metadata target to its value; it uses the
 * shared property-and-value wire layout with entry type SET.
 */
package com.calvitia.metadata.log;

import com.calvitia.metadata.Property;
import com.calvitia.metadata.TakesMetadata;

import java.io.IOException;

public class SetLogEntry<T> extends AbstractPropertyLogEntry {

    public SetLogEntry() {
    }

    public SetLogEntry(final Property property, final Object value) {
        super(property, value);
    }

    @Override
    public int getType() {
        return LogEntry.SET;
    }

    @Override
    public void applyTo(final TakesMetadata metadata) throws IOException {
        metadata.setValue(property, value);
    }
}
