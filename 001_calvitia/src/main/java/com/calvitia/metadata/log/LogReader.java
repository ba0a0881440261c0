/*
 * Decodes one log entry per call from a stream, splitting the header byte into entry type and
 * value type and handing the rest of the stream to the matching entry's readValues.
 */
package com.calvitia.metadata.log;

import java.io.DataInputStream;
import java.io.IOException;

public class LogReader {

    private static EndEntry endEntry = new EndEntry();

    /**
     * Each entry type has one reused instance, so a later read of the same type overwrites the
     * entry returned earlier; finish using an entry before the next read.
     */
    private UpdateEntry updateEntry = new UpdateEntry();

    private DeleteEntry deleteEntry = new DeleteEntry();

    private AddLogEntry addEntry = new AddLogEntry();

    private SetLogEntry setEntry = new SetLogEntry();

    private RemoveLogEntry removeEntry = new RemoveLogEntry();

    private RemoveValuesEntry removeAllEntry = new RemoveValuesEntry();

    public LogEntry read(final DataInputStream dis) throws IOException {
        int type = dis.read();
        // End of stream is reported as the END entry rather than as an exception.
        if (type == LogEntry.EOF) {
            return endEntry;
        }
        // For header 69, 69 >>> 5 is 2 (ADD) and 69 & 0x1f is 5.
        int logtype = (type >>> 5) & 0x7;
        int valtype = type & 0x1f;
        switch (logtype) {
            case LogEntry.UPDATE:
                return updateEntry.readValues(dis, valtype);
            case LogEntry.DELETE:
                return deleteEntry.readValues(dis, valtype);
            case LogEntry.ADD:
                return addEntry.readValues(dis, valtype);
            case LogEntry.SET:
                return setEntry.readValues(dis, valtype);
            case LogEntry.REMOVE_VALUE:
                return removeEntry.readValues(dis, valtype);
            case LogEntry.REMOVE_VALUES:
                return removeAllEntry.readValues(dis, valtype);
            case LogEntry.END:
                return endEntry;
            default:
                throw new IOException("Corrupt log: byte does not represent a known entry type " + type);
        }
    }
}
