/*
 * Log entry that, when replayed, removes one specific value from a property on a metadata target;
 * it uses the shared property-and-value wire layout with entry type REMOVE_VALUE.
 */
package com.calvitia.metadata.log;

import com.calvitia.metadata.Property;
import com.calvitia.metadata.TakesMetadata;

import java.io.IOException;

public class RemoveLogEntry<T> extends AbstractPropertyLogEntry {

    public RemoveLogEntry() {
    }

    public RemoveLogEntry(final Property property, final Object value) {
        super(property, value);
    }

    @Override
    public int getType() {
        return LogEntry.REMOVE_VALUE;
    }

    @Override
    public void applyTo(final TakesMetadata metadata) throws IOException {
        metadata.remove(property, value);
    }
}
