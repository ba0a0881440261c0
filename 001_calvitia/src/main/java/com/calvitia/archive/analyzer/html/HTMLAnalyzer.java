/*
 * Turns archived HTML into metadata, a self-contained copy of the page and a thumbnail. doAnalysis
 * reads the stored bytes through a BOM-aware reader and converts them with TagSoup and an XSLT
 * template into an XHTML DOM. It then copies the title, text and similar fields into the record,
 * internalizes the page and renders the thumbnail, in that order. Internalizing walks the DOM,
 * downloads each distinct referenced URI once through a per-page ResourceContext (shared future
 * map, thread pool, task counter), and rewrites references to hash URIs. Stylesheets are rewritten
 * recursively, with a URI chain used to skip circular imports. The rewritten page and the JPEG
 * thumbnail are stored as derived records linked back to the source.
 */
package com.calvitia.archive.analyzer.html;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveOutputStream;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.Archived;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.archive.FileArchiver;
import com.calvitia.archive.URLArchiver;
import com.calvitia.archive.analyzer.image.ImageAnalyzer;
import com.calvitia.archive.analyzer.image.ImageSchema;
import com.calvitia.archive.analyzer.image.ImageUtil;
import com.calvitia.hash.Hash;
import com.calvitia.io.BOMReader;
import com.calvitia.io.StreamUtil;
import com.calvitia.io.URIContext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.lucene.search.Query;
import org.ccil.cowan.tagsoup.Parser;
import org.mozilla.universalchardet.UniversalDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xhtmlrenderer.simple.Graphics2DRenderer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is the main class for processing HTML.It extends {@link DataAnalyzer}
 * 
 * It is also responsible for thumbnail generation and HTML extraction,
 * scrubbing, and internalization.
 * 
 * 
 * TODO: recorded docs shouldn't be thumbed
 * 
 * 
 * 
 */
