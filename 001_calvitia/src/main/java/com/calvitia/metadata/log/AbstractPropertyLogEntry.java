/*
 * Base for log entries that carry one property and one value. Writing emits the header byte, the
 * property name, then the value encoded by the property's value type; readValues mirrors this once
 * LogReader has consumed the header byte.
 */
package com.calvitia.metadata.log;

import com.calvitia.io.StreamUtil;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AbstractPropertyLogEntry<T> extends LogEntry {

    public Property<T> property;

    public T value;

    public AbstractPropertyLogEntry() {
    }

    public AbstractPropertyLogEntry(final Property<T> property, final T value) {
        this.property = property;
        this.value = value;
    }

    @Override
    public int getValueType() {
        return property.getValueType().getType();
    }

    @Override
    public void write(final DataOutputStream dos) throws IOException {
        super.write(dos);
        StreamUtil.writeString(property.getName(), dos);
        property.getValueType().writeValue(dos, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected LogEntry readValues(final DataInputStream dis, final int valueType) throws IOException {
        String fieldName = StreamUtil.readString(dis);
        // The value-type code comes from the low five header bits, so the value is decoded with
        // the same type that encoded it.
        ValueType<T> vt = (ValueType<T>) ValueType.get(valueType);
        property = Property.get(fieldName, vt);
        value = vt.readValue(dis);
        return this;
    }
}
