/*
 * Declares the email properties the analyzers share: isPartOf, a keyword holding a containing
 * item's hash, and full-text sender and recipient lists.
 */
package com.calvitia.archive.analyzer.email;

import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

public interface EmailSchema {
    public static Property<String> IS_PART_OF = new Property<String>("isPartOf", ValueType.KEYWORD);
    public static Property<String> SENDER = new Property<String>("sender", ValueType.TEXT);
    public static Property<String> RECIPIENT = new Property<String>("recipient", ValueType.TEXT);
}
