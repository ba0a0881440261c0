/*
 * SAX handler that builds a T from parse events.
 */
package com.calvitia.xml.object;

import org.xml.sax.ContentHandler;

public interface XmlObjectReader<T> extends ContentHandler {

    T getObject();

    void setNamespaceManager(NamespaceManager manager);
}
