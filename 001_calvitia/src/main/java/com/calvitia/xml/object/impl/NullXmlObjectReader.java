package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectReader;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Returns object always as null. Used for anything not directly used by the reader framework.
 */
public class NullXmlObjectReader extends DefaultHandler implements XmlObjectReader {

	/**
	 * Inherits the no-op SAX callbacks from DefaultHandler, so any nested elements and text are
	 * discarded.
	 */
	public NullXmlObjectReader() {
	}

	public void setNamespaceManager(NamespaceManager manager) {
	}

	public Object getObject() {
		return null;
	}
}
