package com.calvitia.archive.analyzer.html;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.URLArchiver;
import com.calvitia.archive.analyzer.image.ImageUtil;
import com.calvitia.hash.Hash;
import com.calvitia.io.StreamUtil;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.SoftLookupCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.sanselan.Sanselan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.resource.CSSResource;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.resource.XMLResource;
import org.xhtmlrenderer.swing.AWTFSImage;

public class CalviTiaUserAgent implements UserAgentCallback {
	
	private final static Logger log = LoggerFactory.getLogger(CalviTiaUserAgent.class);
	
	/**
	 * Keyed by the resolved URL. Any exception while loading is logged at debug level and yields
	 * null, so callers see a missing image rather than an error.
	 */
	private Lookup<String, BufferedImage> imageLookup = new SoftLookupCache<String, BufferedImage>(new Lookup<String, BufferedImage>() {
		@Override
		public BufferedImage lookup(String url) throws Exception {
			try {
				if(url.startsWith("calvitia://")) {
					if(log.isDebugEnabled()) {
						log.debug("BC UserAgent Loading image from archive " + url);
					}
					ArchivedData data = archive.getArchivedData(new Hash(url.substring(11)));
					if(data != null) {
						return ImageUtil.readImage(data);
					}
				}
				else {
					if(log.isDebugEnabled()) {
						log.debug("BC UserAgent Loading image from http client " + url);
					}
					// The body is spooled to a temporary file so both ImageIO and Sanselan can
					// read it from a File; the finally block deletes it on every path.
					File tempFile = File.createTempFile("calvitia", "image");
					try {
						HttpGet get = new HttpGet(url);
						HttpResponse response = client.execute(get);
						if(response.getEntity() == null) {
							return null;
						}
						FileOutputStream out = new FileOutputStream(tempFile);
						try {
							response.getEntity().writeTo(out);
						}
						catch(Exception e) {
							// Consumes the rest of the entity so the connection is released before
							// the error is rethrown.
							response.getEntity().consumeContent();
							throw e;
						}
						finally {
							out.close();
						}
						BufferedImage image = null;
						// Exceptions from ImageIO are swallowed so a decoding failure still
						// reaches the Sanselan attempt below.
						try {
							image = ImageIO.read(tempFile);
						}
						catch(Exception e) {
						}
						if(image == null) {
							// ImageIO couldn't read the image, try Sanselan
							image = Sanselan.getBufferedImage(tempFile);
						}
						return image;
					}
					finally {
						tempFile.delete();
					}
				}
			}
			catch(Exception e) {
				if(log.isDebugEnabled()) {
					log.debug("Unable to load image", e);
				}
			}
			return null;
		}
	});
	
	private URI baseURI;
	private Archive archive;
	private HttpClient client;
	
	public CalviTiaUserAgent(Archive archive) {
		this.archive = archive;
		this.client = URLArchiver.getHttpClient();
	}
	
	@Override
	public String getBaseURL() {
		return baseURI != null ? baseURI.toString() : null;
	}

	@Override
	public byte[] getBinaryResource(String url) {
		try {
			InputStream is = getInputStream(url);
			if(is == null) {
				return null;
			}
			return StreamUtil.readByteArray(is);
		}
		catch(Exception e) {
			log.error("Error loading binary resource " + url, e);
			return null;
		}
	}

	@Override
	public CSSResource getCSSResource(String url) {
		try {
			InputStream is = getInputStream(url);
			if(is != null) {
				return new CSSResource(is);
			}
		}
		catch(Exception e) {
			log.error("Error loading CSS resource " + url, e);
		}
		// The renderer gets an empty stylesheet instead of null when the resource is missing or
		// fails to load.
		return new CSSResource(new ByteArrayInputStream(new byte[0]));
	}

	@Override
	public ImageResource getImageResource(String url) {
		try {
			url = resolveURI(url);
			BufferedImage image = imageLookup.lookup(url);
			if(image != null) {
				return new ImageResource(url, AWTFSImage.createImage(image));
			}
		}
		catch(Exception e) {
			log.error("Error loading image resource " + url, e);
		}
		// Missing or unreadable images still yield a resource, built from a null image and the
		// resolved URL.
		return new ImageResource(url, AWTFSImage.createImage(null));
	}

	@Override
	public XMLResource getXMLResource(String url) {
		try {
			InputStream is = getInputStream(url);
			if(is == null) {
				return null;
			}
			return XMLResource.load(is);
		}
		catch(Exception e) {
			log.error("Error loading XML resource " + url, e);
			return null;
		}
	}

	@Override
	public boolean isVisited(String arg0) {
		return false;
	}

	@Override
	public String resolveURI(String uri) {
		// Surrounding whitespace is trimmed first. If resolution throws, e.g. on a malformed
		// reference, the trimmed string is returned unresolved; without a base URI it is returned
		// as given.
		uri = uri.trim();
		try {
			return baseURI != null
					? baseURI.resolve(uri).toString()
					: uri;
		}
		catch (Exception e) {
			return uri;
		}
	}

	@Override
	public void setBaseURL(String base) {
		// A null base is ignored and an unparsable one is logged, in both cases leaving the
		// previous base URI in place.
		if(base != null) {
			try {
				this.baseURI = new URI(base);
			}
			catch (URISyntaxException e) {
				log.error("Invalid base uri " + base, e);
			}
		}
	}
	
	/**
	 * Returns the open stream for the caller to consume, or null when the HTTP response has no
	 * entity; archive lookups return whatever the archive gives for the hash.
	 */
	private InputStream getInputStream(String url) throws IOException, GeneralSecurityException {
		url = resolveURI(url);
		if(url.startsWith("calvitia://")) {
			if(log.isDebugEnabled()) {
				log.debug("BC UserAgent Loading resource from archive " + url);
			}
			return archive.getInputStream(new Hash(url.substring(11)));
		}
		else {
			if(log.isDebugEnabled()) {
				log.debug("BC UserAgent Loading resource from http client " + url);
			}
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			if(response.getEntity() != null) {
				return response.getEntity().getContent();
			}
		}
		return null;
	}
}
