/*
 * Collects the Base64 text of one element and decodes it into a byte array when getObject is
 * called; null if no text arrived.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectReader;

import java.io.ByteArrayOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Returns binary data from Base64 encoded XML character data
 * 
 */
public class BinaryXmlObjectReader extends DefaultHandler implements
		XmlObjectReader<byte[]> {

	private ByteArrayOutputStream baos;

	public BinaryXmlObjectReader() {
	}

	public void setNamespaceManager(NamespaceManager manager) {
	}

	public byte[] getObject() {
		if (baos != null) {
			return Base64.decodeBase64(baos.toByteArray());
		}
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (baos == null) {
			baos = new ByteArrayOutputStream();
		}
		for (int i = 0; i < length; i++) {
			// Each char is written as its low byte, which keeps Base64 text intact because its
			// alphabet is ASCII.
			baos.write(ch[i + start]);
		}

	}

}
