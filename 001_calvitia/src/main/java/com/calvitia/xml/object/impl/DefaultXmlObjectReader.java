/*
 * Fills a new instance of the given class from child elements: each element name picks a ClassInfo
 * property, XmlObjectFactory supplies a reader for that property's type, and the value is set when
 * the element closes. While a delegate is active every event goes to it, and delegateDepth counts
 * elements nested inside the property element. Elements matching no property go to a
 * NullXmlObjectReader, which drops them.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.ClassInfo;
import com.calvitia.xml.object.Namespace;
import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectFactory;
import com.calvitia.xml.object.XmlObjectReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds object by setting values as read into writable object properties as defined in ClassInfo object
 */
public class DefaultXmlObjectReader extends DefaultHandler implements
		XmlObjectReader<Object> {

	private static Logger log = LoggerFactory
			.getLogger(DefaultXmlObjectReader.class);

	private ClassInfo<?> info;
	private Object object;
	private XmlObjectReader delegate;
	private ClassInfo.Property property;
	private int delegateDepth = 0;
	private NamespaceManager namespaceManager;

	public DefaultXmlObjectReader(Class type) throws InstantiationException,
			IllegalAccessException {
		info = ClassInfo.get(type);
		// The instance is created up front, so getObject returns it even when no elements are
		// read.
		object = info.newInstance();
	}

	public Object getObject() {
		return object;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		try {
			if (delegate == null) {
				property = info.getProperty(localName);
				if (property != null) {
					Class type;
					type = property.getType();
					// A "type" attribute overrides the declared type: "x:Foo" splits into prefix
					// "x" and name "Foo", and the class name is namespace x's package prefix plus
					// "Foo"; without a colon the prefix is "".
					String realType = atts.getValue("type");
					if (realType != null) {
						String prefix = "";
						String name = realType;
						int i = realType.indexOf(":");
						if (i > 0) {
							prefix = realType.substring(0, i);
							name = realType.substring(i + 1);
						}
						Namespace ns = namespaceManager.getNamespace(prefix);
						type = Class
								.forName(ns.getPackagePrefix().concat(name));
					}
					delegate = XmlObjectFactory.getXmlObjectReader(type);
					delegate.setNamespaceManager(namespaceManager);

				} else {
					// We got an element that doesn't match a property.
					delegate = new NullXmlObjectReader();
				}
			} else {
				// The property element itself is neither counted nor forwarded; only elements
				// nested inside it are.
				delegateDepth++;
				delegate.startElement(uri, localName, qName, atts);
			}

		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (delegate != null) {
			delegate.characters(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		try {
			if (delegate != null) {
				delegate.endElement(uri, localName, qName);
				// Depth 0 means the property's own closing tag: <name>Bob</name> sets "Bob" when
				// name ends, while in <addr><city/></addr> the end of city only brings depth from
				// 1 to 0.
				if (delegateDepth == 0) {
					if (delegate != null) {
						if (property != null) {
							property.set(object, delegate.getObject());
						}
						property = null;
						delegate = null;
					}
				} else {
					delegateDepth--;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new SAXException(e);
		}

	}

	public void setNamespaceManager(NamespaceManager namespaceManager) {
		this.namespaceManager = namespaceManager;

	}

	public NamespaceManager getNamespaceManager() {
		return namespaceManager;
	}

}
