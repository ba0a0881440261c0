/*
 * Builds a map from entry elements that each hold a key element followed by a value element. Entry
 * tags at depth 0 are handled here and everything inside them goes to one shared
 * RootXmlObjectReader; the first finished child becomes the key, the next the value, and the pair
 * is put when the entry closes.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectReader;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds map of key/value pairs one at time
 */
public class MapXmlObjectReader extends DefaultHandler implements
		XmlObjectReader<Map> {
	private Map map;
	private NamespaceManager manager;
	private RootXmlObjectReader delegate;
	private int delegateDepth = 0;
	private Object key;
	private Object value;

	public MapXmlObjectReader(Class type) throws InstantiationException,
			IllegalAccessException {
		// The target class must be a concrete Map with a no-argument constructor, or construction
		// throws.
		map = (Map) type.newInstance();
	}

	public Map getObject() {
		return map;
	}

	public void setNamespaceManager(NamespaceManager manager) {
		this.manager = manager;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		try {
			// Only entry tags seen outside an item are skipped; an element named entry nested
			// inside a key or value still goes to the delegate.
			if ("entry".equals(localName) && delegateDepth == 0) {
				return;
			}
			if (delegate == null) {
				delegate = new RootXmlObjectReader();
				delegate.setNamespaceManager(manager);
			}

			delegateDepth++;
			delegate.startElement(uri, localName, qName, atts);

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
			if ("entry".equals(localName) && delegateDepth == 0) {
				// Entry complete: store the collected key/value pair.
				map.put(key, value);
				key = null;
				// Clearing both means an entry with a single child stores its key with a null
				// value.
				value = null;
				return;
			}
			if (delegate != null) {
				delegate.endElement(uri, localName, qName);
				delegateDepth--;
				if (delegateDepth == 0) {
					if (key == null) {
						key = delegate.getObject();
					} else {
						value = delegate.getObject();
					}
					delegate.reset();
				}
			}
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

}
