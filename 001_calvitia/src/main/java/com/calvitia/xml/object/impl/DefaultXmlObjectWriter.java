package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.ClassInfo;
import com.calvitia.xml.object.Namespace;
import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectFactory;
import com.calvitia.xml.object.XmlObjectWriter;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Default writer for all type not specifically handled. Iterates over class property defintions in class info and writes
 * corresponding xml element using class property name. Sets type attribute when property declared type does not match
 * runtime type.
 */
public class DefaultXmlObjectWriter implements XmlObjectWriter {

	private static Logger log = LoggerFactory.getLogger(DefaultXmlObjectWriter.class);

	/**
	 * Emits one element per property, named after the property. Null values are skipped entirely.
	 */
	@SuppressWarnings("unchecked")
	public void write(Object object, ContentHandler handler, NamespaceManager manager) throws SAXException {
		try {
			ClassInfo info = ClassInfo.get(object.getClass());
			Collection<ClassInfo.Property> properties = info.getProperties();
			for (ClassInfo.Property property : properties) {
				Object val = property.get(object);
				if (val != null) {
					Attributes atts = XmlObjectFactory.EMPTY_ATTRIBUTES;
					// The type attribute is left out when the declared type is primitive or the
					// runtime class equals it exactly. A subclass gets "prefix:SimpleName", the
					// form DefaultXmlObjectReader resolves. An empty prefix gives the bare simple
					// name.
					if (ClassInfo.get(property.getType()).isPrimitive() || val.getClass().equals(property.getType())) {
					} else {
						// Set attributes for type
						AttributesImpl attributes = new AttributesImpl();
						Namespace ns = manager.getNamespace(val.getClass());
						String qName = val.getClass().getSimpleName();
						if (!"".equals(ns.getPrefix())) {
							qName = ns.getPrefix() + ":" + qName;
						}
						attributes.addAttribute("", "type", "type", "", qName);
						atts = attributes;
					}
					handler.startElement("", property.getName(), property.getName(), atts);
					// The writer is chosen by the value's runtime class, not the declared type.
					XmlObjectWriter delegate = XmlObjectFactory.getXmlObjectWriter(val.getClass());
					delegate.write(val, handler, manager);
					handler.endElement("", property.getName(), property.getName());
				}
			}
		}
		catch(SAXException e) {
			throw e;
		}
		catch (Exception e) {
			log.error("Error during xml object write", e);
			throw new SAXException(e);
		}

	}

	/**
	 * Must use the same skip and type tests as write, so every prefix that write emits has already
	 * been declared with the manager.
	 */
	@SuppressWarnings("unchecked")
	public void declare(Object object, NamespaceManager manager) throws SAXException {
		ClassInfo info = ClassInfo.get(object.getClass());
		Collection<ClassInfo.Property> properties = info.getProperties();
		try {
			for (ClassInfo.Property property : properties) {
				Object val = property.get(object);
				if (val != null) {
					if (ClassInfo.get(property.getType()).isPrimitive() || val.getClass().equals(property.getType())) {
						// Use simple names since same as property type
					} else {
						// Use name with prefix for objects that are different than specified type
						manager.declare(val.getClass());
					}
					XmlObjectWriter delegate = XmlObjectFactory.getXmlObjectWriter(val.getClass());
					delegate.declare(val, manager);
				}
			}
		}
		catch(Exception e) {
			throw new SAXException(e);
		}

	}
}
