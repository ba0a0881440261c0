/*
 * Log entry recording the deletion of the item identified by a hash; on the wire it is the header
 * byte, with value type 0, followed by the hash.
 */
package com.calvitia.metadata.log;

import com.calvitia.hash.Hash;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DeleteEntry extends LogEntry {

    private Hash hash;

    public DeleteEntry() {
    }

    public DeleteEntry(final Hash hash) {
        this.hash = hash;
    }

    @Override
    public int getType() {
        return LogEntry.DELETE;
    }

    @Override
    public int getValueType() {
        // Zero because the entry carries no property value.
        return 0;
    }

    public Hash getHash() {
        return hash;
    }

    public void setHash(final Hash hash) {
        this.hash = hash;
    }

    @Override
    protected LogEntry readValues(final DataInputStream dis, final int valueType) throws IOException {
        this.hash = Hash.read(dis);
        return this;
    }

    @Override
    public void write(final DataOutputStream dos) throws IOException {
        super.write(dos);
        hash.write(dos);
    }
}
