/*
 * Turns objects into XML and back. Reader and writer strategies are picked from a type's ClassInfo
 * category. readObject runs a per-thread SAX parser with a fresh NamespaceManager and a root
 * reader as content handler. writeObject first declares every needed namespace, then opens the
 * prefix mappings, writes through the root writer and closes the mappings. The stream and Writer
 * overloads only wrap their argument and delegate to the InputSource and ContentHandler forms.
 */
package com.calvitia.xml.object;

import com.calvitia.xml.object.impl.BasicXmlObjectReader;
import com.calvitia.xml.object.impl.BasicXmlObjectWriter;
import com.calvitia.xml.object.impl.BinaryXmlObjectReader;
import com.calvitia.xml.object.impl.BinaryXmlObjectWriter;
import com.calvitia.xml.object.impl.CollectionXmlObjectReader;
import com.calvitia.xml.object.impl.CollectionXmlObjectWriter;
import com.calvitia.xml.object.impl.DateXmlObjectReader;
import com.calvitia.xml.object.impl.DateXmlObjectWriter;
import com.calvitia.xml.object.impl.DefaultXmlObjectReader;
import com.calvitia.xml.object.impl.DefaultXmlObjectWriter;
import com.calvitia.xml.object.impl.MapXmlObjectReader;
import com.calvitia.xml.object.impl.MapXmlObjectWriter;
import com.calvitia.xml.object.impl.RootXmlObjectReader;
import com.calvitia.xml.object.impl.RootXmlObjectWriter;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlObjectFactory {

    private static Logger log = LoggerFactory.getLogger(XmlObjectFactory.class);

    /**
     * Prepended only by the OutputStream overload, which also fixes the encoding to UTF-8 to match
     * it.
     */
    private static char[] XML_DEC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".toCharArray();

    public static Attributes EMPTY_ATTRIBUTES = new AttributesImpl();

    /**
     * SAX readers are not meant for concurrent use, so each thread builds and keeps its own.
     */
    private static ThreadLocal<XMLReader> localReader = new ThreadLocal<XMLReader>() {

        @Override
        public XMLReader initialValue() {
            try {
                XMLReader reader = XMLReaderFactory.createXMLReader();
                // Do not resolve external entities from parsed documents
                try {
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    log.warn("Could not disable external entities on XML Reader", e);
                }
                return reader;
            } catch (SAXException e) {
                log.error("Error configuring XML Reader", e);
                // A null result is kept as this thread's value, so creation is not retried on that
                // thread.
                return null;
            }
        }
    };

    /**
     * Order matters: ClassInfo marks byte[] as an array and so as a collection, so it must be
     * tested before the collection case. For example, Integer is basic, byte[] is binary,
     * ArrayList is a collection, HashMap is a map and Date is a date; any other class falls
     * through to the default reader.
     */
    @SuppressWarnings("unchecked")
    public static <T> XmlObjectReader<T> getXmlObjectReader(final Class<T> type) throws InstantiationException, IllegalAccessException {
        ClassInfo info = ClassInfo.get(type);

        if (info.isBasic()) {
            return new BasicXmlObjectReader(type);
        } else if (info.isByteArray()) {
            return (XmlObjectReader<T>) new BinaryXmlObjectReader();
        } else if (info.isCollection()) {
            return new CollectionXmlObjectReader(type);
        } else if (info.isMap()) {
            return (XmlObjectReader<T>) new MapXmlObjectReader(type);
        } else if (info.isDate()) {
            return new DateXmlObjectReader(type);
        } else {
            return (XmlObjectReader<T>) new DefaultXmlObjectReader(type);
        }
    }

    /**
     * Uses the same category order as getXmlObjectReader, so a type gets the writer matching the
     * reader chosen there.
     */
    @SuppressWarnings("unchecked")
    public static <T> XmlObjectWriter<T> getXmlObjectWriter(final Class<T> type) {
        ClassInfo info = ClassInfo.get(type);
        if (info.isBasic()) {
            return new BasicXmlObjectWriter();
        } else if (info.isByteArray()) {
            return (XmlObjectWriter<T>) new BinaryXmlObjectWriter();
        } else if (info.isCollection()) {
            return new CollectionXmlObjectWriter();
        } else if (info.isMap()) {
            return (XmlObjectWriter<T>) new MapXmlObjectWriter();
        } else if (info.isDate()) {
            return new DateXmlObjectWriter();
        } else {
            return new DefaultXmlObjectWriter();
        }
    }

    public static Object readObject(final InputStream stream) throws IOException, SAXException {
        return readObject(new InputSource(new BufferedInputStream(stream)));
    }

    public static Object readObject(final Reader reader) throws IOException, SAXException {
        return readObject(new InputSource(reader));
    }

    public static Object readObject(final InputSource source) throws IOException, SAXException {
        XMLReader reader = localReader.get();

        // A new manager per call keeps prefixes from one document out of the next; the reused
        // parser only has its content handler replaced.
        NamespaceManager manager = new NamespaceManager();
        RootXmlObjectReader xmlObject = new RootXmlObjectReader();
        xmlObject.setNamespaceManager(manager);

        reader.setContentHandler(xmlObject);
        reader.parse(source);

        // The root reader holds the result only after parse has returned.
        return xmlObject.getObject();
    }

    public static void writeObject(final Object object, final OutputStream out) throws IOException, SAXException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write(XML_DEC);
        writeObject(object, writer);
        // Flushed but not closed, so the caller still owns and closes the stream.
        writer.flush();
    }

    public static void writeObject(final Object object, final Writer writer) throws SAXException {
        XMLWriter xwriter = new XMLWriter();
        xwriter.setWriter(writer);
        writeObject(object, xwriter);
    }

    public static void writeObject(final Object object, final ContentHandler handler) throws SAXException {
        NamespaceManager manager = new NamespaceManager();
        RootXmlObjectWriter rootWriter = new RootXmlObjectWriter();
        // declare must walk the whole object before startPrefixMapping, since only packages
        // declared by then get a prefix mapping.
        rootWriter.declare(object, manager);
        manager.startPrefixMapping(handler);
        rootWriter.write(object, handler, manager);
        manager.endPrefixMapping(handler);
    }
}
