/*
 * Base of all metadata log entries, each starting with one header byte that packs the entry type
 * into the top three bits and the value-type code into the low five.
 */
package com.calvitia.metadata.log;

import com.calvitia.metadata.TakesMetadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class LogEntry {

    public static final int EOF = -1;

    public static final int UPDATE = 0;

    public static final int DELETE = 1;

    public static final int ADD = 2;

    public static final int SET = 3;

    public static final int REMOVE_VALUE = 4;

    public static final int REMOVE_VALUES = 5;

    public static final int END = 6;

    public abstract int getType();

    public abstract int getValueType();

    public void write(final DataOutputStream dos) throws IOException {
        // ADD (2) with value type 5 gives (2 << 5) | 5 = 69; value-type codes must stay below 32
        // or they spill into the type bits.
        dos.write((getType() << 5) | getValueType());
    }

    protected abstract LogEntry readValues(final DataInputStream dis, final int valueType) throws IOException;

    public void applyTo(final TakesMetadata metadata) throws IOException {
    }
}
