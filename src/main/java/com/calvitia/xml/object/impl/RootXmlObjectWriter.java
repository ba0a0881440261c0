/*
 * Emits one object as a start tag, then content from the class's own writer, then an end tag.
 * declare walks the same path to register namespaces with the manager. Arrays use the namespace of
 * their innermost component type.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.ClassInfo;
import com.calvitia.xml.object.Namespace;
import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectFactory;
import com.calvitia.xml.object.XmlObjectWriter;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes an object as an element named after its class in its package namespace, delegating its content. Null
 * objects are not written.
 */
public class RootXmlObjectWriter implements XmlObjectWriter {

	@SuppressWarnings("unchecked")
	public void write(Object object, ContentHandler handler, NamespaceManager manager) throws SAXException {
		if (object == null) {
			return;
		}
		String localName = ClassInfo.get(object.getClass()).getElementName();
		// Looks up by component type, so an Item[][] shares Item's namespace.
		Namespace ns = manager.getNamespace(componentType(object.getClass()));
		String uri = ns == null ? "" : ns.getUri();
		// No namespace or an empty prefix gives an unprefixed name; prefix "p" gives "p:" followed
		// by the element name.
		String qName = ns == null || "".equals(ns.getPrefix()) ? localName : ns.getPrefix() + ":" + localName;
		handler.startElement(uri, localName, qName, XmlObjectFactory.EMPTY_ATTRIBUTES);
		XmlObjectWriter writer = XmlObjectFactory.getXmlObjectWriter(object.getClass());
		writer.write(object, handler, manager);
		handler.endElement(uri, localName, qName);
	}

	@SuppressWarnings("unchecked")
	public void declare(Object object, NamespaceManager manager) throws SAXException {
		if (object == null) {
			return;
		}
		manager.declare(componentType(object.getClass()));
		XmlObjectWriter writer = XmlObjectFactory.getXmlObjectWriter(object.getClass());
		writer.declare(object, manager);
	}

	/**
	 * Strips every array level, so Item[][] becomes Item.
	 */
	private static Class componentType(Class type) {
		while (type.isArray()) {
			type = type.getComponentType();
		}
		return type;
	}
}
