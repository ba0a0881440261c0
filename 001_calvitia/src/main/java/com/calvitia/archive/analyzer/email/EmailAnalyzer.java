/*
 * Parses an archived RFC 822 message with mime4j and records subject, date, sender, recipients and
 * a From/To summary on the item. It also adds context and ancestor values built from the first
 * sender. processEntity then walks the MIME tree depth-first: the first plain or HTML text part
 * fills the text property, and the first HTML part is also parsed into a DOM to internalize
 * resources and build a thumbnail. Image, audio, video and application parts go to handleBinary,
 * which writes each to the archive as its own linked, analyzed item. The address summary is
 * finally prepended to the body text.
 */
package com.calvitia.archive.analyzer.email;

import com.calvitia.archive.ArchiveOutputStream;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.archive.analyzer.html.HTMLAnalyzer;
import com.calvitia.archive.analyzer.html.HTMLHandler;
import com.calvitia.io.FileUtil;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.james.mime4j.field.address.Address;
import org.apache.james.mime4j.field.address.Mailbox;
import org.apache.james.mime4j.field.address.MailboxList;
import org.apache.james.mime4j.message.BinaryBody;
import org.apache.james.mime4j.message.Body;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.Entity;
import org.apache.james.mime4j.message.Message;
import org.apache.james.mime4j.message.Multipart;
import org.apache.james.mime4j.message.TextBody;
import org.apache.james.mime4j.parser.MimeEntityConfig;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class EmailAnalyzer extends DataAnalyzer implements EmailSchema {

    private static Logger log = LoggerFactory.getLogger(EmailAnalyzer.class);

    private static Query query = CONTENT_SUB_TYPE.getQuery("rfc822");

    @Override
    protected void doAnalysis(ArchivedData archivedData) throws Exception {

        // convert the archived data to a Message
        Message message;
        InputStream is = archivedData.getInputStream();
        try {
            MimeEntityConfig config = new MimeEntityConfig();
            // A non-positive limit turns off mime4j's line length check, so messages with very
            // long lines are not rejected.
            config.setMaxLineLen(-1);
            message = new Message(is, config);
        } finally {
            is.close();
        }

        // add subject
        String subject = message.getSubject();
        archivedData.setValue(TITLE, subject);

        // add date
        Date date = message.getDate();
        archivedData.setValue(DATE, date);

        // add from/to
        MailboxList from = message.getFrom();
        if (from != null && from.size() > 0) {
            Mailbox mb = from.get(0);
            String domain = mb.getDomain();
            String context = (domain == null) ? mb.getLocalPart() : mb.getLocalPart() .concat("@") .concat( domain.toLowerCase() );
            archivedData.addValue(ANCESTOR, "mail:");
            archivedData.addValue(ANCESTOR, "mail:".concat(context));
            archivedData.addValue(IO_PARENT, "mail:".concat(context));
            archivedData.addValue(CONTEXT, context);
        }

        // formatAddressList returns an empty string for a null list, so to.length() below cannot
        // fail.
        String sender = formatAddressList(from);
        String to = formatAddressList(message.getTo());
        archivedData.setValue(RECIPIENT, to);
        archivedData.setValue(SENDER, sender);

        // Only the summary truncates recipients, to the first 200 characters plus "..."; RECIPIENT
        // keeps the full list.
        String addresses = "From: " + sender + "\nTo: " + ( (to.length() > 200) ? to.substring(0, 200).concat("...") : to );
        archivedData.setValue(SUMMARY, addresses);

        // parse body content
        Body body = message.getBody();
        try {
            // The flag is shared through the recursive calls so only the first HTML part is
            // internalized and thumbnailed.
            AtomicBoolean foundHTML = new AtomicBoolean(false);
            processEntity(archivedData, message, foundHTML);

            String text = archivedData.getValue(TEXT);
            archivedData.setValue(TEXT, (text == null) ? addresses : addresses.concat("\n\n").concat(text) );

        } finally {
            // Releases the storage mime4j holds for the parsed parts, even when part processing
            // throws.
            body.dispose();
        }
    }


    /**
     * Recurses into multipart bodies in part order. For a leaf, whichever text/plain or text/html
     * part comes first fills TEXT, the HTML one through the handler's extracted text; later
     * text/plain parts are ignored. An HTML part is read twice through fresh readers, once for
     * text and once for the DOM. Leaves with no MIME type are skipped.
     */
    @SuppressWarnings("rawtypes")
    private void processEntity(ArchivedData archivedData, Entity entity, AtomicBoolean foundHTML) throws Exception {
        if( entity.isMultipart() ) {
            List<BodyPart> parts = ((Multipart)entity.getBody()).getBodyParts();
            for( BodyPart part : parts) processEntity(archivedData, part, foundHTML);
        } else {
            String mt = entity.getMimeType();
            if( mt != null ) {
                boolean hasText = archivedData.hasValue(TEXT);
                if( !hasText && entity.isMimeType("text/plain") ) {
                    TextBody textBody = (TextBody) entity.getBody();
                    String text = getText(textBody);
                    archivedData.setValue(TEXT, text);
                } else if( entity.isMimeType("text/html") ) {
                    if( !hasText ) {
                        Reader reader = ((TextBody) entity.getBody()).getReader();
                        try {
                            String text = HTMLAnalyzer.getHandler(reader).values.get(HTMLHandler.Tag.text);
                            archivedData.setValue(TEXT, text);
                        } finally {
                            reader.close();
                        }
                    }
                    
                    if( !foundHTML.get() ) {
                        foundHTML.set(true);
                        
                        // handle inline html
                        HTMLAnalyzer analyzer = new HTMLAnalyzer();
                        // The helper analyzer needs the inherited archive so internalized
                        // resources are written to the same archive as the email.
                        analyzer.setArchive(archive);
                        
                        // get dom
                        Reader reader = ((TextBody) entity.getBody()).getReader();
                        Document dom;
                        try {
                            dom = analyzer.getXHTML(reader);
                        } finally {
                            reader.close();
                        }
                        
                        // internalize images, etc...
                        analyzer.internalize(archivedData, dom, null);
                        
                        // create thumbnail
                        analyzer.generateThumbnail(archivedData, dom, null);
                    }
                } else if( mt.startsWith("image/") || mt.startsWith("audio/") || mt.startsWith("video/") || mt.startsWith("application/") ) {
                    handleBinary(archivedData, (BinaryBody) entity.getBody(), entity.getFilename(), entity.getMimeType());
                }
            }
        }
    }

    /**
     * Joins each address's display string with ", "; a null or empty list yields "".
     */
    private String formatAddressList(List<? extends Address> mailboxList) {
        StringBuilder builder = new StringBuilder();
        if (mailboxList != null) {
            for (int i = 0; i < mailboxList.size(); i++) {
                if (i > 0)
                    builder.append(", ");
                builder.append(mailboxList.get(i).getDisplayString());
            }
        }
        return builder.toString();
    }

    /**
     * Drains the decoded body through its reader in 1024-character chunks and returns the whole
     * text.
     */
    private String getText(TextBody text) throws IOException {
        CharArrayWriter writer = new CharArrayWriter();
        char[] buf = new char[1024];
        Reader reader = text.getReader();
        try {
            int c;
            while ((c = reader.read(buf)) != -1)
                writer.write(buf, 0, c);
        } finally {
            reader.close();
        }
        return writer.toString();
    }

    /**
     * Reads the email's contexts and ancestors first, then streams the part into a new archive
     * item and tags it with them. It also adds name, title, date, content type and a hash link to
     * the email, then analyzes and stores the item. Any exception cancels the output stream and is
     * rethrown.
     */
    private void handleBinary(ArchivedData ad, BinaryBody binary, String fileName, String mimeType) throws Exception {

        List<String> contexts = ad.getValues(CONTEXT);
        List<String> ancestors = ad.getValues(ANCESTOR);

        ArchiveOutputStream aos = ad.getArchive().getOutputStream();

        try {
            InputStream is = binary.getInputStream();
            try {
                FileUtil.write(is, aos);
                aos.close(false, true);
                ArchivedData part = aos.getArchivedData();
                try {
                    // When the archive already held these bytes, the derived marker is removed
                    // from the item.
                    if( aos.isPreExisting() ) part.remove(IS_DERIVED);
                    for(String c : contexts) part.addValue(CONTEXT, c);
                    for(String a : ancestors) part.addValue(ANCESTOR, a);

                    // Existing name, title and date values on the item are kept; the attachment
                    // filename and email date only fill gaps.
                    if( fileName != null ) {
                        if( !part.hasValue(NAME) ) part.setValue(NAME, fileName);
                        if( !part.hasValue(TITLE) ) part.setValue(TITLE, fileName);
                    }
                    if( !part.hasValue(DATE) ) part.setValue(DATE, ad.getValue(DATE));

                    if( mimeType != null ) {
                        // Example: "image/png; name=a.png" gives end 9 and slash 5, so type
                        // "image" and sub-type "png"; with no slash, or a slash after the
                        // semicolon, neither is set.
                        int end = mimeType.indexOf(";");
                        if( end==-1 ) end = mimeType.length();
                        int slash = mimeType.indexOf("/");
                        if( slash>0 && slash<end ) {
                            part.setValue(CONTENT_TYPE, mimeType.substring(0, slash));
                            part.setValue(CONTENT_SUB_TYPE, mimeType.substring(slash+1, end));
                        }
                    }

                    part.addValue(EmailSchema.IS_PART_OF, ad.getHash().toString());

                    // An analysis failure is logged and the attachment is still stored.
                    try {
                        part.getArchive().analyze( part );
                    } catch( Exception e ) {
                        log.error("Error analyzing attachment", e);
                    }

                    // Runs after analysis, so a title set by the filename or by analysis wins over
                    // the email subject.
                    if( !part.hasValue(TITLE) ) part.setValue(TITLE, ad.getValue(TITLE));
                    part.store();

                } finally {
                    // Unlocks the part whether storing succeeds or fails.
                    part.unlock();
                }
            } finally {
                is.close();
            }
        } catch( Exception e ) {
            aos.cancel();
            throw e;
        }
    }

    @Override
    protected Query getDataQuery() {
        return query;
    }

    @Override
    protected Integer getVersion() {
        return 1;
    }
}