public class HTMLAnalyzer extends DataAnalyzer implements HTMLSchema,
		ImageSchema {

	/**
	 * Same lock object as ImageAnalyzer's resize lock, so thumbnail scaling here never overlaps
	 * other work done under that lock.
	 */
	ReentrantLock imageLock = ImageAnalyzer.resizeLock;

	private static Logger log = LoggerFactory.getLogger(HTMLAnalyzer.class);

	/**
	 * Matches records whose content subtype is "html"; getDataQuery hands it out.
	 */
	private static Query query = CONTENT_SUB_TYPE.getQuery("html");

	/**
	 * Match URL in CSS
	 */
	private static Pattern cssUrlPattern = Pattern
			.compile("((@import\\s+)?url\\(['\"]?)([^'\"\\)]+)(['\"]?\\))");

	/**
	 * Parser, transformer factory and document builder are kept per thread, so concurrent analyses
	 * never share one of these instances.
	 */
	private static ThreadLocal<Parser> localParser = new ThreadLocal<Parser>() {
		@Override
		protected Parser initialValue() {
			return new Parser();
		}
	};

	private static ThreadLocal<SAXTransformerFactory> localTransformerFactory = new ThreadLocal<SAXTransformerFactory>() {
		@Override
		protected SAXTransformerFactory initialValue() {
			return (SAXTransformerFactory) TransformerFactory.newInstance();
		}
	};

	/**
	 * If the builder cannot be configured, the error is logged and this thread's builder is null.
	 */
	private static ThreadLocal<DocumentBuilder> localDocumentBuilder = new ThreadLocal<DocumentBuilder>() {
		@Override
		protected DocumentBuilder initialValue() {
			DocumentBuilder builder;
			try {
				builder = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				log.error(e.getMessage(), e);
				builder = null;
			}
			return builder;
		}
	};

	/**
	 * Compiled once in the static block from the /xhtml.xsl classpath resource; getXHTML and
	 * getXhtmlTransformerHandler build their SAX-to-DOM handlers from it. If compilation fails,
	 * the error is logged and the field stays null.
	 */
	private static Templates xhtmlTemplates;

	/**
	 * Compiled from /xml.xsl; internalize uses it to serialize the rewritten DOM.
	 */
	private static Templates xmlTemplates;

	/**
	 * Both flags start off; when set, extractMetadata also records every image URL or link URL
	 * that HTMLHandler collected.
	 */
	private boolean recordingImages = false;

	private boolean recordingLinks = false;

	/**
	 * Used to resolve contexts that start with "/" in internalize, and to strip its prefix from
	 * local file paths in ResourceCallable.
	 */
	private URIContext uriContext;

	/**
	 * Initialize XSLT templates
	 */
	static {
		try {
			// Templates are compiled with the loading thread's factory, but a compiled Templates
			// object may be shared by all threads.
			xhtmlTemplates = localTransformerFactory.get().newTemplates(
					new StreamSource(HTMLAnalyzer.class
							.getResourceAsStream("/xhtml.xsl")));
			xmlTemplates = localTransformerFactory.get().newTemplates(
					new StreamSource(HTMLAnalyzer.class
							.getResourceAsStream("/xml.xsl")));
		} catch (Exception e) {
			log.error("Error compiling xhtml templates", e);
		}
	}

	/**
	 * Main processing: extract metadata, internalize HTML, generate thumbnail
	 */
	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		// getXHTML closes the reader itself; the finally also closes the raw stream when building
		// the BOMReader or parsing fails.
		String encoding = archivedData.getValue(CHARACTER_ENCODING);
		InputStream is = archivedData.getInputStream();
		Document dom;
		try {
			Reader reader = new BOMReader(is, encoding);
			dom = getXHTML(reader);
		} finally {
			is.close();
		}

		// Order matters: metadata is read from the untouched DOM, internalize then rewrites
		// references in place, and the thumbnail is rendered from that rewritten DOM.
		extractMetadata(dom, archivedData);

		String context = archivedData.getValue(ArchiveSchema.CONTEXT);
		internalize(archivedData, dom, context);

		generateThumbnail(archivedData, dom, context);
	}

	/**
	 * Converts HTML to XHTML (using TagSoup)
	 * 
	 * @param reader
	 * @return Document
	 * @throws IOException
	 * @throws SAXException
	 */
	public Document getXHTML(Reader reader) throws IOException, SAXException {
		// should be thread safe
		Document dom = localDocumentBuilder.get().newDocument();
		try {
			Parser parser = localParser.get();
			TransformerHandler transformerHandler;
			try {
				transformerHandler = getXhtmlTransformerHandler();
			} catch (TransformerConfigurationException e) {
				// Configuration errors are rethrown as SAXException so callers only see the
				// declared exception types.
				throw new SAXException(e.getMessage());
			}
			// TagSoup emits SAX events into a handler that applies the XHTML stylesheet, and the
			// handler's result is written into the empty DOM created above.
			transformerHandler.setResult(new DOMResult(dom));
			parser.setContentHandler(transformerHandler);
			parser.parse(new InputSource(reader));
		} finally {
			reader.close();
		}
		return dom;
	}

	/**
	 * Obtains metadata from HTML using HTMLHandler
	 * 
	 * @param dom
	 * @param archivedData
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 */
	public void extractMetadata(Document dom, ArchivedData archivedData)
			throws TransformerConfigurationException, TransformerException,
			IOException {

		// A transformer with no stylesheet copies the DOM unchanged as SAX events into
		// HTMLHandler. Afterwards its values map, images list and links list hold what it
		// collected.
		HTMLHandler handler = new HTMLHandler();
		localTransformerFactory.get().newTransformer()
				.transform(new DOMSource(dom), new SAXResult(handler));

		for (HTMLHandler.Tag tag : handler.values.keySet()) {
			String val = handler.values.get(tag);
			switch (tag) {
			case title:
				archivedData.setValue(TITLE, val);
				break;
			case text:
				// Removes a and img start and end tags left in the text, e.g. "see <a
				// href=x>here</a>" becomes "see here".
				val = val.replaceAll("<(/)?(a|img)[^>]*>", "");
				archivedData.setValue(TEXT, val);
				break;
			case language:
				archivedData.setValue(LANGUAGE, val);
				break;
			case creator:
				archivedData.setValue(CREATOR, val);
				break;
			case subject:
				archivedData.setValue(SUBJECT, val);
				break;
			case description:
				// A description already on the record wins; every other field is overwritten.
				if (!archivedData.hasValue(DESCRIPTION)) {
					archivedData.setValue(DESCRIPTION, val);
				}
				break;
			default:
				break;
			}
		}

		if (isRecordingImages()) {
			for (String ref : handler.images) {
				archivedData.addValue(IMAGE_URL, ref);
			}
		}
		if (isRecordingLinks()) {
			for (String ref : handler.links) {
				archivedData.addValue(LINK_URL, ref);
			}
		}
	}

	/**
	 * Internalize HTML
	 * 
	 * Downloads all resources and replaces references with hashes
	 * 
	 * @param derivesFrom
	 * @param dom
	 * @param baseUrl
	 * @throws Exception
	 */
	public void internalize(ArchivedData derivesFrom, Document dom,
			String baseUrl) throws Exception {

		String url = baseUrl;

		URI baseUri = null;
		if (url != null) {
			try {

				// A context such as "/docs/p.html" resolved against a uriContext of "file:/root/"
				// gives "file:/root/docs/p.html". Without uriContext, or if parsing fails, baseUri
				// stays null and only absolute references are collected.
				if (url.startsWith("/")) {
					if (uriContext != null) {
						baseUri = uriContext.getContext().resolve(
								url.substring(1));
					}
				} else
					baseUri = new URI(url);

			} catch (Exception e) {
			}
		}

		Map<URI, List<Element>> downloadMap = new HashMap<URI, List<Element>>();
		ResourceContext context = new ResourceContext(derivesFrom);
		// Only pages with a file-scheme base may pull in local files; ResourceCallable returns
		// null for file URIs otherwise.
		context.localPage = baseUri != null && "file".equals(baseUri.getScheme());
		long time1 = System.currentTimeMillis();
		// The base sits in an AtomicReference because a <base href> met during the walk replaces
		// it for every node visited afterwards.
		extractURIs(context, dom, downloadMap, new AtomicReference<URI>(baseUri));
		// One async task per distinct URI; its replacer rewrites every element that referenced
		// that URI. CSS inside style elements and attributes has already been rewritten
		// synchronously during the walk.
		if (downloadMap.size() > 0) {
			for (URI key : downloadMap.keySet()) {
				context.asyncHandleURI(null, key, new ElementResourceReplacer(
						downloadMap.get(key)));
			}
			// Blocks until all submitted tasks finish, then shuts down the pool and commits the
			// archive the resources were stored into.
			context.await();
			if (log.isDebugEnabled()) {
				long time2 = System.currentTimeMillis();
				log.debug("Downloaded " + context.completed.get()
						+ " URIs in " + (time2 - time1));
			}
		}

		// The rewritten DOM is written as UTF-8 into a new archive record marked text/html and
		// derived from the source. Its hash is stored on the source as INTERNALIZED. On any
		// failure the stream is cancelled and the exception rethrown.
		ArchiveOutputStream xhtmlOut = archive.getOutputStream();
		try {
			StreamResult result = new StreamResult(new OutputStreamWriter(
					xhtmlOut, "UTF-8"));
			xmlTemplates.newTransformer().transform(new DOMSource(dom), result);

			xhtmlOut.close(false);
			ArchivedData xhtmlData = xhtmlOut.getArchivedData();

			xhtmlData.setValue(CONTENT_TYPE, "text");
			xhtmlData.setValue(CONTENT_SUB_TYPE, "html");

			xhtmlData.setValue(IS_DERIVED, true);
			xhtmlData.addValue(IS_DERIVED_FROM, derivesFrom.getHash()
					.toString());
			xhtmlData.store();
			derivesFrom.setValue(INTERNALIZED, xhtmlData.getHash().toString());
		} catch (Exception e) {
			xhtmlOut.cancel();
			throw e;
		}
	}

	/**
	 * Generates Thumbnail using Flying Saucer
	 * 
	 * @param archivedData
	 * @param dom
	 * @param baseUrl
	 * @throws Exception
	 */
	public void generateThumbnail(ArchivedData archivedData, Document dom,
			String baseUrl) throws Exception {
		// The user agent is given the archive the page belongs to; the renderer takes the context
		// URL as its base.
		Graphics2DRenderer renderer = new Graphics2DRenderer();
		renderer.getSharedContext().setUserAgentCallback(
				new CalviTiaUserAgent(archive));
		renderer.getSharedContext().getTextRenderer()
				.setSmoothingThreshold(0.0f);
		renderer.setDocument(dom, baseUrl);

		// The page is laid out into a fixed 1024x768 viewport over a white background, and only
		// that area is captured.
		BufferedImage bi = new BufferedImage(1024, 768,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = (Graphics2D) bi.getGraphics();
		try {
			graphics.setColor(Color.white);
			graphics.fillRect(0, 0, 1024, 768);
			renderer.layout(graphics, new Dimension(1024, 768));
			renderer.render(graphics);

		} finally {
			graphics.dispose();
		}

		if (bi != null) {

			ArchiveOutputStream aos = archive.getOutputStream();
			// Scaling and JPEG encoding run under the shared lock. The full-size image is flushed
			// and dropped as soon as the thumbnail exists, so both are not held in memory during
			// encoding.
			imageLock.lock();
			int width;
			int height;
			try {
				BufferedImage thumb = ImageUtil.scaleToSize(bi, 124,
						ImageAnalyzer.thumbHeight);
				width = thumb.getWidth();
				height = thumb.getHeight();

				// clean in memory
				bi.flush();
				bi = null;
				ImageUtil.writeJPEG(thumb, aos, 0.87f);

				// clean in memory
				thumb.flush();
				thumb = null;

			} catch (Exception e) {
				aos.cancel();
				throw e;
			} finally {
				imageLock.unlock();
			}
			// Reached only after a successful write, because a failure cancels the stream and
			// rethrows.
			aos.close(false);

			ArchivedData thumbData = aos.getArchivedData();

			// The thumbnail record carries its own type, size and format, and points back to the
			// page through IS_DERIVED_FROM. The page's THUMBNAIL field is then set to the
			// thumbnail hash.
			thumbData.setValue(CONTENT_TYPE, "image");
			thumbData.setValue(CONTENT_SUB_TYPE, "jpeg");
			thumbData.setValue(WIDTH, width);
			thumbData.setValue(HEIGHT, height);
			thumbData.setValue(FORMAT, "JPEG");

			thumbData.setValue(IS_DERIVED, true);
			thumbData.addValue(IS_DERIVED_FROM, archivedData.getHash()
					.toString());

			// TODO: lock archivedData and thumbData
			thumbData.store();

			// attach thumbnail
			archivedData.setValue(THUMBNAIL, aos.getArchivedData().getHash()
					.toString());
		}
	}

	/**
	 * Extracts URIs from the DOM, also processes style attributes / tags
	 * 
	 * TODO: generic/extensible way of handling links
	 * 
	 * @param context
	 * @param node
	 * @param uriMap
	 * @param baseURI
	 * @throws Exception
	 */
	private void extractURIs(ResourceContext context, Node node,
			Map<URI, List<Element>> uriMap, AtomicReference<URI> baseURI)
			throws Exception {
		// Depth-first walk. img and input src attributes, and link href attributes with
		// rel=stylesheet, are queued in uriMap. style elements are rewritten at once, and base
		// updates the shared base. Style attributes are only rewritten on elements that match none
		// of those names.
		if (node instanceof Element) {
			NamedNodeMap atts = node.getAttributes();
			if (atts != null) {
				Node uriAtt = null;
				if ("img".equals(node.getLocalName())) {
					uriAtt = atts.getNamedItem("src");

				} else if ("input".equals(node.getLocalName())) {
					uriAtt = atts.getNamedItem("src");
				} else if ("link".equals(node.getLocalName())) {
					// <link rel=... >
					Node relAtt = atts.getNamedItem("rel");
					// rel is trimmed and compared ignoring case, so "StyleSheet " matches but
					// "alternate stylesheet" does not.
					if (relAtt != null
							&& "stylesheet".equalsIgnoreCase(relAtt
									.getNodeValue().trim())) {
						uriAtt = atts.getNamedItem("href");
					}
				} else if ("style".equals(node.getLocalName())) {
					// <style>...
					// element
					String text = node.getTextContent();
					if (text != null) {
						String replaced = context.internalizeCSS(null, text,
								baseURI.get());
						node.setTextContent(replaced);
					}

				}
				else if ("base".equals(node.getLocalName())) {
					// here's our base url
					Node hrefAtt = atts.getNamedItem("href");
					if (hrefAtt != null) {
						try {
							URI newBaseUri = new URI(hrefAtt.getNodeValue());
							// Relative base hrefs are ignored and the current base is kept.
							if (newBaseUri.isAbsolute())
								baseURI.set(newBaseUri);
						} catch (Exception e) {
							log.error("Error parsing base uri", e);
						}
					}
				}

				// all standard elements can have a style
				else {
					Node styleAtt = atts.getNamedItem("style");
					if (styleAtt != null) {
						String text = styleAtt.getTextContent();
						if (text != null) {
							String replaced = context.internalizeCSS(null, text,
									baseURI.get());
							styleAtt.setTextContent(replaced);
						}
					}
				}

				if (uriAtt != null) {
					try {
						String val = uriAtt.getNodeValue();
						if (val != null) {
							val = val.trim();
							// Empty values and a lone "/" are skipped. A reference that is still
							// relative after resolving (no base known) is dropped. Elements
							// sharing a URI go into one list, so two img tags with the same src
							// trigger one download.
							if (val.length() > 0 && !"/".equals(val)) {

								URI newUri = new URI(val);
								if (!newUri.isAbsolute()
										&& baseURI.get() != null) {
									newUri = baseURI.get().resolve(newUri);
								}

								if (newUri.isAbsolute()) {
									List<Element> elems = uriMap.get(newUri);
									if (elems == null) {
										elems = new ArrayList<Element>();
										uriMap.put(newUri, elems);
									}
									elems.add((Element) node);

									if (log.isDebugEnabled()) {
										log.debug("Adding "
												+ newUri
												+ " from "
												+ val
												+ " of "
												+ node.getLocalName());
									}
								}
							}
						}
					} catch (Exception e) {
						// A malformed URI is logged and the walk goes on with the remaining nodes.
						log.error("Error resolving URI", e);
					}
				}
			}
		}
		// Children are visited after their parent's own handling, so a base element affects only
		// nodes that come after it.
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			extractURIs(context, nl.item(i), uriMap, baseURI);
		}
	}

	/**
	 * Utility method for parsing an html response
	 * 
	 * @param reader
	 * @return HTMLHandler
	 * @throws SAXException
	 * @throws IOException
	 */
	public static HTMLHandler getHandler(Reader reader) throws SAXException,
			IOException {
		// Parses raw HTML straight into an HTMLHandler without building a DOM, reusing this
		// thread's parser.
		Parser parser = localParser.get();
		HTMLHandler handler = new HTMLHandler();
		parser.setContentHandler(handler);
		parser.parse(new InputSource(reader));
		return handler;
	}

	@Override
	protected Query getDataQuery() {
		return query;
	}

	@Override
	protected Integer getVersion() {
		return 1;
	}

	public void setRecordingImages(boolean recordingImages) {
		this.recordingImages = recordingImages;
	}

	public boolean isRecordingImages() {
		return recordingImages;
	}

	public void setRecordingLinks(boolean recordingLinks) {
		this.recordingLinks = recordingLinks;
	}

	public boolean isRecordingLinks() {
		return recordingLinks;
	}

	public static Templates getXhtmlTemplates() {
		return xhtmlTemplates;
	}

	/**
	 * Obtain a not-threadsafe transformer handler
	 * 
	 * @return TransformerHandler
	 * @throws TransformerConfigurationException
	 */
	public static TransformerHandler getXhtmlTransformerHandler()
			throws TransformerConfigurationException {
		// Returns a new handler on each call, built from this thread's factory and the shared
		// XHTML templates.
		return localTransformerFactory.get().newTransformerHandler(
				xhtmlTemplates);
	}

	public void setUriContext(URIContext uriContext) {
		this.uriContext = uriContext;
	}

	public URIContext getUriContext() {
		return uriContext;
	}

	/**
	 * This class handles downloading, recording, and internalizing individual
	 * resources
	 * 
	 */
	private class ResourceCallable implements Callable<Hash> {
		/**
		 * css says whether the fetched resource is parsed as a stylesheet. uriStack is the chain
		 * of stylesheet URIs that led here and is used for cycle checks.
		 */
		private final URI uri;

		private final ResourceContext context;

		private final boolean css;

		private List<URI> uriStack;

		private ResourceCallable(List<URI> uriStack, ResourceContext context,
				URI uri, boolean css) {
			this.uri = uri;
			this.context = context;
			this.css = css;
			this.uriStack = uriStack;
		}

		/**
		 * Returns the hash to substitute for uri, or null. Every exception and error is caught and
		 * only logged, so a failed resource simply yields null.
		 */
		public Hash call() {
			Hash replacement = null;
			try {

				ArchivedReference ref = null;

				if ("file".equals(uri.getScheme())) {
					if (!context.localPage) {
						// only a page archived from a local file may refer to local files
						return null;
					}
					File file = new File(uri);
					String abs = uri.toString();
					String base = uriContext != null ? uriContext.getContext()
							.toString() : null;
					if (base != null) {
						// Strips the uriContext prefix but keeps its trailing slash, e.g. base
						// "file:/root/" and uri "file:/root/img/a.png" give pos 10 and abs
						// "/img/a.png".
						if (abs.startsWith(base)) {
							// look for top level dir, should remove this
							int pos = base.length();
							if (base.endsWith("/"))
								pos--;
							abs = abs.substring(pos);
						}
					}
					// Both archivers were created with committing off; the store becomes final
					// when await commits the archive.
					ref = context.fileArchiver.store(file, abs, context.archive,
							null);
				} else {
					ref = context.archiver
							.store(uri.toURL(), context.archive, null);
				}

				if (css) {
					Archived cssReferent = ref.getReferent();
					if (cssReferent instanceof ArchivedData) {

						// The charset is guessed from the bytes; if the detector cannot decide,
						// the platform default charset is used.
						UniversalDetector detector = new UniversalDetector(null);
						InputStream is = ((ArchivedData) cssReferent)
								.getInputStream();
						if (is != null) {
							try {
								byte[] cssBytes = StreamUtil.readFully(is);
								detector.handleData(cssBytes, 0,
										cssBytes.length);
								detector.dataEnd();

								String charset = detector
										.getDetectedCharset();
								String cssString = charset != null ? new String(
										cssBytes, charset) : new String(cssBytes);

								// The new chain ends with this stylesheet, so imports nested
								// inside it can detect a return to it.
								List<URI> nuris = new ArrayList<URI>();
								if (uriStack != null)
									nuris.addAll(uriStack);
								nuris.add(uri);

								// recurse
									String replaced = context.internalizeCSS(
											nuris, cssString, uri);

									// The rewritten CSS is stored as a new UTF-8 record derived
									// from the page's hash. That record's hash, not the downloaded
									// original's, becomes the replacement.
									ArchiveOutputStream aos = context.archive
											.getOutputStream();

									try {
										aos.write(replaced.getBytes("UTF-8"));
										aos.close(false, true);
										ArchivedData ad = aos.getArchivedData();
										try {
											ad.setValue(
													ArchiveSchema.IS_DERIVED,
													true);
											ad.setValue(
													ArchiveSchema.IS_DERIVED_FROM,
													context.archiver.getDerivesFrom()
															.toString());
											ad.store();
										} finally {
											ad.unlock();
										}

										replacement = ad.getHash();

										if (log.isDebugEnabled()) {
											log.debug("Internalized CSS for "
													+ uri + " is "
													+ replacement);
										}
									} catch (Exception e) {
										// If storing the rewritten CSS fails, replacement stays
										// null and the original referent's hash is used below.
										aos.cancel();
									}
								
							} finally {
								is.close();
							}
						}
					}
				}

				// Non-CSS resources, and stylesheets that could not be rewritten, are replaced by
				// the hash of the stored referent.
				if (replacement == null) {
					replacement = ref.getReferentHash();
					if (log.isDebugEnabled()) {
						log.debug("replacing " + uri + " with " + replacement);
					}
				}

			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("Error downloading HTML resource", e);
				}
			} catch (Throwable th) {
				log.error("Error downloading HTML resource", th);
			}
			return replacement;
		}
	}

	/**
	 * Keeps track of all resource processing
	 * 
	 */
	private class ResourceContext {
		/**
		 * One context per internalize call. A cached pool adds threads as needed, which matters
		 * because tasks block on other tasks' futures and latches.
		 */
		private ExecutorService service = Executors.newCachedThreadPool();

		/**
		 * Shared by the page and all its stylesheets, so each URI is processed once per context.
		 */
		private ConcurrentHashMap<URI, FutureTask<Hash>> resourceFutures;

		private URLArchiver archiver;

		private FileArchiver fileArchiver;

		private Archive archive;

		/**
		 * taskCount counts submitted runnables that have not finished; completed counts futures
		 * actually run, for the debug log.
		 */
		private AtomicInteger taskCount = new AtomicInteger(0);
		private AtomicInteger completed = new AtomicInteger(0);

		private boolean localPage;
		
		/**
		 * Both archivers record the page's hash as derivesFrom and store without committing;
		 * archive is the page's own archive.
		 */
		private ResourceContext(ArchivedData data) {
			this.archiver = new URLArchiver();
			this.archiver.setDerivesFrom(data.getHash());
			this.archiver.setCommitting(false);

			this.fileArchiver = new FileArchiver();
			this.fileArchiver.setDerivesFrom(data.getHash());
			this.fileArchiver.setCommitting(false);

			this.archive = data.getArchive();
			this.resourceFutures = new ConcurrentHashMap<URI, FutureTask<Hash>>();
		}

		/**
		 * Synchronously handle referenced URIs
		 * 
		 * @param uri
		 * @param replacer
		 * @throws InterruptedException
		 * @throws ExecutionException
		 */
		public void handleURI(List<URI> uriStack, URI uri,
				final ResourceReplacer replacer) throws InterruptedException,
				ExecutionException {

			// Blocks until the resource is done. A null hash leaves the elements unchanged.
			Future<Hash> future = getFuture(uriStack, uri,
					replacer.isResourceCSS());
			Hash hash = future.get();
			if (hash != null) {
				replacer.setReplacement("calvitia://".concat(hash.toString()));
			}
		}

		/**
		 * Asynchronously handle referenced URIs
		 * 
		 * @param uri
		 * @param replacer
		 */
		public void asyncHandleURI(final List<URI> uriStack, final URI uri,
				final ResourceReplacer replacer) {
			// The counter is raised before submitting so await cannot see zero while a task is
			// pending. It is lowered even if handleURI threw, because the exception is caught
			// first.
			taskCount.incrementAndGet();
			service.submit(new Runnable() {
				public void run() {
					try {
						handleURI(uriStack, uri, replacer);
					} catch (Exception e) {
						log.error("Error handling uri " + uri, e);
					}
					taskCount.decrementAndGet();
				}
			});
		}

		/**
		 * putIfAbsent decides which caller runs the task, and that caller runs it on its own
		 * thread. Concurrent callers for the same URI get the existing task and block in get until
		 * it ends. The css flag of the first request is the one used.
		 */
		public Future<Hash> getFuture(List<URI> uriStack, URI uri, boolean css) {
			FutureTask<Hash> future = resourceFutures.get(uri);
			if (future == null) {
				future = new FutureTask<Hash>(new ResourceCallable(uriStack,
						this, uri, css));
				FutureTask<Hash> preFuture = resourceFutures.putIfAbsent(uri,
						future);
				if (preFuture != null) {
					future = preFuture;
				} else {
					future.run();
					completed.incrementAndGet();
				}
			}
			return future;
		}

		/**
		 * Obtain replacements for url(...) style references
		 * 
		 * @param uriStack
		 * @param css
		 * @param baseURI
		 * @return Map<String, String>
		 */
		public Map<String, String> getCSSReplacements(final List<URI> uriStack,
				final String css, final URI baseURI) {

			// Keeps each distinct URL once, flagged true when it was matched with @import (group
			// 2). E.g. for @import url("a.css"), group 1 is `@import url("`, group 2 is `@import
			// `, group 3 is a.css and group 4 is `")`.
			Map<String, Boolean> urls = new HashMap<String, Boolean>();
			Matcher matcher = cssUrlPattern.matcher(css);

			while (matcher.find()) {
				String url = matcher.group(3).trim();
				if (!urls.containsKey(url)) {
					urls.put(url, matcher.group(2) != null);
				}
			}

			// Each task counts the latch down once, after putting its result. Failed or circular
			// references map to an empty string.
			final CountDownLatch latch = new CountDownLatch(urls.size());
			final ConcurrentHashMap<String, String> replacements = new ConcurrentHashMap<String, String>();

			for (final String url : urls.keySet()) {
				final String uri = url;
				final boolean iscss = urls.get(url);
				taskCount.incrementAndGet();
				service.submit(new Runnable() {
					public void run() {
						String replacement = "";
						try {
							// Resolved against the page base or the importing stylesheet's own URI
							// when one is given.
							URI toImport = baseURI != null ? baseURI
									.resolve(uri) : new URI(uri);

							// Only imports are checked for cycles: an import of a URI already in
							// the chain is skipped, e.g. a.css importing b.css, which imports
							// a.css.
							if (iscss && uriStack != null
									&& uriStack.contains(toImport)) {
								log
										.info("Skipping circular CSS import "
												+ toImport);
							} else {
								List<URI> nuris = new ArrayList<URI>();
								if (uriStack != null)
									nuris.addAll(uriStack);
								nuris.add(toImport);

								Future<Hash> future = getFuture(nuris,
										toImport, iscss);

								Hash hash = future.get();
								if (hash != null) {
									replacement = "calvitia://".concat(hash
											.toString());
								}
							}
						} catch (Exception e) {
							log.error("Error getting CSS resource", e);
						}
						replacements.put(uri, replacement);
						latch.countDown();
						taskCount.decrementAndGet();
					}
				});
			}
			try {
				latch.await();
			} catch (InterruptedException e) {
			}
			return replacements;
		}

		/**
		 * Synchronously handle css internalization
		 * 
		 * @param uriStack
		 * @param css
		 * @param baseURI
		 * @return String
		 */
		public String internalizeCSS(final List<URI> uriStack,
				final String css, final URI baseURI) {

			Map<String, String> replacements = getCSSReplacements(uriStack,
					css, baseURI);

			Matcher matcher = cssUrlPattern.matcher(css);
			StringBuffer buffer = new StringBuffer();

			while (matcher.find()) {
				String url = matcher.group(3).trim();
				String replacement = replacements.get(url);
				if (replacement == null)
					replacement = "";
				// $1 and $4 keep the prefix and the closing parenthesis, so url('img/a.png')
				// becomes url(' + replacement + '). An unknown URL becomes empty.
				matcher.appendReplacement(buffer, "$1" + replacement + "$4");
			}
			matcher.appendTail(buffer);
			return buffer.toString();
		}

		/**
		 * Polls every 30 ms until no task is pending, then shuts down the pool, waits up to 60
		 * seconds for it and commits the archive.
		 */
		public void await() throws InterruptedException, IOException {
			while (taskCount.get() != 0) {
				Thread.sleep(30);
			}
			service.shutdown();
			service.awaitTermination(60, TimeUnit.SECONDS);
			archive.commit();
		}
	}

	/**
	 * Interface used for processing based on resource type
	 * 
	 */
	private interface ResourceReplacer {
		public void setReplacement(String hash);

		public boolean isResourceCSS();
	}

	private static class ElementResourceReplacer implements ResourceReplacer {
		private List<Element> elements;

		public ElementResourceReplacer(List<Element> elements) {
			this.elements = elements;
		}

		/**
		 * Decided by the first element only. All elements in the list share one URI, and link
		 * elements are queued only when they are stylesheets.
		 */
		public boolean isResourceCSS() {
			String n = elements.get(0).getLocalName();
			if ("link".equals(n)) {
				return true;
			}
			return false;
		}

		/**
		 * img and input get the new URL in src and link gets it in href. Style elements are never
		 * queued, so that branch sets nothing.
		 */
		public void setReplacement(String url) {
			for (Element elem : elements) {
				if ("img".equals(elem.getLocalName())) {
					elem.setAttribute("src", url);
				} else if ("input".equals(elem.getLocalName())) {
					elem.setAttribute("src", url);
				} else if ("link".equals(elem.getLocalName())) {
					elem.setAttribute("href", url);
				} else if ("style".equals(elem.getLocalName())) {
					// applied at the element level
				}
			}
		}
	}
}
