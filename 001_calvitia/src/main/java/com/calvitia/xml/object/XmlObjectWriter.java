/*
 * Writes a T as SAX events; declare registers its namespaces before write runs.
 */
package com.calvitia.xml.object;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface XmlObjectWriter<T> {

    void write(T object, ContentHandler handler, NamespaceManager manager) throws SAXException;

    void declare(T object, NamespaceManager manager) throws SAXException;
}
