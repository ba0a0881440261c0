/*
 * Log entry that, when replayed, adds its value to a property on a metadata target; on the wire it
 * uses the shared property-and-value layout with entry type ADD.
 */
package com.calvitia.metadata.log;

import com.calvitia.metadata.Property;
import com.calvitia.metadata.TakesMetadata;

import java.io.IOException;

public class AddLogEntry<T> extends AbstractPropertyLogEntry {

    public AddLogEntry() {
    }

    public AddLogEntry(final Property property, final Object value) {
        super(property, value);
    }

    @Override
    public int getType() {
        return LogEntry.ADD;
    }

    @Override
    public void applyTo(final TakesMetadata metadata) throws IOException {
        metadata.addValue(property, value);
    }
}
