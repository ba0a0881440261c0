/*
 * Encodes a byte array as Base64 and emits it as a single characters event; declare does nothing
 * because raw bytes add no namespace.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectWriter;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes base64 encoded byte content for binary data
 */
public class BinaryXmlObjectWriter implements XmlObjectWriter<byte[]>{

	public void declare(byte[] object, NamespaceManager manager)
			throws SAXException {
		// Not implemented
	}

	public void write(byte[] object, ContentHandler handler,
			NamespaceManager manager) throws SAXException {
		byte[] encoded = Base64.encodeBase64(object);
		int len = encoded.length;
		char[] chars = new char[len];
		for (int i = 0; i < len; i++) {
			// Base64 output bytes are ASCII, so casting each one to char gives the same text.
			chars[i] = (char) encoded[i];
		}
		handler.characters(chars, 0, len);
	}

}
