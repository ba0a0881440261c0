package com.calvitia.archive.analyzer.msoffice;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the cell values of a worksheet (xl/worksheets/sheetN.xml): the v element of each cell,
 * or the text of an inline string.
 */
public class ExcelSheetContentHandler extends DefaultHandler {

	ExcelSheet sheet = new ExcelSheet();

	String type;
	StringBuffer buffer;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("row".equals(localName)) {
			sheet.addRow();
		} else if ("c".equals(localName)) {
			type = attributes.getValue("t");
		} else if ("v".equals(localName) || ("t".equals(localName) && "inlineStr".equals(type))) {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (buffer != null && ("v".equals(localName) || "t".equals(localName))) {
			sheet.addCell(type, buffer.toString());
			buffer = null;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		if (buffer != null) {
			buffer.append(ch, start, length);
		}
	}
}
