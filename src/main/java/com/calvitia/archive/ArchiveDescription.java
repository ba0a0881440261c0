/*
 * Holds an archive's metadata as a plain bean of title, description, creator, dates, version and
 * item count. It moves that bean to and from XML through XmlObjectFactory: read parses a stream
 * into a new instance, and write serializes this one. Both turn the factory's SAXException into an
 * IOException, so callers deal with one exception type.
 */
package com.calvitia.archive;

import com.calvitia.xml.object.XmlObjectFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.xml.sax.SAXException;

/**
 * Describes an archive: its title, who made it and when, and how many items it holds.
 *
 */
public class ArchiveDescription {
    private String title;
    private String description;
    private String creator;
    private Date created;
    private Date modified;
    private int version;
    private int count;

    public static ArchiveDescription read(InputStream stream) throws IOException {
        try {
            // The cast assumes the stream holds an ArchiveDescription; any other object the
            // factory returns makes this throw ClassCastException, not IOException.
            return (ArchiveDescription) XmlObjectFactory.readObject(stream);
        } catch (SAXException e) {
            // Only the message is carried over; the SAXException is not attached as the cause.
            throw new IOException(e.getMessage());
        }
    }

    public void write(OutputStream stream) throws IOException {
        try {
            XmlObjectFactory.writeObject(this, stream);
        } catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
