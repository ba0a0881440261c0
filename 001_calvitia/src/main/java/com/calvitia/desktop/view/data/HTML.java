/*
 * Shows an archived HTML record in a Swing panel in one of three modes: a rendered page, its
 * extracted text, or its raw source. prepare runs its setup once. It looks up an internalized copy
 * of the page through a hash stored in the record's metadata, keeps the extracted text, and then
 * builds the rendered view. Each view method swaps its own scroll pane in for the one in
 * currentView. The rendered panel is built once, cached in xhtmlPanel and reused, and the font
 * size methods affect it only after it exists.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.analyzer.html.CalviTiaUserAgent;
import com.calvitia.archive.analyzer.html.HTMLAnalyzer;
import com.calvitia.archive.analyzer.html.HTMLSchema;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.util.DesktopIntegration;
import com.calvitia.hash.Hash;

import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.TransformerHandler;

import org.ccil.cowan.tagsoup.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HTML extends ArchivedDataView {

    private static Logger log = LoggerFactory.getLogger(HTML.class);

    /**
     * Guards prepare so the layout, lookups and first render happen only once, however often
     * prepare is called.
     */
    boolean prepared = false;

    private HTMLTools tools;

    /**
     * The scroll pane now shown. Each view switch removes it before adding a new one; without this
     * the vertical BoxLayout would stack the views one under another.
     */
    private JComponent currentView;

    /**
     * Stays null until htmlView first finishes building a panel. Later calls reuse it, so the
     * parsed document and any font size change are kept.
     */
    private XHTMLPanel xhtmlPanel;

    /**
     * Extracted text taken from the TEXT metadata in prepare; internalized is the record named by
     * the INTERNALIZED hash, or null when there is none.
     */
    String text;
    ArchivedData internalized;

    protected HTML(ArchivedData data) {
        super(data);
        tools = new HTMLTools(this);
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public JComponent getTools() {
        return tools;
    }

    protected void htmlView() throws IOException, GeneralSecurityException, SAXException,
            ParserConfigurationException, TransformerConfigurationException {
        // Parsing and document setup run only on the first call; later calls only wrap the cached
        // panel in a new scroll pane.
        XHTMLPanel panel = xhtmlPanel;
        if (panel == null) {
            panel = new XHTMLPanel();

            // Disable text smoothing.
            panel.getSharedContext().getTextRenderer().setSmoothingThreshold(0);

            // set up user agent to use the CalviTia archive.
            panel.getSharedContext().setUserAgentCallback(new CalviTiaUserAgent(data.getArchive()));

            // Replace the default link listener with one that opens links in the desktop browser.
            for (Object listener : panel.getMouseTrackingListeners()) {
                // Every existing LinkListener is removed so that clicks reach only the listener
                // added below.
                if (listener instanceof LinkListener) {
                    panel.removeMouseTrackingListener((LinkListener) listener);
                }
            }
            // Resolves the clicked URI through the panel's user agent, so relative links resolve
            // against the document base before going to the desktop browser; any failure is only
            // logged.
            panel.addMouseTrackingListener(new LinkListener() {
                @Override
                public void linkClicked(BasicPanel panel, String uri) {
                    try {
                        DesktopIntegration.browseURI(new URI(panel.getSharedContext().getUac().resolveURI(uri)));
                    } catch (Exception e) {
                        log.error("Unable to open link " + uri, e);
                    }
                }
            });

            // The internalized copy comes first and is parsed as strict XML read as UTF-8.
            org.w3c.dom.Document dom = null;
            if (internalized != null) {
                InputStream is = internalized.getInputStream();
                if (is != null) {
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        // External general and parameter entities are switched off, so the parser
                        // does not load entity content from outside the stream.
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        // A parse error here propagates out of htmlView and skips the fallback
                        // below; prepare only logs it.
                        dom = db.parse(new InputSource(new InputStreamReader(is, "UTF-8")));
                    } finally {
                        is.close();
                    }
                }
            }
            // Fall back to inline processing
            if (dom == null) {
                // TagSoup turns possibly malformed HTML into SAX events, and the transformer
                // handler writes them as XHTML into the empty DOM. ignoreBogons makes it drop
                // elements it does not know.
                Parser parser = new Parser();

                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                dom = db.newDocument();

                parser.setFeature(Parser.ignoreBogonsFeature, true);
                TransformerHandler handler = HTMLAnalyzer.getXhtmlTransformerHandler();
                handler.setResult(new DOMResult(dom));
                parser.setContentHandler(handler);

                // With no stream the empty document is still handed to the panel.
                InputStream is = data.getInputStream();
                if (is != null)
                    try {
                        Reader reader;
                        // Without a CHARACTER_ENCODING value the reader uses the platform default
                        // charset.
                        String encoding = data.getValue(CHARACTER_ENCODING);
                        if (encoding != null) {
                            reader = new InputStreamReader(is, encoding);
                        } else {
                            reader = new InputStreamReader(is);
                        }
                        parser.parse(new InputSource(reader));
                    } finally {
                        is.close();
                    }
            }

            // The CONTEXT value serves as the base URL, so relative resources and links resolve
            // against the page's original location.
            String url = data.getValue(ArchiveSchema.CONTEXT);

            if (url != null) {
                panel.setDocument(dom, url);
            } else {
                panel.setDocument(dom);
            }

            xhtmlPanel = panel;
        }
        if (currentView != null) {
            remove(currentView);
        }

        // A new scroll pane is made on each call, but it always wraps the same cached panel.
        FSScrollPane scrollPane = new FSScrollPane(panel);

        add(scrollPane);
        currentView = scrollPane;
        revalidate();
        repaint();
    }

    /**
     * Does nothing until htmlView has built the panel; the same holds for the two methods below.
     */
    protected void increaseFontSize() {
        if (xhtmlPanel != null) {
            xhtmlPanel.incrementFontSize();
        }
    }

    protected void decreaseFontSize() {
        if (xhtmlPanel != null) {
            xhtmlPanel.decrementFontSize();
        }
    }

    protected void resetFontSize() {
        if (xhtmlPanel != null) {
            xhtmlPanel.resetFontSize();
        }
    }

    protected void textView() {
        JEditorPane textPane = new JEditorPane();
        textPane.setEditable(false);
        textPane.setMargin(new Insets(6, 6, 6, 6));
        JScrollPane scrollPane = new JScrollPane(textPane);
        textPane.setText(text);
        // Moves the caret back to the start so the pane opens at the top of the text.
        textPane.setCaretPosition(0);
        if (currentView != null) {
            remove(currentView);
        }
        add(scrollPane);
        currentView = scrollPane;
        revalidate();
        repaint();
    }

    /**
     * Reads the raw stream through a StyledEditorKit into a new document, so the markup shows as
     * plain text. The stream is closed in the finally block even if reading fails.
     */
    protected void sourceView() throws IOException, GeneralSecurityException, BadLocationException {
        JEditorPane textPane = new JEditorPane();
        textPane.setEditable(false);
        textPane.setMargin(new Insets(6, 6, 6, 6));
        JScrollPane scrollPane = new JScrollPane(textPane);
        String encoding = data.getValue(CHARACTER_ENCODING);

        InputStream is = null;
        if (is == null) {
            is = data.getInputStream();
        }

        try {
            EditorKit kit = new StyledEditorKit();
            javax.swing.text.Document doc = kit.createDefaultDocument();
            Reader reader;
            if (encoding != null) {
                reader = new InputStreamReader(is, encoding);
            } else {
                reader = new InputStreamReader(is);
            }
            textPane.setEditorKit(kit);
            textPane.setDocument(doc);
            // Inserts the whole stream at offset 0 of the new, empty document.
            kit.read(reader, doc, 0);
        } finally {
            is.close();
        }
        if (currentView != null) {
            remove(currentView);
        }
        textPane.setCaretPosition(0);
        add(scrollPane);
        currentView = scrollPane;
        revalidate();
        repaint();
    }

    /**
     * Returns an absolute context URI unchanged. A URI with no scheme is resolved against the
     * active tab's archive context. Returns null when there is no context.
     */
    protected URI getURI() throws URISyntaxException, IOException {
        String uri = data.getValue(CONTEXT);

        // there should always be a context for an HTML document, but in case there isn't...
        if (uri != null) {
            URI u = new URI(uri);
            if (u.getScheme() == null) {
                // use base URL of archive.
                URI base = CalviTiaFrame.instance.getActiveTab().getArchiveConfig().getContext();
                // The leading slash is dropped so the path resolves below the base path, not at
                // the host root: with a base path of /a/, "/x.html" becomes /a/x.html instead of
                // /x.html.
                if (uri.startsWith("/")) {
                    uri = uri.substring(1);
                }
                return base.resolve(uri);
            }
            return u;
        }
        return null;
    }

    /**
     * Sets a vertical BoxLayout, resolves the internalized record, reads the text and renders the
     * HTML view. Any exception is only logged, and since prepared is already true there is no
     * retry.
     */
    @Override
    public void prepare(int width, int height) {
        if (!prepared) {
            prepared = true;
            try {
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                String xhash = data.getValue(HTMLSchema.INTERNALIZED);
                if (xhash != null) {
                    internalized = data.getArchive().getArchivedData(new Hash(xhash));
                }

                text = data.getValue(TEXT);
                htmlView();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
