/*
 * Downloads a URL through one pooled HTTP client shared by every instance, and stores the response
 * body in the archive. store first works out a grouping key from the host, then sends the GET and
 * rejects any status of 400 or more. It reads the length, date and type headers and streams the
 * body into an archive output stream while reporting progress. Next it fills in any metadata the
 * stored data lacks and saves it. Last, it builds a reference that carries the parsed content
 * type, charset, parent and date, then commits.
 */
package com.calvitia.archive;

import com.calvitia.data.DataRateFormatter;
import com.calvitia.hash.BufferFactory;
import com.calvitia.hash.Hash;
import com.calvitia.io.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLArchiver implements Archiver<URL, ArchivedReference>, ArchiveSchema {
	
	/**
	 * Case-insensitive, capturing type, subtype and an optional charset: "text/html;
	 * charset=UTF-8" gives text, html and UTF-8.
	 */
	private static final Pattern contentTypePattern = Pattern.compile("(?i)([^/]+)/([^;]+)(?:; charset=(.+))?");
	private static final Pattern urlNamePattern = Pattern.compile(".*/([^/\\?#]+).*");
	/**
	 * Used as a fallback to pull the host out of the URL text when URL.getHost returns null.
	 */
	private static final Pattern hostPattern = Pattern.compile(".*:/{1,2}([^/:]*)/?.*");
	/**
	 * Matches a four-part numeric address or a bracketed IPv6 literal.
	 */
	private static final Pattern ipPattern = Pattern.compile("\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}|\\[[^\\]]+\\]");
	private static final Pattern tldPattern = Pattern.compile(".*?([^\\.]+\\.[^\\.]+(?:\\.uk)?)$");
	
	private static final Logger log = LoggerFactory.getLogger(URLArchiver.class);
	
	private final static DefaultHttpClient httpClient;

	static {
		HttpParams params = new BasicHttpParams();

		// The pool allows 40 connections in total and 4 per route, with 10 second connect and read
		// timeouts.
		ConnManagerParams.setMaxTotalConnections(params, 40);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(4));
        
        // Set connection timeout
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        // Set socket timeout
        HttpConnectionParams.setSoTimeout(params, 10000);
        
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, false);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		
		// The thread-safe manager lets concurrent store calls share the single static client.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		
		httpClient = new DefaultHttpClient(cm, params);
		
		// Routes requests through the JVM's default ProxySelector, so system proxy settings apply.
		ProxySelectorRoutePlanner routePlanner =
	        new ProxySelectorRoutePlanner(schemeRegistry, ProxySelector.getDefault());
		httpClient.setRoutePlanner(routePlanner);
	}

	public Class<URL> getType() {
		return URL.class;
	}

	@SuppressWarnings("deprecation")
	public ArchivedReference store(URL url, Archive archive, ProgressListener listener) throws IOException, GeneralSecurityException, InterruptedException {
		
		long time1 = System.currentTimeMillis();
		
		String urlStr = url.toString();
		
		String host = url.getHost();
		if (host == null)
			host = hostPattern.matcher(urlStr).replaceAll("$1");
		// IP addresses are kept whole, while host names are reduced to their domain.
		if (!ipPattern.matcher(host).matches())
			host = tldPattern.matcher(host).replaceAll("$1");
		// The parent key groups URLs by domain, for example "url:example.org".
		String parent = "url:".concat(host);

		HttpGet get = new HttpGet(url.toExternalForm());
		HttpResponse response = httpClient.execute(get);
		int status = response.getStatusLine().getStatusCode();
		// The error body is consumed before throwing, which releases the pooled connection.
		if (status >= 400) {
			HttpEntity errorEntity = response.getEntity();
			if (errorEntity != null)
				errorEntity.consumeContent();
			throw new IOException("HTTP status " + status + " for " + url);
		}
		// A value of -1 marks an unknown length, and progress is then reported as -1.
		int total = -1;

		Header cl = response.getFirstHeader("Content-Length");
		if (cl != null)
			total = Integer.parseInt(cl.getValue());

		Date date = null;
		Header dh = response.getFirstHeader("Last-Modified");
		if (dh != null) {
			try {
				date = DateUtils.parseDate(dh.getValue());
			} catch (DateParseException e) {
				log.error("Error parsing date header",e);
			}
		}
		// A missing, unparseable or zero (epoch) date falls back to the current time.
		if(date == null || date.getTime() == 0)
			date = new Date();

		String contentType = null;
		Header ct = response.getFirstHeader("Content-Type");
		if (ct != null)
			contentType = ct.getValue();
		
		// Tags already recorded under the hash of this URL string are copied onto the new data.
		List<String> contextTags = archive
				.getMetadataValues(Hash.valueOf(urlStr), TAG);
		
		String name = null;
		String extension = null;

		Matcher nameMatcher = urlNamePattern.matcher(urlStr);
		if (nameMatcher.matches()) {
			// The name is percent-decoded: "my%20file.pdf" becomes "my file.pdf".
			name = URLDecoder.decode(nameMatcher.group(1), "UTF-8");
			extension = archive.getExtension(name);
		}
		
		ArchiveOutputStream aos = archive.getOutputStream();
		// If anything throws before ad.store() completes, the finally block cancels the partly
		// written output.
		boolean stored = false;
		try {
			byte[] buffer = BufferFactory.getThreadLocal();
			int progress = 0;
			long startTime = 0;
			long lastMessage = 0;
			String message = "...";
			
			HttpEntity entity = response.getEntity();
			InputStream  in = entity.getContent();
				
			try {
				int c;
				while ((c = in.read(buffer)) != -1) {
					// Interruption is checked once per buffer; the entity is drained first so the
					// connection is returned.
					if (Thread.interrupted()) {
						entity.consumeContent();
						throw new InterruptedException();
					}
					aos.write(buffer, 0, c);
					progress += c;
					if (listener != null) {
						long cur = System.currentTimeMillis();
						// The first chunk only records the start time, and the rate text is
						// refreshed at most every 100 ms.
						if (startTime == 0)
							startTime = cur;
						else if (lastMessage == 0
								|| cur - lastMessage > 100) {
							// update data rate every 1/10 second
							lastMessage = cur;
							message = DataRateFormatter.format(cur - startTime, total, progress);
						}
						// For example, 5000 of 20000 bytes read reports a progress of 0.25.
						listener.setProgress(total > 0 ? (float)progress / total : -1, message);
					}
				}
			} catch (IOException e) {
				// Drains the rest of the response on a read failure so the connection can be
				// released.
				entity.consumeContent();
				throw e;
			} finally {
				in.close();
			}

			aos.close(false);
			ArchivedData ad = aos.getArchivedData();
			// Values the archived data already holds are kept; only missing ones are filled, while
			// CONTEXT, ANCESTOR and TAG are appended.
			if (!ad.hasValue(EXTENSION) && extension != null)
				ad.setValue(EXTENSION, extension);
			ad.addValue(CONTEXT, urlStr);
			if (!ad.hasValue(NAME) && name != null)
				ad.setValue(NAME, name);
			if (!ad.hasValue(TITLE) && name != null)
				ad.setValue(TITLE, name);
			if (!ad.hasValue(DATE))
				ad.setValue(DATE, date);
			ad.addValue(ANCESTOR, "url:");
			ad.addValue(ANCESTOR, parent);
			if(contextTags != null)
				for(String tag : contextTags)
					ad.addValue(TAG, tag);
			ad.store();
			stored = true;
		} finally {
			if (!stored)
				aos.cancel();
		}

		// The reference is built only after the data has been stored successfully.
		ArchivedReference entry = archive.createArchivedReference(aos.getArchivedData());
		if (contentType != null) {
			Matcher matcher = contentTypePattern.matcher(contentType);
			if (matcher.matches()) {
				entry.setValue(CONTENT_TYPE, matcher.group(1).toLowerCase());
				entry.setValue(CONTENT_SUB_TYPE, matcher.group(2).toLowerCase());
				String cs = matcher.group(3);
				if (cs != null) {
					try {
						// Quotes and spaces are stripped first, and unknown or invalid names throw
						// IllegalArgumentException subclasses, which are logged and skipped.
						Charset charset = Charset.forName(cs.replace("\"", "").trim());
						entry.setValue(CHARACTER_ENCODING, charset.name());
					} catch (IllegalArgumentException e) {
						log.error("Error parsing charset " + cs, e);
					}
				}
			}
		}
		entry.setValue(IO_TYPE, "url");
		entry.setValue(IO_PARENT, parent);
		entry.setDate(date);
		entry.setContext(urlStr);
		if (name != null)
			entry.setValue(NAME, name);
		entry.store();
		// Commits only after both the data and the reference are stored.
		archive.commit();
		if (listener != null)
			listener.setProgress(1, urlStr);
		
		if(log.isDebugEnabled()) {
			long time2 = System.currentTimeMillis();
			log.debug("Stored url in " + (time2 - time1) + " " + url);
		}
		
		return entry;
	}
}
