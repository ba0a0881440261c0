/*
 * Log entry that, when replayed, removes a property with all its values from a metadata target. It
 * writes the header byte and the property name but no value; the value-type code still travels in
 * the header so reading can rebuild the same property.
 */
package com.calvitia.metadata.log;

import com.calvitia.io.StreamUtil;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.TakesMetadata;
import com.calvitia.metadata.ValueType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RemoveValuesEntry extends LogEntry {

    private Property property;

    public RemoveValuesEntry() {
    }

    public RemoveValuesEntry(final Property property) {
        this.property = property;
    }

    @Override
    public int getType() {
        return LogEntry.REMOVE_VALUES;
    }

    @Override
    public int getValueType() {
        return property.getValueType().getType();
    }

    @Override
    public void write(final DataOutputStream dos) throws IOException {
        super.write(dos);
        StreamUtil.writeString(property.getName(), dos);
    }

    @Override
    protected LogEntry readValues(final DataInputStream dis, final int valueType) throws IOException {
        String fieldName = StreamUtil.readString(dis);
        // Resolved so that Property.get receives the same name and value type the writer used.
        ValueType vt = ValueType.get(valueType);
        property = Property.get(fieldName, vt);
        return this;
    }

    @Override
    public void applyTo(final TakesMetadata metadata) throws IOException {
        metadata.remove(property);
    }
}
