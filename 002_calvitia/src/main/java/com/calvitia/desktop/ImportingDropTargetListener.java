/*
 * Turns data dropped onto one archive panel into import jobs. drop tries a fixed list of data
 * flavors in order and stops at the first supported payload that handleData accepts. handleData
 * dispatches by runtime type and MIME subtype: lists recurse, URLs go to file or remote import,
 * HTML yields an embedded image URL, and plain text is treated either as a URL or as a byte
 * stream. Each import is submitted to the shared ActivityService as an activity bound to the panel
 * given at construction.
 */
package com.calvitia.desktop;

import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.impl.ImportFileActivity;
import com.calvitia.desktop.activity.impl.ImportStreamActivity;
import com.calvitia.desktop.activity.impl.ImportURLActivity;
import com.calvitia.desktop.ui.ArchivePanel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Possible flavors:
 * java-url;class=java.net.URL
 * uri-list;class=java.lang.String
 * html;class=java.lang.String
 * application/x-java-file-list;class=java.util.List
 * plain;class=java.lang.String
 */
public final class ImportingDropTargetListener implements DropTargetListener {

	private static Logger log = LoggerFactory
			.getLogger(ImportingDropTargetListener.class);

	/**
	 * Captures the src of one IMG tag placed directly between StartFragment and EndFragment
	 * markers; (?s) lets the text around the fragment span lines.
	 */
	private static final Pattern imageHtmlPattern = Pattern
			.compile("(?s).*?<!--StartFragment--><IMG[^>]*?src=\"([^\"]+)\"[^>]*><!--EndFragment-->.*");

	/**
	 * Used with matches, so the whole text must be a single http or https URL, with optional
	 * whitespace around it.
	 */
	private static final Pattern urlPattern = Pattern
			.compile("\\s*http(s)?://[\\w\\-\\.;/?:@&=+$!~*'(),%#]+\\s*");

	private final DataFlavor[] flavors;

	private final ArchivePanel archivePanel;

	public ImportingDropTargetListener(final ArchivePanel archivePanel)
			throws ClassNotFoundException {
		this.archivePanel = archivePanel;
		// Order matters: drop stops at the first flavor whose payload is handled, so the URL
		// flavor wins over uri-list, HTML, the file list and plain text. The DataFlavor
		// constructors here are the source of the declared ClassNotFoundException.
		this.flavors = new DataFlavor[] {
				new DataFlavor("application/x-java-url; class=java.net.URL"),
				new DataFlavor("text/uri-list;class=java.lang.String"),
				new DataFlavor("text/html;class=java.lang.String"),
				DataFlavor.javaFileListFlavor,
				new DataFlavor("text/plain;class=java.lang.String"), };
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// nothing
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		// nothing
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		// nothing
	}

	/**
	 * Hands each element to handleData with the same flavor and returns true even if some or all
	 * elements were not handled; an empty list also counts as handled.
	 */
	@SuppressWarnings("rawtypes")
	private boolean handleList(java.util.List list, final DataFlavor flavor) {
		for (Object o : list) {
			handleData(o, flavor);
		}
		return true;
	}

	/**
	 * Returns false for a String whose subtype is not uri-list, plain or html, and for any other
	 * type, so drop moves on to the next flavor.
	 */
	private boolean handleData(final Object data, final DataFlavor flavor) {
		if (data instanceof java.util.List) {
			return handleList((java.util.List) data, flavor);
		}
		if (data instanceof URL) {
			return handleURL((URL) data);
		}
		if (data instanceof File) {
			return handleFile((File) data);
		}
		if (data instanceof String) {
			if ("uri-list".equals(flavor.getSubType())) {
				return handleURIList((String) data);
			}
			if ("plain".equals(flavor.getSubType())) {
				return handlePlainText((String) data);
			}
			if ("html".equals(flavor.getSubType())) {
				if (log.isDebugEnabled()) {
					log.debug("Handling html " + flavor);
				}
				return handleHtml((String) data);
			}
		}
		return false;
	}

	/**
	 * Find an image url in html code and import it.
	 */
	private boolean handleHtml(String text) {
		Matcher matcher = imageHtmlPattern.matcher(text);
		if (matcher.find()) {
			String imgUrl = matcher.group(1);
			if (log.isDebugEnabled()) {
				log.debug("Importing image " + imgUrl);
			}
			try {
				URL url = new URL(imgUrl);
				return handleURL(url);
			} catch (MalformedURLException e) {
				return false;
			}
		}
		return false;
	}

	private boolean handlePlainText(String text) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Importing text " + text);
			}
			
			Matcher matcher = urlPattern.matcher(text);
			if (matcher.matches()) {
				// The result of handleURIList is not used, so text matching urlPattern counts as
				// handled even if no URL could be parsed.
				handleURIList(text);
			} else {
				// Any other text is imported as its UTF-8 bytes; UTF-8 is a required charset, so
				// the false branch below is not expected to run.
				InputStream stream = new ByteArrayInputStream(text.getBytes("UTF8"));
				ActivityService.instance.submit(new ImportStreamActivity(archivePanel,stream));
			}
			
			return true;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}

	private boolean handleURIList(String uriList) {
		if (log.isDebugEnabled()) {
			log.debug("Importing URI list " + uriList);
		}
		// Splits on runs of CR and LF, so blank lines vanish; lines starting with # are comments
		// in the uri-list format and are skipped.
		String[] uris = uriList.split("[\\r\\n]+");

		for (String uri : uris) {
			if (!uri.startsWith("#")) {
				try {
					URL url = new URL(uri);
					// Each URL's own result is ignored, but the first malformed line stops the
					// loop and returns false, while URLs before it have already been submitted.
					handleURL(url);
				} catch (MalformedURLException e) {
					log.error("Malformed URL", e);
					return false;
				}
			}
		}
		return true;
	}

	private boolean handleURL(URL url) {
		if (log.isDebugEnabled()) {
			log.debug("Importing URL " + url);
		}
		// file URLs become File objects and go through handleFile; other protocols go to
		// ImportURLActivity. A file URL that cannot be converted to a URI gives false.
		if ("file".equals(url.getProtocol())) {
			try {
				File file = new File(url.toURI());
				handleFile(file);
			} catch (URISyntaxException e) {
				return false;
			}
		} else {
		    ActivityService.instance.submit(new ImportURLActivity(archivePanel,url));
		}
		return true;
	}

	private boolean handleFile(final File file) {
			if (log.isDebugEnabled()) {
				log.debug("Importing file " + file);
			}

			// Returns true as soon as submit returns, whatever the outcome of the import activity.
			ActivityService.instance.submit(new ImportFileActivity(file,
						archivePanel));
			return true;
		
	}

	@Override
	public void drop(final DropTargetDropEvent dtde) {
		// Accepts the drop with the action the source proposed before reading any data;
		// dropComplete at the end reports whether a flavor was handled.
		dtde.acceptDrop(dtde.getDropAction());
		Transferable trans = dtde.getTransferable();
		boolean success = false;
		for (DataFlavor flavor : flavors) {
			if (trans.isDataFlavorSupported(flavor)) {
				Object data;
				try {
					data = trans.getTransferData(flavor);
				} catch (Exception e) {
					// A failure fetching transfer data escapes as an unchecked exception, so
					// dropComplete is not reached in that case.
					throw new RuntimeException(e);
				}
				if (handleData(data, flavor)) {
					success = true;
					break;
				}
			}
		}
		dtde.dropComplete(success);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		// nothing
	}

}
