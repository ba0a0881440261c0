/*
 * Handles the SAX events for one serialized object. The first element picks the class and gets
 * that class's reader, the events inside it go to that reader, and the root's end tag takes the
 * finished object. delegateDepth counts open elements below the root, so the root's own end tag is
 * told apart from nested ones. setNamespaceManager must be called before parsing, and reset before
 * reusing the handler for another document.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.ClassInfo;
import com.calvitia.xml.object.Namespace;
import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectFactory;
import com.calvitia.xml.object.XmlObjectReader;

import java.lang.reflect.Array;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one object from an element named after its class, resolving the class from the element's namespace, and
 * passes the element content to the reader of that class
 */
public class RootXmlObjectReader extends DefaultHandler implements XmlObjectReader {

	private static final String URI_PREFIX = "urn:java:";
	private static final String ARRAY_SUFFIX = "-array";

	private NamespaceManager manager;
	private XmlObjectReader delegate;
	/**
	 * Number of open elements inside the root; 0 means the next end tag closes the root.
	 */
	private int delegateDepth = 0;
	private Object object;

	public void setNamespaceManager(NamespaceManager manager) {
		this.manager = manager;
	}

	public Object getObject() {
		return object;
	}

	public void reset() {
		delegate = null;
		delegateDepth = 0;
		object = null;
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// Records every prefix mapping so that prefixed root names can be resolved below.
		manager.handleNamespaceMapping(prefix, uri);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (delegate == null) {
			try {
				delegate = XmlObjectFactory.getXmlObjectReader(resolve(uri, localName, qName));
			} catch (Exception e) {
				throw new SAXException(e);
			}
			// The root element's own start tag and attributes are not passed on; the delegate only
			// sees its content.
			delegate.setNamespaceManager(manager);
		} else {
			delegateDepth++;
			delegate.startElement(uri, localName, qName, atts);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (delegate != null) {
			delegate.characters(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (delegate == null) {
			return;
		}
		if (delegateDepth == 0) {
			// The root's end tag is not forwarded; the object is taken from the delegate instead.
			object = delegate.getObject();
		} else {
			delegateDepth--;
			delegate.endElement(uri, localName, qName);
		}
	}

	private Class resolve(String uri, String localName, String qName) throws ClassNotFoundException {
		String packagePrefix = "";
		if (uri != null && uri.startsWith(URI_PREFIX)) {
			// "urn:java:a.b" gives the package prefix "a.b."; "urn:java:" alone gives none, so the
			// class is looked up unqualified.
			packagePrefix = uri.substring(URI_PREFIX.length());
			if (packagePrefix.length() > 0) {
				packagePrefix = packagePrefix.concat(".");
			}
		} else {
			int i = qName.indexOf(':');
			// Other URIs fall back to the prefix of the qualified name, or the empty prefix for an
			// unprefixed name; an unknown prefix leaves no package prefix.
			Namespace ns = manager.getNamespace(i > 0 ? qName.substring(0, i) : "");
			if (ns != null) {
				packagePrefix = ns.getPackagePrefix();
			}
		}
		String name = localName == null || localName.length() == 0 ? qName.substring(qName.indexOf(':') + 1) : localName;
		int dimensions = 0;
		// "Item-array-array" gives the name "Item" and 2 dimensions; suffixes are stripped before
		// dashes become dollars.
		while (name.endsWith(ARRAY_SUFFIX)) {
			name = name.substring(0, name.length() - ARRAY_SUFFIX.length());
			dimensions++;
		}
		// A remaining dash names a nested class: "Outer-Inner" becomes "Outer$Inner".
		Class type = ClassInfo.forName(packagePrefix.concat(name.replace('-', '$')));
		for (int i = 0; i < dimensions; i++) {
			// Wraps the class one level per dimension, giving an array class such as Item[][].
			type = Array.newInstance(type, 0).getClass();
		}
		return type;
	}
}
