/*
 * Extracts text, document information and a first-page thumbnail from PDF data. An encrypted
 * document is decrypted with the password from the optional provider, or with an empty string when
 * there is none. Title, author, creator, producer, keywords, subject and date go onto the source
 * entry. The first page is rendered, scaled and written as a JPEG into a new archive entry that
 * records the source's hash. The source entry then gets the thumbnail's hash. The input stream and
 * the document are closed in nested finally blocks, even when a step throws.
 */
package com.calvitia.archive.analyzer.pdf;

import com.calvitia.archive.ArchiveOutputStream;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.archive.analyzer.image.ImageAnalyzer;
import com.calvitia.archive.analyzer.image.ImageSchema;
import com.calvitia.archive.analyzer.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.search.Query;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;

public class PDFAnalyzer extends DataAnalyzer implements ImageSchema
{
	/**
	 * Built from CONTENT_SUB_TYPE with the value "pdf" and handed out by getDataQuery.
	 */
	final static Query query = CONTENT_SUB_TYPE.getQuery("pdf");

	/**
	 * Held around scaling and JPEG encoding, so one instance writes one thumbnail at a time.
	 */
	ReentrantLock imageLock = new ReentrantLock();

	/**
	 * Optional; when unset, encrypted documents are decrypted with an empty password.
	 */
	PasswordProvider passwordProvider;

	public void setPasswordProvider(PasswordProvider passwordProvider)
	{
		this.passwordProvider = passwordProvider;
	}

	protected void doAnalysis(ArchivedData archivedData) throws Exception
	{
		InputStream is = archivedData.getInputStream();
		try
		{
			PDDocument pdoc = PDDocument.load(is);
			try
			{
				if (pdoc.isEncrypted())
				{
					String password = passwordProvider == null ? null : passwordProvider.getPassword(archivedData);
					pdoc.decrypt(password == null ? "" : password);
				}
				PDFTextStripper stripper = new PDFTextStripper();
				archivedData.setValue(TEXT, stripper.getText(pdoc));

				PDDocumentInformation info = pdoc.getDocumentInformation();

				String title = info.getTitle();
				if (isNotEmpty(title)) archivedData.setValue(TITLE, title);

				String author = info.getAuthor();
				if (isNotEmpty(author)) archivedData.setValue(CREATOR, author);

				String creator = info.getCreator();
				if (isNotEmpty(creator)) archivedData.setValue(GENERATOR, creator);

				String producer = info.getProducer();
				// When both creator and producer are present, GENERATOR is set twice, and the
				// producer is set last.
				if (isNotEmpty(producer)) archivedData.setValue(GENERATOR, producer);

				String keywords = info.getKeywords();
				if (isNotEmpty(keywords))
				{
					// Splits on runs of characters that are not letters, marks, digits or
					// underscore, so "pdf, java; tools" gives pdf, java and tools. A leading
					// separator yields an empty first element, which the length check skips.
					String[] ks = keywords.split("[^\\p{L}\\p{M}\\p{N}_]+");
					for (String k : ks)
					{
						k = k.trim();
						if (k.length() > 0) archivedData.addValue(KEYWORD, k);
					}
				}

				String subject = info.getSubject();
				if (isNotEmpty(subject)) archivedData.setValue(SUBJECT, subject);

				// prefer the modification date, fall back to the creation date
				Calendar date = info.getModificationDate();
				if (date == null) date = info.getCreationDate();
				if (date != null)
					archivedData.setValue(DATE, date.getTime());

				// Only the first page is rendered; a document with no pages makes get(0) throw and
				// ends the analysis.
				BufferedImage bi = ((PDPage)pdoc.getDocumentCatalog().getAllPages().get( 0 )).convertToImage();

				// create thumbnail
				ArchiveOutputStream aos = archive.getOutputStream();

				final int width;
				final int height;
				imageLock.lock();
				try
				{
					// Width and height are read from the scaled image before it and the page image
					// are flushed.
					BufferedImage thumb = ImageUtil.scaleToSize(bi, 124, ImageAnalyzer.thumbHeight);
					width = thumb.getWidth();
					height = thumb.getHeight();
					bi.flush();
					bi = null;
					ImageUtil.writeJPEG(thumb, aos, 0.87f);
					thumb.flush();
					thumb = null;
				}
				catch (Exception e)
				{
					// The output stream is cancelled and the error rethrown, so no thumbnail
					// metadata is stored.
					aos.cancel();
					throw e;
				}
				finally
				{
					imageLock.unlock();
				}
				// The thumbnail's metadata is filled in and stored only after the stream is closed
				// and its entry obtained.
				aos.close(false);
				ArchivedData thumbData = aos.getArchivedData();
				thumbData.setValue(CONTENT_TYPE, "image");
				thumbData.setValue(CONTENT_SUB_TYPE, "jpeg");
				thumbData.setValue(WIDTH, width);
				thumbData.setValue(HEIGHT, height);
				thumbData.setValue(FORMAT, "JPEG");
				thumbData.setValue(IS_DERIVED, true);
				// Links the thumbnail back to the PDF by the source entry's hash.
				thumbData.addValue(IS_DERIVED_FROM, archivedData.getHash().toString());
				thumbData.store();

				archivedData.setValue(THUMBNAIL, aos.getArchivedData().getHash().toString());
			}
			finally
			{
				pdoc.close();
			}
		}
		finally
		{
			is.close();
		}
	}

	protected Query getDataQuery()
	{
		return query;
	}

	protected Integer getVersion()
	{
		return 1;
	}
}
