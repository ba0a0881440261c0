/*
 * Shows one page of an archived PDF as an image through the base image view, with the page number
 * kept in step with PDFTools. The document is loaded lazily and decrypted with the current
 * password if it is encrypted. Failing that, it tries a password from the home archive's metadata
 * for this record's hash. If neither works, a PDFPassword prompt takes the place of the scroll
 * pane, and pdfDecrypted puts the scroll pane back once a password is accepted.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.archive.ArchivedData;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.util.HomeArchivePDFPasswordProvider;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JComponent;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDF extends AbstractImageView {

    private static final Logger log = LoggerFactory.getLogger(PDF.class);

    /**
     * The first password tried. It is replaced when the metadata password works or when
     * pdfDecrypted is called.
     */
    private String password = "";
    private PDFTools tools;

    /**
     * Loaded on demand inside the synchronized getDocument, and set back to null by close.
     */
    private volatile PDDocument document;

    /**
     * One-based page number, hence the get(page - 1) in getImage.
     */
    private int page = 1;

    PDFPassword pdfp;

    protected PDF(ArchivedData data) {
        super(data);
        // PDF pages open fitted to the view's width.
        zoom = Zoom.FIT_WIDTH;
        tools = new PDFTools(this);
    }

    @Override
    protected BufferedImage getImage() throws Exception {
        return ((PDPage) getDocument().getDocumentCatalog().getAllPages().get(page - 1)).convertToImage();
    }

    /**
     * Stores the new page and has the base view render it again.
     */
    protected void setPage(int page) {
        this.page = page;
        reloadImage();
    }

    protected int getPage() {
        return this.page;
    }

    protected synchronized PDDocument getDocument() {
        if (document == null) {
            try {
                InputStream is = data.getInputStream();
                try {
                    // The document is assigned before decryption, so once load succeeds this field
                    // is no longer null even if decryption then fails.
                    document = PDDocument.load(is);
                    if (document.isEncrypted()) {
                        try {

                            document.decrypt(password);
                        } catch (CryptographyException e) {
                            // see if password is in metadata.
                            String pw = CalviTiaFrame.instance.getHomeArchiveManager().getMetadataValue(data.getHash(),
                                    HomeArchivePDFPasswordProvider.PDF_PASSWORD_PROPERTY);
                            if (pw != null) {
                                document.decrypt(pw);
                                password = pw;
                            } else {
                                // With no stored password, the original exception goes on to the
                                // outer handler, which shows the prompt.
                                throw e;
                            }
                        }
                    }
                    // The tools are given the page count and current page only after loading and
                    // any decryption succeed.
                    tools.setPageCount(document.getNumberOfPages());
                    tools.setPage(page);
                } finally {
                    is.close();
                }
            } catch (CryptographyException ce) {
                // ask the user for the password
                if (pdfp == null) {
                    pdfp = new PDFPassword(this);
                    remove(scrollPane);
                    add(pdfp, 0);
                }

            } catch (Exception e) {
                log.error("Error parsing PDF", e);
            }
        }
        return document;
    }

    /**
     * Works on the already loaded document: it saves the password, swaps the prompt back out for
     * the scroll pane at index 0, and refreshes the page count and current page in the tools.
     */
    protected void pdfDecrypted(String password) {
        this.password = password;
        remove(pdfp);
        pdfp = null;
        add(scrollPane, 0);
        tools.setPageCount(document.getNumberOfPages());
        tools.setPage(page);
        revalidate();
        repaint();

    }

    @Override
    public JComponent getTools() {
        return tools;
    }

    @Override
    public void close() {
        // Closes the document, ignoring any IOException, and clears the field, so a later
        // getDocument would load it again.
        super.close();
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                // ignore.
            }
            document = null;
        }
    }

}
