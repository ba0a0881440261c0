/*
 * Serializes SAX events as XML text, so anything that drives a ContentHandler can write a document
 * to a Writer. setWriter must be called before the first event. No XML declaration is written,
 * every element gets a separate end tag, and endDocument flushes the writer without closing it.
 * Prefix mappings from startPrefixMapping are held until the next startElement, which writes them
 * as xmlns attributes of that element.
 */
package com.calvitia.xml.object;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Writes SAX events as XML text to a Writer. Prefix mappings are declared on the next start tag.
 */
public class XMLWriter implements ContentHandler {

    /**
     * Destination of all output; it is flushed at endDocument but never closed here.
     */
    private Writer writer;

    /**
     * Prefix and URI pairs waiting for the next start tag, kept in the order they were reported.
     */
    private List<String[]> mappings = new ArrayList<String[]>();

    public void setWriter(final Writer writer) {
        this.writer = writer;
    }

    public void setDocumentLocator(final Locator locator) {
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
        try {
            writer.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
        mappings.add(new String[] {prefix, uri});
    }

    public void endPrefixMapping(final String prefix) throws SAXException {
    }

    public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
        try {
            writer.write('<');
            writer.write(name(localName, qName));
            for (String[] mapping : mappings) {
                // An empty prefix declares the default namespace with plain xmlns; prefix "p"
                // gives xmlns:p.
                writeAttribute(mapping[0].length() == 0 ? "xmlns" : "xmlns:" + mapping[0], mapping[1]);
            }
            // Cleared so that the declarations are not repeated on child elements.
            mappings.clear();
            for (int i = 0; i < atts.getLength(); i++) {
                // Attribute values are escaped in attribute mode.
                writeAttribute(name(atts.getLocalName(i), atts.getQName(i)), atts.getValue(i));
            }
            writer.write('>');
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        try {
            writer.write("</");
            writer.write(name(localName, qName));
            writer.write('>');
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        try {
            escape(ch, start, length, false);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Whitespace is written like any other character data.
     */
    public void ignorableWhitespace(final char[] ch, final int start, final int length) throws SAXException {
        characters(ch, start, length);
    }

    public void processingInstruction(final String target, final String data) throws SAXException {
        try {
            // A null or empty data part omits the separating space, giving <?target?>.
            writer.write("<?" + target + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void skippedEntity(final String name) throws SAXException {
    }

    /**
     * Prefers the qualified name, which carries the prefix, and falls back to the local name when
     * a parser reports no qName.
     */
    private String name(final String localName, final String qName) {
        return qName == null || qName.length() == 0 ? localName : qName;
    }

    private void writeAttribute(final String name, final String value) throws IOException {
        writer.write(' ');
        writer.write(name);
        writer.write("=\"");
        escape(value.toCharArray(), 0, value.length(), true);
        writer.write('"');
    }

    /**
     * Escapes markup characters; attribute mode also escapes the double quote that delimits
     * values, along with newline and tab.
     */
    private void escape(final char[] ch, final int start, final int length, final boolean attribute) throws IOException {
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            switch (c) {
            case '&':
                writer.write("&amp;");
                break;
            case '<':
                writer.write("&lt;");
                break;
            case '>':
                writer.write("&gt;");
                break;
            // Written as a character reference because parsers normalize line ends, which would
            // turn a literal carriage return into a newline.
            case '\r':
                writer.write("&#13;");
                break;
            case '"':
                writer.write(attribute ? "&quot;" : "\"");
                break;
            case '\n':
            case '\t':
                // In an attribute value a literal newline or tab would be read back as a space, so
                // it is written as a reference: a tab becomes &#9;.
                if (attribute) {
                    writer.write("&#" + (int) c + ";");
                } else {
                    writer.write(c);
                }
                break;
            default:
                writer.write(c);
            }
        }
    }
}
