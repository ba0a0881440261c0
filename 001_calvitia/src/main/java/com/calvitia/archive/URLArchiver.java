/*
 * Downloads a URL over HTTP into the archive and returns a reference for it. It first finds the
 * newest reference whose context is this URL and sends that reference's date as If-Modified-Since.
 * A 304 reuses the found reference; any other status of 300 or above fails. A success streams the
 * body into data while reporting progress and honouring an optional bandwidth throttle. The data
 * receives name, extension, date, ancestors and tags, and a new reference receives content type,
 * charset, host parent and date. One static HTTP client with a pooled thread-safe connection
 * manager is shared by all instances.
 */
package com.calvitia.archive;

import com.calvitia.data.DataRateFormatter;
import com.calvitia.hash.BufferFactory;
import com.calvitia.hash.Hash;
import com.calvitia.io.BandwidthManager;
import com.calvitia.io.ProgressListener;
import com.calvitia.metadata.TopHashes;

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
import org.apache.http.client.HttpClient;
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
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class URLArchiver implements Archiver<URL, ArchivedReference>, ArchiveSchema {
    /**
     * Splits a Content-Type value into type, subtype and an optional charset, e.g. "text/html;
     * charset=UTF-8" gives "text", "html" and "UTF-8". Only a single space after the semicolon
     * matches; a value in any other shape sets no content type.
     */
    private static final Pattern contentTypePattern = Pattern.compile("(?i)([^/]+)/([^;]+)(?:; charset=([^;]+))?");
    private static final Pattern urlNamePattern = Pattern.compile(".*/([^/\\?#]+).*");
    /**
     * Fallback used when URL.getHost() is null. It takes what follows ":/" or "://" up to the next
     * '/' or ':'.
     */
    private static final Pattern hostPattern = Pattern.compile(".*:/{1,2}([^/:]*)/?.*");
    /**
     * A host matching this, either four groups of digits or a bracketed address, is kept whole
     * instead of being shortened.
     */
    private static final Pattern ipPattern = Pattern.compile("\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}|\\[[^\\]]+\\]");
    private static final Pattern tldPattern = Pattern.compile(".*?([^\\.]+\\.[^\\.]+(?:\\.uk)?)$");

    private static final Logger log = LoggerFactory.getLogger(URLArchiver.class);

    /**
     * Built once in the static block and shared by every instance; getHttpClient exposes it.
     */
    private static final DefaultHttpClient httpClient;

    /**
     * When set, stored data records it under IS_DERIVED_FROM, and the URL's existing tags are
     * copied onto the data.
     */
    private Hash deriveFrom = null;

	/**
	 * After a successful store, the archive is committed if true, otherwise only refreshed.
	 */
	private boolean committing = true;

    /**
     * Optional. When set, it is handed each downloaded chunk's size before the next read.
     */
    private BandwidthManager bandwidthManager;

    static {
        // Pool limits are 40 connections overall and 4 per route. Connecting and reading each time
        // out after 10 seconds. Stale-connection checking is on and Expect: 100-continue is off.
        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, 40);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(4));
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpProtocolParams.setUserAgent(params,
                "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.1.6) Gecko/20100118 Gentoo Firefox/3.5.6");

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, params);
        // Routes are planned through the JVM's default ProxySelector, so system proxy settings
        // apply.
        ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(schemeRegistry, ProxySelector.getDefault());
        httpClient.setRoutePlanner(routePlanner);
    }

    @Override
    public Class<URL> getType() {
        return URL.class;
    }

    @Override
    public ArchivedReference store(URL url, Archive archive, ProgressListener listener) throws IOException, GeneralSecurityException, InterruptedException {
        long time1 = System.currentTimeMillis();

        String urlStr = url.toString();

        // Retrieve the date of the latest reference with this context.
        BooleanQuery existingQuery = new BooleanQuery();
        // Only references whose context is exactly this URL string match. When none exists, the
        // request is sent without a condition.
        existingQuery.add(CONTEXT.getQuery(url.toString()), BooleanClause.Occur.MUST);
        existingQuery.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), BooleanClause.Occur.MUST);
        TopHashes th = archive.search(existingQuery, new Sort(DATE.getSortField(true)), 1);
        Date ifModifiedSince = null;
        if (th.scoreHashes.length == 1) {
            ifModifiedSince = archive.getMetadataValue(th.scoreHashes[0].hash, DATE);
        }

        HttpGet get = new HttpGet(url.toExternalForm());
        if (ifModifiedSince != null) {
            get.addHeader("If-Modified-Since", DateUtils.formatDate(ifModifiedSince));
        }
        HttpResponse response = httpClient.execute(get);

        int code = response.getStatusLine().getStatusCode();
        ArchivedReference reference = null;
        ArchivedData data = null;
        try {
            // A 304 reuses the reference found by the search. Its data stays locked until the
            // outer finally, and only its derivation fields are updated.
            if (code == 304) {
                reference = archive.getArchivedReference(th.scoreHashes[0].hash);
                data = (ArchivedData) reference.getReferent();
                data.lock();
                if (deriveFrom != null) {
                    data.addValue(IS_DERIVED_FROM, deriveFrom.toString());
                } else {
                    data.remove(IS_DERIVED);
                }
                data.store();
            } else if (code >= 300) {
                // The body is consumed so the pooled connection is released, then the store fails
                // with an IOException naming the status code and URL.
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    entity.consumeContent();
                }
                throw new IOException("HTTP error " + code + " for '" + url + "'");
            } else {
                Header cl = response.getFirstHeader("Content-Length");
                // Stays -1 when no Content-Length is sent, and progress fractions are then
                // reported as -1 instead of progress / total.
                int total = -1;
                if (cl != null) {
                    total = Integer.parseInt(cl.getValue());
                }

                Date date = null;
                Header dh = response.getFirstHeader("Last-Modified");
                if (dh != null) {
                    try {
                        date = DateUtils.parseDate(dh.getValue());
                    } catch (DateParseException e) {
                        log.error("Error parsing date header", e);
                    }
                }
                // A missing, unparsable or zero Last-Modified falls back to the current time.
                if (date == null || date.getTime() == 0) {
                    date = new Date();
                }

                String contentType = null;
                Header ct = response.getFirstHeader("Content-Type");
                if (ct != null) {
                    contentType = ct.getValue();
                }

                String host = url.getHost();
                if (host == null) {
                    host = hostPattern.matcher(urlStr).replaceAll("$1");
                }
                if (!ipPattern.matcher(host).matches()) {
                    host = tldPattern.matcher(host).replaceAll("$1");
                }
                String parent = "url:".concat(host);

                List<String> contextTags = null;
                // Tags for the URL's context hash are read only when a derivation source is set.
                if (deriveFrom != null) {
                    contextTags = archive.getMetadataValues(Hash.valueOf(urlStr), TAG);
                }

                String name = null;
                String extension = null;
                Matcher nameMatcher = urlNamePattern.matcher(urlStr);
                if (nameMatcher.matches()) {
                    // Percent-decoding turns "a%20b.pdf" into "a b.pdf", and the extension is
                    // taken from the decoded name.
                    name = URLDecoder.decode(nameMatcher.group(1), "UTF-8");
                    extension = archive.getExtension(name);
                }

                ArchiveOutputStream aos = archive.getOutputStream();
                try {
                    byte[] buffer = BufferFactory.getThreadLocal();
                    int c;
                    int progress = 0;
                    long cur;
                    long startTime = 0;
                    long lastMessage = 0;
                    String message = "...";
                    DataRateFormatter formatter = new DataRateFormatter();
                    HttpEntity entity = response.getEntity();
                    InputStream in = entity.getContent();
                    try {
                        while ((c = in.read(buffer)) != -1) {
                            if (Thread.interrupted()) {
                                // The request is aborted and in is set to null so that the finally
                                // block does not close the aborted stream.
                                get.abort();
                                in = null;
                                throw new InterruptedException();
                            }

                            aos.write(buffer, 0, c);
                            progress += c;

                            if (bandwidthManager != null) {
                                try {
                                    // The throttle may block. Being interrupted while blocked
                                    // aborts the request the same way.
                                    bandwidthManager.throttleDownload(c);
                                } catch (InterruptedException e) {
                                    get.abort();
                                    in = null;
                                    throw e;
                                }
                            }

                            if (listener != null) {
                                cur = System.currentTimeMillis();
                                // The first chunk only records the start time. After that, the
                                // rate message from DataRateFormatter is rebuilt at most about
                                // every 100 ms, while the fraction is reported on every chunk.
                                if (startTime == 0) {
                                    startTime = cur;
                                } else if (lastMessage == 0 || cur - lastMessage > 100) {
                                    lastMessage = cur;
                                    message = formatter.format(cur - startTime, total, progress);
                                }
                                listener.setProgress(total > 0 ? (float) progress / total : -1, message);
                            }
                        }
                    } catch (IOException e) {
                        // Remaining content is consumed on a read failure before the exception is
                        // rethrown.
                        entity.consumeContent();
                        throw e;
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    aos.close(false, true);

                    data = aos.getArchivedData();
                    // Extension, name, title and date are set only when absent. The context URL,
                    // the "url:" ancestor and the host parent are always added.
                    if (!data.hasValue(EXTENSION) && extension != null) {
                        data.setValue(EXTENSION, extension);
                    }
                    data.addValue(CONTEXT, urlStr);
                    if (!data.hasValue(NAME) && name != null) {
                        data.setValue(NAME, name);
                    }
                    if (!data.hasValue(TITLE) && name != null) {
                        data.setValue(TITLE, name);
                    }
                    if (!data.hasValue(DATE)) {
                        data.setValue(DATE, date);
                    }
                    data.addValue(ANCESTOR, "url:");
                    data.addValue(ANCESTOR, parent);
                    // IS_DERIVED is set only for content that is new to the archive. Without a
                    // source, content that was already present loses IS_DERIVED.
                    if (deriveFrom != null) {
                        data.addValue(IS_DERIVED_FROM, deriveFrom.toString());
                        if (!aos.isPreExisting()) {
                            data.setValue(IS_DERIVED, true);
                        }
                    } else {
                        if (aos.isPreExisting()) {
                            data.remove(IS_DERIVED);
                        }
                    }
                    if (contextTags != null) {
                        for (String tag: contextTags) {
                            data.addValue(TAG, tag);
                        }
                    }
                    data.store();
                } catch (Exception e) {
                    // Any failure while reading or filling in fields cancels the output stream
                    // before rethrowing.
                    aos.cancel();
                    throw e;
                }
                // Each successful download creates a new reference carrying type, encoding,
                // parent, date, context and name. This is the entry a later conditional request
                // for the same URL looks up.
                reference = archive.createArchivedReference(data);
                if (contentType != null) {
                    Matcher matcher = contentTypePattern.matcher(contentType);
                    if (matcher.matches()) {
                        reference.setValue(CONTENT_TYPE, matcher.group(1).toLowerCase());
                        reference.setValue(CONTENT_SUB_TYPE, matcher.group(2).toLowerCase());
                        String cs = matcher.group(3);
                        if (cs != null) {
                            try {
                                // Quotes and surrounding spaces are stripped from the charset
                                // name. An unknown name is logged at debug level and no encoding
                                // is recorded.
                                Charset charset = Charset.forName(cs.replace("\"", "").trim());
                                reference.setValue(CHARACTER_ENCODING, charset.name());
                            } catch (Exception e) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Error getting character set", e);
                                }
                            }
                        }
                    }
                }

                reference.setValue(IO_TYPE, "url");
                reference.setValue(IO_PARENT, parent);
                reference.setDate(date);
                reference.setContext(urlStr);
                if (name != null) {
                    reference.setValue(NAME, name);
                }
                reference.store();
            }

            // Reached only when no exception was thrown, so a failed download is neither committed
            // nor refreshed.
            if (committing) {
                archive.commit();
            } else {
                archive.refresh();
            }
        } finally {
            // data is non-null on the 304 path and after a successful download, so the unlock
            // covers both. A failure before data is assigned skips it.
            if (data != null) {
                data.unlock();
            }
        }

        if (listener != null) {
            listener.setProgress(1f, urlStr);
        }

        if (log.isDebugEnabled()) {
            // The elapsed time covers the whole store, including the search, the request and the
            // download.
            long time2 = System.currentTimeMillis();
            log.debug("Stored url in " + (time2 - time1) + " " + url);
        }

        return reference;
    }

    public void setBandwidthManager(BandwidthManager bandwidthManager) {
        this.bandwidthManager = bandwidthManager;
    }

    public BandwidthManager getBandwidthManager() {
        return bandwidthManager;
    }

    /**
     * Returns the shared static client configured in the static block.
     */
    public static HttpClient getHttpClient() {
        return httpClient;
    }

    public void setDerivesFrom(Hash hash) {
        this.deriveFrom = hash;
    }

    public Hash getDerivesFrom() {
        return deriveFrom;
    }

	public void setCommitting(boolean committing) {
		this.committing = committing;
	}

	public boolean isCommitting() {
		return committing;
	}
}
