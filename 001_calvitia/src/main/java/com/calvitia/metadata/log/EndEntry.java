/*
 * Marker entry ending a log: it writes only the header byte and reads nothing after it, so it
 * holds no state.
 */
package com.calvitia.metadata.log;

import java.io.DataInputStream;
import java.io.IOException;

public class EndEntry extends LogEntry {

    @Override
    public int getType() {
        return LogEntry.END;
    }

    @Override
    public int getValueType() {
        return 0;
    }

    @Override
    protected LogEntry readValues(final DataInputStream dis, final int valueType) throws IOException {
        return this;
    }
}
