/*
 * Talks to the S3 storage service and its licensing endpoint through one shared, pooled Apache
 * HttpClient. Each public operation builds a request, signs it with signRequest when credentials
 * are set, runs it, and reads the reply either through a ResponseParser callback or through one of
 * the inner response handlers. The put, ACL and delete handlers retry redirects and server errors
 * by calling the matching private method again with the same handler, so the retry count lives in
 * the handler across attempts. Uploads and downloads add their byte counts to an AtomicLong and
 * may be throttled by a BandwidthManager. MD5 digests come from a per-thread digest that is reset
 * on every get.
 */
package com.calvitia.archive.s3.net;

import com.calvitia.archive.s3.AccessPolicy;
import com.calvitia.archive.s3.DataValidationException;
import com.calvitia.archive.s3.S3Credentials;
import com.calvitia.archive.s3.acl.ACL;
import com.calvitia.archive.s3.acl.Grant;
import com.calvitia.archive.s3.acl.Group;
import com.calvitia.archive.s3.acl.Permission;
import com.calvitia.archive.s3.acl.User;
import com.calvitia.io.BandwidthManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Session {
    private static Logger log = LoggerFactory.getLogger(S3Session.class);
    /**
     * Set once by the static initializer below and sent with every signed request and every
     * licensing call; it stays null if decryption throws, because the exception is only printed.
     */
    protected static String productToken = null;
    private static final String XAMZ_SECURITY_TOKEN = "x-amz-security-token";
    /**
     * Element names the ACL parser asks ResponseParser to report, in the order the getACL callback
     * expects to see them.
     */
    private static final List<String> aclKeyList = Collections.unmodifiableList(Arrays.asList("ID",
            "DisplayName", "URI", "Permission"));
    /**
     * Licensing host: activate and validateCredentials name it as the explicit target, and the
     * local route planner uses it to choose the second configured address.
     */
    private static final HttpHost lshost = new HttpHost("ls.amazonaws.com", -1, "https");
    static final String AMAZON_HEADER_PREFIX = "x-amz-";
    static final String ALTERNATIVE_DATE_HEADER = "x-amz-date";

    static {
        // Base64-decodes the embedded text and decrypts it with AES. The 16-byte key comes from a
        // java.util.Random with a constant seed, so the same key is produced on every run.
        // Cipher.getInstance("AES") uses the provider's default mode and padding.
        try {
            StringBuilder tokenBuilder = new StringBuilder(
                    "3LsUasM96k6E96dnJZEYvXm4K4ZVEaryTCfE3gNP+EIGB3WhwvPAK").append(
                    "+eaxV/NA3GM2NKtWPbOhETcqUcYF66IMKHAxSGrLfLkf4rrQKSjh6Mnaw9TpnFFs").append(
                    "ZaOh8v/Immawn+Ady+VcfVvgnjR+xm3Zixdqcs/3UPjABr1tXuU964+iv9MLo06D").append(
                    "RbQmWMsHBD6eNTGqjTKo3oFByUQrwGg4rIKNJUKp96XUv9U0k4+YbhgHemA9PYTH").append(
                    "0v4naKSdghbJGt496ZVMoxddLoi8sWvChQVzV1bvNWjIqfKtJKTOkTRdQKF81MEZ").append(
                    "y507GmWBnhSj/owCiwco+q0wqjDLO+mpo7IQEIsSbvzhkNlJJQ519qCxlr3EO4iu").append(
                    "1a8Tyinr1lKeH6zqKgulgZnFEQiqGQ/5OiLONc4x9FLYj2Gd8mgYJOytbn95Qiw/").append(
                    "b9JIOIHcJiB");
            byte[] cipherText = Base64.decodeBase64(tokenBuilder.toString().getBytes());

            // the decryption key is derived from a fixed seed
            Random random = new Random(-15218643L);
            byte[] key = new byte[16];
            random.nextBytes(key);

            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, spec);

            byte[] plainText = cipher.doFinal(cipherText);
            productToken = new String(plainText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by every call on this session; the thread-safe connection manager lets several
     * threads use it at once.
     */
    private DefaultHttpClient httpClient;
    /**
     * May be null; then signRequest adds no headers and requests go out unsigned. activate
     * replaces it.
     */
    private S3Credentials credentials;
    private BandwidthManager bandwidthManager;
    /**
     * Cached by getOwnerID after the first successful lookup and never cleared.
     */
    private String ownerID;

    public S3Session(S3Credentials credentials) {
        this.credentials = credentials;

        HttpParams params = new BasicHttpParams();
        // Pool limits are 32 connections in total and 8 per host route; connect and socket-read
        // timeouts are both 10 seconds.
        ConnManagerParams.setMaxTotalConnections(params, 32);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(8));
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpClientParams.setRedirecting(params, true);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // With Expect: 100-continue off, the request body is sent right after the headers, without
        // waiting for an interim reply.
        HttpProtocolParams.setUseExpectContinue(params, false);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, params);

        // Routes through whatever proxy the JVM's default ProxySelector picks; the local override
        // below replaces this planner.
        ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(schemeRegistry,
                ProxySelector.getDefault());
        httpClient.setRoutePlanner(routePlanner);
        // Optional system property that sends all traffic to local addresses instead of the real
        // hosts.
        final String local = System.getProperty("calvitia.s3.host");
        if (local != null) {
            // "s3 address[,licence address]" on this machine: connect there by http, keeping URIs and Host
            httpClient.setRoutePlanner(new HttpRoutePlanner() {
                public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
                    String[] hosts = local.split(",");
                    // For "localhost:9000,localhost:9001", requests to the licensing host go to
                    // localhost:9001 and all others to localhost:9000. With a single entry,
                    // hosts.length - 1 is 0, so both kinds share it. Each entry must contain
                    // "host:port", because address[1] is parsed directly.
                    String[] address = hosts[target.getHostName().equals(lshost.getHostName()) ? hosts.length - 1 : 0].split(":");
                    return new HttpRoute(new HttpHost(address[0], Integer.parseInt(address[1]), "http"));
                }
            });
            httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                public void process(HttpRequest request, HttpContext context) {
                    // The route points at the local address, so the Host header is reset from the
                    // original request URI; this keeps bucket-in-hostname addressing intact. The
                    // cast relies on the client handing the interceptor a RequestWrapper.
                    request.setHeader("Host", ((HttpUriRequest) ((RequestWrapper) request).getOriginal()).getURI().getHost());
                    // the DevPay tokens as one header line (same meaning), as the local S3 reads repeated headers apart
                    Header[] tokens = request.getHeaders(XAMZ_SECURITY_TOKEN);
                    // Exactly two values is what signRequest adds (product token, then user
                    // token); any other count is left unchanged.
                    if (tokens.length == 2) {
                        request.removeHeaders(XAMZ_SECURITY_TOKEN);
                        request.addHeader(XAMZ_SECURITY_TOKEN, tokens[0].getValue() + "," + tokens[1].getValue());
                    }
                }
            }, 0);
        }

        // Installed for retries after I/O failures; the status-code retries are handled separately
        // in getResponse and the inner handlers.
        httpClient.setHttpRequestRetryHandler(new DelayingHttpRequestRetryHandler());
    }

    /**
     * Lazily fetches the owner ID by listing the caller's buckets at the service root. The value
     * is kept for the session's lifetime.
     */
    public String getOwnerID() throws URISyntaxException, ClientProtocolException, IOException {
        if (ownerID == null) {
            URI uri = new URI("https://s3.amazonaws.com/");
            HttpGet get = new HttpGet(uri);
            signRequest(get, uri);
            ListMyBucketsHandler handler = new ListMyBucketsHandler(get);
            ownerID = httpClient.execute(get, handler).getOwnerID();
        }
        return ownerID;
    }

    public boolean isRequesterPays(final URI uri) throws IllegalStateException, IOException {
        URI paymentURI = uri.resolve("/?requestPayment");
        HttpGet get = new HttpGet(paymentURI);
        signRequest(get, paymentURI);
        HttpResponse response = httpClient.execute(get);
        final AtomicBoolean requestPays = new AtomicBoolean(false);
        ResponseParser.parse(get, response, Arrays.asList("Payer"), new ResponseParser.Callback() {
            public void handle(String key, String value) {
                if ("Requester".equals(value)) {
                    requestPays.set(true);
                }
            }
        });
        // True only if some Payer value equals "Requester"; a missing Payer element gives false.
        return requestPays.get();
    }

    public void setRequestPayers(URI uri, boolean requesterPays) throws IllegalStateException,
            IOException {
        URI paymentURI = uri.resolve("/?requestPayment");
        String xml;
        if (requesterPays) {
            xml = "<RequestPaymentConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Payer>Requester</Payer></RequestPaymentConfiguration>";
        } else {
            xml = "<RequestPaymentConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Payer>BucketOwner</Payer></RequestPaymentConfiguration>";
        }
        // Goes through the public put with no policy, so the body gets a Content-MD5 and the put
        // handler's retries apply; a StringEntity is repeatable, which the MD5 step needs.
        put(paymentURI, new StringEntity(xml, "UTF-8"), null);
    }

    public URI getBucketURI(String bucket) throws URISyntaxException {
        // Puts the bucket name in the hostname; the same form is built inline in createBucket.
        return new URI("https://" + bucket + ".s3.amazonaws.com/");
    }

    /**
     * Order matters here: Date and Content-Type must exist before the canonical string is built
     * from the request, and Authorization is added last so it is not part of its own signed text.
     * An empty Content-Type still gives the canonical string a defined value.
     */
    private void signRequest(HttpRequest request, URI uri) {
        if (credentials != null) {
            request.addHeader("x-amz-request-payer", "requester");
            request.addHeader("x-amz-security-token", productToken);
            // Two separate headers with the same name, product token first; the local-host
            // interceptor joins them into one line.
            request.addHeader("x-amz-security-token", credentials.getUserToken());
            if (!request.containsHeader("Date")) {
                request.addHeader("Date", S3Utils.httpDate());
            }
            if (!request.containsHeader("Content-Type")) {
                request.addHeader("Content-Type", "");
            }
            String canonical = S3Utils.makeCanonicalString(request, uri);
            String encodedCanonical = S3Utils.encode(credentials.getSecretAccessKey(), canonical);
            // The header value has the form "AWS <access key id>:<signature>", where the signature
            // is S3Utils.encode of the canonical string under the secret key.
            request.addHeader("Authorization", "AWS " + credentials.getAccessKeyId() + ":"
                    + encodedCanonical);
        }
    }

    /**
     * Reads the whole entity once to hash it, so the entity must be repeatable to be read again
     * when it is sent. A non-repeatable entity is sent without Content-MD5, and only a warning is
     * logged.
     */
    private void calculateMD5(HttpEntityEnclosingRequest request) throws IllegalStateException,
            IOException {
        HttpEntity entity = request.getEntity();
        if (entity.isRepeatable()) {
            // Comes back already reset, so the hash covers only this entity.
            MessageDigest digest = localMD5.get();
            InputStream stream = entity.getContent();
            try {
                byte[] buf = new byte[4096];
                int c = 0;
                while ((c = stream.read(buf)) != -1) {
                    digest.update(buf, 0, c);
                }
                byte[] hash = digest.digest();
                byte[] encoded = Base64.encodeBase64(hash);
                request.addHeader("Content-MD5", new String(encoded));
            } finally {
                stream.close();
            }
        } else {
            log.warn("MUST USE REPEATABLE ENTITIES FOR MD5");
        }
    }

    public void setACL(URI uri, ACL acl) throws URISyntaxException, ClientProtocolException,
            IOException {
        // Each public call starts a fresh handler, so its retry count begins at zero.
        setACL(uri, acl, new S3SetACLResponseHandler(acl));
    }

    private void setACL(URI uri, ACL acl, S3SetACLResponseHandler handler)
            throws URISyntaxException, ClientProtocolException, IOException {
        String us = uri.toString();
        URI aclUri = us.endsWith("?acl") ? uri : new URI(us.concat("?acl"));
        HttpPut put = new HttpPut(aclUri);
        HttpEntity entity = new StringEntity(acl.toString(), "UTF8");
        put.setEntity(entity);

        signRequest(put, aclUri);
        // The handler keeps the request so it can resend to the same URI on 403 or 500.
        handler.setRequest(put);
        httpClient.execute(put, handler);
    }

    /**
     * Sets the ACL on the container first, then walks every listing page. No delimiter is passed,
     * so the pages return all keys under the prefix, not just one level. For each object it keeps
     * the fetched ACL's owner and replaces only its grants. Each object costs two requests.
     */
    public void setACLRecursive(URI uri, ACL acl) throws ClientProtocolException, IOException,
            URISyntaxException {
        setACL(uri, acl);
        ListResponse response = null;
        // The first pass lists with a null marker; later passes continue from the previous page's
        // NextMarker for as long as the listing is truncated.
        while (response == null || response.isTruncated()) {
            response = list(uri, null, response == null ? null : response.getNextMarker());
            for (DataEntry entry : response.getDataEntries()) {
                ACL objectACl = getACL(entry.uri);
                objectACl.setGrants((acl.getGrants()));
                setACL(entry.uri, objectACl);
            }
        }
    }

    /**
     * Unlike setACL, always appends "?acl", so the given URI must not already carry it.
     */
    public ACL getACL(URI uri) throws URISyntaxException, ClientProtocolException, IOException {
        URI aclUri = new URI(uri.toString().concat("?acl"));
        HttpGet get = new HttpGet(aclUri);
        signRequest(get, aclUri);
        HttpResponse response = getResponse(get);

        final ACL acl = new ACL();
        final User owner = new User();
        final List<Grant> grants = new ArrayList<Grant>();
        acl.setOwner(owner);
        acl.setGrants(grants);
        // Values arrive in document order. The first ID/DisplayName pair is the owner, and
        // handledOwner flips only once the owner's DisplayName is seen. A later ID starts a user
        // grantee and a URI starts a group grantee. Each Permission closes one grant with
        // whichever grantee is pending. For example, Owner(ID a, DisplayName A), Grant(ID a,
        // DisplayName A, FULL_CONTROL), Grant(URI g, READ) gives owner a/A and grants [user a
        // FULL_CONTROL, group g READ].
        ResponseParser.Callback callback = new ResponseParser.Callback() {
            boolean handledOwner = false;
            User user;
            Group group;

            public void handle(String key, String value) {
                if ("ID".equals(key)) {
                    if (!handledOwner) {
                        owner.setId(value);
                    } else {
                        user = new User();
                        user.setId(value);
                    }
                } else if ("DisplayName".equals(key)) {
                    if (!handledOwner) {
                        owner.setDisplayName(value);
                        handledOwner = true;
                    } else {
                        user.setDisplayName(value);
                    }
                } else if ("URI".equals(key)) {
                    group = new Group();
                    group.setUri(value);
                } else if ("Permission".equals(key)) {
                    Grant grant = new Grant();
                    // A Permission with no pending user or group produces a grant without a
                    // grantee.
                    if (user != null) {
                        grant.setGrantee(user);
                        user = null;
                    } else if (group != null) {
                        grant.setGrantee(group);
                        group = null;
                    }
                    // valueOf throws IllegalArgumentException unless the text matches a Permission
                    // constant name exactly.
                    grant.setPermission(Permission.valueOf(value));
                    grants.add(grant);
                }
            }
        };
        ResponseParser.parse(get, response, aclKeyList, callback);

        return acl;
    }

    public void put(URI uri, HttpEntity entity, AccessPolicy policy)
            throws IllegalStateException, IOException {
        // No progress tracking: the entity is sent unwrapped.
        put(uri, entity, policy, null);
    }

    public void put(URI uri, HttpEntity entity, AccessPolicy policy, AtomicLong progress)
            throws IllegalStateException, IOException {
        // One handler per logical upload; it carries the retry count through every redirect and
        // retry.
        put(uri, entity, policy, progress, new S3PutResponseHandler(entity, policy, progress));
    }

    /**
     * Order: the policy may change the request first; the MD5 is computed on the raw entity;
     * signing covers the headers added so far. Only then is the entity wrapped for counting, so
     * reading it for the MD5 does not advance progress. A retry from the handler re-enters here
     * and re-reads the same entity.
     */
    private void put(URI uri, HttpEntity entity, AccessPolicy policy, AtomicLong progress,
            S3PutResponseHandler handler) throws IllegalStateException, IOException {
        HttpPut put = new HttpPut(uri);
        put.setEntity(entity);
        boolean postpolicy = false;

        if (policy != null) {
            // A false return means the policy could not be expressed in the request headers, so
            // processURI applies it after the upload.
            if (!policy.processRequest(put)) {
                postpolicy = true;
            }
        }
        calculateMD5(put);

        signRequest(put, uri);

        if (progress != null) {
            put.setEntity(new CountingEntityWrapper(entity, progress));
        }

        if (log.isDebugEnabled()) {
            log.debug("Putting " + entity.getContentLength() + " bytes to S3 " + uri);
            Header[] headers = put.getAllHeaders();
            for (Header header : headers) {
                // keep credentials out of the log
                String value = "Authorization".equalsIgnoreCase(header.getName())
                        || XAMZ_SECURITY_TOKEN.equalsIgnoreCase(header.getName()) ? "****"
                        : header.getValue();
                log.debug("Putting with header " + header.getName() + " = " + value);
            }
        }

        // The handler must hold this request before execute, since its 500 retry resends to
        // request.getURI().
        handler.setRequest(put);
        httpClient.execute(put, handler);

        // Runs once the upload's response handling has returned without throwing.
        if (postpolicy) {
            policy.processURI(this, uri);
        }

        if (log.isDebugEnabled()) {
            log.debug("Put file " + uri + " : " + progress);
        }
    }

    public void delete(URI uri) throws ClientProtocolException, IOException {
        delete(uri, new S3DeleteHandler());
    }

    /**
     * Shares its handler across redirects and retries, like the private put.
     */
    private void delete(URI uri, S3DeleteHandler handler) throws ClientProtocolException,
            IOException {
        if (log.isDebugEnabled()) {
            log.debug("S3 deleting " + uri);
        }
        HttpDelete delete = new HttpDelete(uri);
        signRequest(delete, uri);
        handler.setRequest(delete);
        httpClient.execute(delete, handler);
    }

    /**
     * Deletes every key under the container's prefix, page by page. No delimiter is passed, so
     * nested keys are included. The container URI itself is deleted last.
     */
    public void deleteRecursive(URI uri) throws ClientProtocolException, IOException,
            URISyntaxException {
        ListResponse response = null;
        while (response == null || response.isTruncated()) {
            response = list(uri, null, response == null ? null : response.getNextMarker());
            for (DataEntry entry : response.getDataEntries()) {
                delete(entry.uri);
            }
        }
        delete(uri);
    }

    /**
     * Returns the raw response; the caller must read or consume its entity to free the pooled
     * connection.
     */
    public HttpResponse get(URI uri) throws IllegalStateException, IOException {
        HttpGet get = new HttpGet(uri);
        signRequest(get, uri);
        return getResponse(get);
    }

    /**
     * Resends the same request while the status is 500, at most five more times, sleeping 300,
     * 600, 900, 1200 and 1500 ms (4.5 s in total). Each failed response's entity is consumed first
     * so its connection goes back to the pool. Any other status is returned as it is.
     */
    private HttpResponse getResponse(HttpUriRequest request) throws ClientProtocolException,
            IOException {
        HttpResponse response = httpClient.execute(request);
        int executionCount = 0;
        while (response.getStatusLine().getStatusCode() == 500 && executionCount < 5) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
            executionCount++;
            log.info("Delaying retry " + executionCount + " by " + 300 * executionCount
                    + " on 500 error ");
            try {
                Thread.sleep(300 * executionCount);
            } catch (InterruptedException e) {

            }
            response = httpClient.execute(request);
        }
        return response;
    }

    public byte[] getBytes(URI uri) throws IllegalStateException, IOException {
        HttpGet get = new HttpGet(uri);
        signRequest(get, uri);
        HttpResponse response = getResponse(get);
        // A 404 becomes FileNotFoundException. Other statuses of 300 and above are logged and
        // handed to ResponseParser.parse with no keys or callback. The finally block frees the
        // connection either way.
        if (response.getStatusLine().getStatusCode() >= 300) {
            try {
                if (response.getStatusLine().getStatusCode() == 404) {
                    throw new FileNotFoundException(response.getStatusLine().toString() + " : "
                            + uri);
                }
                log.error("Error processing get for URI " + uri + " : "
                        + response.getStatusLine());
                ResponseParser.parse(get, response, null, null);
            } finally {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    entity.consumeContent();
                }
            }
        }
        byte[] bytes = EntityUtils.toByteArray(response.getEntity());
        // The Content-MD5 header carries the Base64 of the binary digest; it is decoded and
        // compared with the digest of the body already in memory.
        if (response.containsHeader("Content-MD5")) {
            byte[] hash = Base64.decodeBase64(response.getFirstHeader("Content-MD5").getValue()
                    .getBytes());
            MessageDigest digest = localMD5.get();
            if (!Arrays.equals(hash, digest.digest(bytes))) {
                throw new DataValidationException();
            }
        }
        return bytes;
    }

    /**
     * Streams the body to the file instead of holding it in memory. The digest is updated as bytes
     * pass through, so the MD5 check needs no second read. progress must not be null here, because
     * addAndGet is called on every chunk.
     */
    public void getFile(URI uri, File file, AtomicLong progress) throws IllegalStateException,
            IOException {
        HttpGet get = new HttpGet(uri);
        signRequest(get, uri);
        HttpResponse response = getResponse(get);
        MessageDigest md5 = null;
        byte[] hash = null;
        if (response.containsHeader("Content-MD5")) {
            // The digest is taken before the status check and kept for the whole download, so
            // nothing on this thread may call localMD5.get() until the final comparison.
            md5 = localMD5.get();
            hash = Base64.decodeBase64(response.getFirstHeader("Content-MD5").getValue()
                    .getBytes());
        }
        if (response.getStatusLine().getStatusCode() >= 300) {
            try {
                if (response.getStatusLine().getStatusCode() == 404) {
                    throw new FileNotFoundException(response.getStatusLine().toString() + " : "
                            + uri);
                }
                log.error("Error processing get for URI " + uri + " : "
                        + response.getStatusLine());
                ResponseParser.parse(get, response, null, null);
            } finally {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    entity.consumeContent();
                }
            }
        }

        HttpEntity entity = response.getEntity();
        InputStream stream = entity.getContent();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                if (md5 != null) {
                    // Reassigns stream, so the finally block closes the DigestInputStream, which
                    // also closes the underlying stream.
                    stream = new DigestInputStream(stream, md5);
                }
                byte[] buf = new byte[4096];
                int c = 0;
                long total = 0;
                while ((c = stream.read(buf)) != -1) {
                    // Checked once per chunk; Thread.interrupted() also clears the flag before the
                    // exception is raised.
                    if (Thread.interrupted()) {
                        if (log.isDebugEnabled()) {
                            log.debug("S3 get interrupted");
                        }
                        throw new InterruptedIOException("Thread interrupted");
                    }
                    fos.write(buf, 0, c);
                    progress.addAndGet(c);
                    if (bandwidthManager != null) {
                        try {
                            // Throttling happens after the chunk is written and counted, so
                            // progress can run slightly ahead of the pacing.
                            bandwidthManager.throttleDownload(c);
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException("Thread interrupted");
                        }
                    }
                }
            } finally {
                fos.close();
            }
        } catch (InterruptedIOException e) {
            // Aborting drops the connection instead of draining the rest of the body, which would
            // otherwise block the interrupted thread.
            get.abort();
            throw e;
        } catch (IOException e) {
            log.error("Error downloading " + uri + " to " + file, e);
            // On other I/O errors the remaining body is drained so the connection can be reused.
            entity.consumeContent();
            throw e;
        } finally {
            stream.close();
        }
        if (md5 != null) {
            // The check runs after the file has been fully written, so on a mismatch the file is
            // left on disk with the bad content.
            if (!Arrays.equals(hash, md5.digest())) {
                throw new DataValidationException();
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Got file for " + uri + " : " + progress);
        }
    }

    /**
     * Works for any URI, not just buckets. getResponse retries a 500 first, and any non-2xx
     * status, 403 included, gives false.
     */
    public boolean exists(URI bucket) throws MalformedURLException, IOException {
        HttpHead request = new HttpHead(bucket);
        signRequest(request, bucket);
        HttpEntity entity = null;
        try {
            HttpResponse response = getResponse(request);
            entity = response.getEntity();
            int httpCode = response.getStatusLine().getStatusCode();
            return httpCode >= 200 && httpCode < 300;
        } finally {
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }

    public URI createBucket(String bucket, String location, AccessPolicy policy)
            throws URISyntaxException, ClientProtocolException, IOException {
        HttpEntity constraint = null;
        // Only "EU" gets a location-constraint body; any other value, null included, sends the PUT
        // with no body.
        if ("EU".equals(location)) {
            constraint = new StringEntity("<CreateBucketConstraint><LocationConstraint>" + location
                    + "</LocationConstraint></CreateBucketConstraint>");
        }
        URI uri = new URI("https://" + bucket + ".s3.amazonaws.com/");
        // Raises IOException when the HEAD returns 2xx; a bucket that answers 403 counts as
        // absent, and creation is attempted anyway.
        if (exists(uri)) {
            throw new IOException("Cloud already exists");
        }
        HttpPut put = new HttpPut(uri);
        if (constraint != null) {
            put.setEntity(constraint);
        }
        boolean postpolicy = false;
        if (policy != null) {
            if (!policy.processRequest(put)) {
                postpolicy = true;
            }
        }
        signRequest(put, uri);
        // BasicResponseHandler throws HttpResponseException for any status of 300 or more, so a
        // refused creation surfaces as an exception and skips processURI.
        httpClient.execute(put, new BasicResponseHandler());
        if (postpolicy) {
            policy.processURI(this, uri);
        }
        return uri;
    }

    public List<URI> listMyBuckets() throws URISyntaxException, ClientProtocolException,
            IOException {
        // Same root request as getOwnerID, but here the handler's bucket list is returned.
        URI uri = new URI("https://s3.amazonaws.com/");
        HttpGet get = new HttpGet(uri);
        signRequest(get, uri);
        ListMyBucketsHandler handler = new ListMyBucketsHandler(get);
        return httpClient.execute(get, handler).getBuckets();
    }

    public S3Iterator iterator(URI container) {
        return new S3Iterator(this, container);
    }

    public ListResponse list(URI container, String delimiter, String marker)
            throws URISyntaxException, ClientProtocolException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String path = container.getPath();
        if (path != null && path.length() > 1) {
            params.add(new BasicNameValuePair("prefix", path.substring(1)));
        }
        if (delimiter != null) {
            params.add(new BasicNameValuePair("delimiter", delimiter));
        }
        if (marker != null) {
            params.add(new BasicNameValuePair("marker", marker));
        }
        String queryString = URLEncodedUtils.format(params, "UTF-8");
        final URI uri = URIUtils.createURI("https", container.getHost(), -1, "/", queryString, null);

        final ListResponse response = new ListResponse();
        HttpGet get = new HttpGet(uri);
        signRequest(get, uri);

        HttpResponse hr = getResponse(get);

        final AtomicReference<String> lastMarker = new AtomicReference<String>();
        ResponseParser.parse(get, hr, Arrays.asList("IsTruncated", "NextMarker", "Key",
                "LastModified", "Size", "Prefix"), new ResponseParser.Callback() {
            // The callback holds state across calls: one entry is in progress at a time, and it is
            // added to the response only when its Size arrives.
            boolean dropPrefix = true;
            DataEntry entry;

            public void handle(String key, String value) {
                if ("IsTruncated".equals(key)) {
                    response.setTruncated(Boolean.parseBoolean(value));
                } else if ("NextMarker".equals(key)) {
                    response.setNextMarker(value);
                } else if ("Prefix".equals(key)) {
                    // the first prefix is the listing's own prefix
                    if (dropPrefix) {
                        dropPrefix = false;
                    } else {
                        response.addContainer(uri.resolve(value));
                        lastMarker.set(value);
                    }
                } else if ("Key".equals(key)) {
                    entry = new DataEntry();
                    entry.uri = uri.resolve(value);
                    // Both keys and common prefixes update lastMarker, so it holds whichever came
                    // last in the page.
                    lastMarker.set(value);
                } else if ("LastModified".equals(key)) {
                    entry.date = S3Utils.parseIso8601(value);
                } else if ("Size".equals(key)) {
                    entry.size = Long.parseLong(value);
                    response.addDataEntry(entry);
                }
            }
        });
        // a truncated listing without NextMarker continues from the last key seen
        if (response.isTruncated() && response.getNextMarker() == null) {
            response.setNextMarker(lastMarker.get());
        }
        return response;
    }

    /**
     * The licensing request is sent unsigned, with the activation key and product token as query
     * parameters, to lshost named as the explicit target. The session's credentials are then
     * replaced with whatever the three parsed fields hold, so every later request signs with them.
     */
    public S3Credentials activate(String activationKey) throws ClientProtocolException,
            IOException, URISyntaxException {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("Action", "ActivateDesktopProduct"));
        params.add(new BasicNameValuePair("ActivationKey", activationKey));
        params.add(new BasicNameValuePair("ProductToken", productToken));
        params.add(new BasicNameValuePair("Version", "2008-04-28"));
        String queryString = URLEncodedUtils.format(params, "UTF-8");
        URI uri = URIUtils.createURI("https", "ls.amazonaws.com", -1, "/", queryString, null);

        HttpGet get = new HttpGet(uri);
        HttpResponse response = httpClient.execute(lshost, get);
        final S3Credentials newCredentials = new S3Credentials();
        ResponseParser.parse(get, response, Arrays.asList("UserToken", "AWSAccessKeyId",
                "SecretAccessKey"), new ResponseParser.Callback() {
            public void handle(String key, String value) {
                if ("UserToken".equals(key)) {
                    newCredentials.setUserToken(value);
                } else if ("AWSAccessKeyId".equals(key)) {
                    newCredentials.setAccessKeyId(value);
                } else if ("SecretAccessKey".equals(key)) {
                    newCredentials.setSecretAccessKey(value);
                }
            }
        });
        credentials = newCredentials;
        return newCredentials;
    }

    public boolean validateCredentials() throws ClientProtocolException, IOException,
            URISyntaxException {
        // Stays false when there are no credentials, without any network call, or when no
        // Subscribed value equals "true".
        final AtomicBoolean valid = new AtomicBoolean(false);
        if (credentials != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("Action", "VerifyProductSubscriptionByTokens"));
            params
                    .add(new BasicNameValuePair("AWSAccessKeyId", credentials.getAccessKeyId()));
            params.add(new BasicNameValuePair("ProductToken", productToken));
            params.add(new BasicNameValuePair("SignatureVersion", "1"));
            // The timestamp is UTC in the form 2000-01-31T12:00:00Z.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = format.format(new Date());
            params.add(new BasicNameValuePair("Timestamp", date));
            params.add(new BasicNameValuePair("UserToken", credentials.getUserToken()));
            params.add(new BasicNameValuePair("Version", "2008-04-28"));

            // The signed text is each name followed by its value, in insertion order; the current
            // order is alphabetical by name ignoring case. Signature is appended after the string
            // is built, so it is not part of its own input.
            StringBuilder sigBuilder = new StringBuilder();
            for (NameValuePair pair : params) {
                sigBuilder.append(pair.getName()).append(pair.getValue());
            }
            params.add(new BasicNameValuePair("Signature", S3Utils.encode(credentials
                    .getSecretAccessKey(), sigBuilder.toString())));
            String queryString = URLEncodedUtils.format(params, "UTF-8");
            URI uri = URIUtils.createURI("https", "ls.amazonaws.com", -1, "/", queryString, null);

            HttpGet get = new HttpGet(uri);
            HttpResponse response = httpClient.execute(lshost, get);
            ResponseParser.parse(get, response, Arrays.asList("Subscribed"),
                    new ResponseParser.Callback() {
                        public void handle(String key, String value) {
                            if ("true".equals(value)) {
                                valid.set(true);
                            }
                        }
                    });
        }
        return valid.get();
    }

    /**
     * null disables throttling; the field is read on every chunk of a transfer, so a change
     * affects transfers already running.
     */
    public void setBandwidthManager(BandwidthManager bandwidthManager) {
        this.bandwidthManager = bandwidthManager;
    }

    public BandwidthManager getBandwidthManager() {
        return bandwidthManager;
    }

    /**
     * Wraps an entity, counting the bytes sent, throttling uploads and
     * stopping when the thread is interrupted.
     */
    private class CountingEntityWrapper extends HttpEntityWrapper {
        private AtomicLong progress;

        public CountingEntityWrapper(HttpEntity entity, AtomicLong progress) {
            super(entity);
            this.progress = progress;
        }

        @Override
        public void writeTo(final OutputStream out) throws IOException {
            // Reads the wrapped entity's content directly, bypassing the counting stream below, so
            // each byte is counted once here. Per chunk the order is: check for interrupt,
            // throttle, write, then count, so progress reflects bytes already handed to the
            // connection.
            InputStream is = super.getContent();
            try {
                byte[] buf = new byte[4096];
                int c = 0;

                while ((c = is.read(buf)) != -1) {
                    checkInterrupt();
                    if (bandwidthManager != null) {
                        try {
                            bandwidthManager.throttleUpload(c);
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException("Thread interrupted");
                        }
                    }
                    out.write(buf, 0, c);
                    progress.addAndGet(c);
                }
                out.flush();
            } finally {
                is.close();
            }
        }

        @Override
        public InputStream getContent() throws IOException {
            InputStream is = super.getContent();
            return new FilterInputStream(is) {
                @Override
                public int read() throws IOException {
                    checkInterrupt();
                    int i = super.read();
                    if (i != -1) {
                        progress.incrementAndGet();
                    }
                    return i;
                }

                @Override
                public int read(byte[] bytes) throws IOException {
                    checkInterrupt();
                    int i = super.read(bytes);
                    if (i != -1) {
                        progress.addAndGet(i);
                    }
                    return i;
                }

                @Override
                public int read(byte[] bytes, int off, int len) throws IOException {
                    checkInterrupt();
                    int i = super.read(bytes, off, len);
                    if (i != -1) {
                        progress.addAndGet(i);
                    }
                    return i;
                }
            };
        }

        /**
         * Thread.interrupted() clears the flag, so the interrupt is reported only through this
         * exception.
         */
        private void checkInterrupt() throws InterruptedIOException {
            if (Thread.interrupted()) {
                if (log.isDebugEnabled()) {
                    log.debug("S3 put interrupted");
                }
                throw new InterruptedIOException("Thread interrupted");
            }
        }
    }

    /**
     * One MD5 instance per thread avoids creating a digest per call and sharing one across
     * threads. get() resets the digest on every call, so each caller starts fresh, but the reset
     * also clears any hash another caller on the same thread is still building.
     */
    private static ThreadLocal<MessageDigest> localMD5 = new ThreadLocal<MessageDigest>() {
        @Override
        public MessageDigest initialValue() {
            try {
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public MessageDigest get() {
            MessageDigest digest = super.get();
            digest.reset();
            return digest;
        }
    };

    /**
     * 2xx consumes the body and returns null. 301, 302, and 307 while fewer than five retries have
     * happened resend to the Location header. 500 resends to the same URI after a delay of 300 ms
     * times the count, up to five times. Everything else goes to ResponseParser.parse. 301 and 302
     * are followed whatever the count; 307 and 500 share the same counter.
     */
    private class S3PutResponseHandler extends BasicResponseHandler {
        private int retryCount = 0;
        HttpEntity entity;
        AccessPolicy policy;
        AtomicLong progress;
        HttpRequestBase request;

        public S3PutResponseHandler(HttpEntity entity, AccessPolicy policy, AtomicLong progress) {
            this.entity = entity;
            this.policy = policy;
            this.progress = progress;
        }

        public void setRequest(HttpRequestBase request) {
            this.request = request;
        }

        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            int c = response.getStatusLine().getStatusCode();
            HttpEntity en = response.getEntity();
            if (c >= 200 && c < 300) {
                if (en != null) {
                    en.consumeContent();
                }
                return null;
            } else if (c == 301 || c == 302 || (c == 307 && retryCount < 5)) {
                if (en != null) {
                    en.consumeContent();
                }
                // The entity was consumed first, so the connection is free before the nested
                // request. Passing this handler back keeps retryCount across attempts.
                String url = response.getFirstHeader("Location").getValue();
                retryCount++;
                try {
                    // The nested put assigns the new request to this handler before executing it,
                    // so a later 500 retry targets the redirected URI.
                    put(new URI(url), entity, policy, progress, S3PutResponseHandler.this);
                } catch (IOException e) {
                    throw e;
                } catch (URISyntaxException e) {
                }
                return null;
            } else if (c == 500 && retryCount < 5) {
                if (en != null) {
                    en.consumeContent();
                }
                retryCount++;
                log.info("Retrying " + retryCount + " on " + c + " put for " + request.getURI());
                try {
                    Thread.sleep(300 * retryCount);
                } catch (InterruptedException e1) {
                }
                try {
                    put(request.getURI(), entity, policy, progress, S3PutResponseHandler.this);
                } catch (IOException e) {
                    throw e;
                }
                return null;
            } else {
                ResponseParser.parse(request, response, null, null);
                return null;
            }
        }
    }

    /**
     * Retries 403 as well as 500, up to five times, with delays of 300 ms times the count. A
     * redirect goes through the public setACL, which builds a new handler, so the count here does
     * not carry over to the redirected request.
     */
    private class S3SetACLResponseHandler extends BasicResponseHandler {
        private int retryCount = 0;
        ACL acl;
        HttpRequestBase request;

        public S3SetACLResponseHandler(ACL acl) {
            this.acl = acl;
        }

        public void setRequest(HttpRequestBase request) {
            this.request = request;
        }

        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            int c = response.getStatusLine().getStatusCode();
            HttpEntity en = response.getEntity();
            if (c >= 200 && c < 300) {
                if (en != null) {
                    en.consumeContent();
                }
                return null;
            } else if (c == 301 || c == 302 || (c == 307 && retryCount < 5)) {
                if (en != null) {
                    en.consumeContent();
                }
                String url = response.getFirstHeader("Location").getValue();
                retryCount++;
                try {
                    setACL(new URI(url), acl);
                } catch (IOException e) {
                    throw e;
                } catch (URISyntaxException e) {
                }
                return null;
            } else if ((c != 403 && c != 500) || retryCount >= 5) {
                ResponseParser.parse(request, response, null, null);
                return null;
            } else {
                if (en != null) {
                    en.consumeContent();
                }
                retryCount++;
                log.info("Retrying " + retryCount + " on " + c + " put ACL for " + request.getURI());
                try {
                    Thread.sleep(300 * retryCount);
                } catch (InterruptedException e1) {
                }
                try {
                    // Resends to request.getURI(), which already ends in "?acl"; the private
                    // setACL sees the suffix and does not add it again.
                    setACL(request.getURI(), acl, S3SetACLResponseHandler.this);
                } catch (URISyntaxException e) {
                }
                return null;
            }
        }
    }

    /**
     * Same status handling as the put handler: 2xx returns, redirects follow Location, 500 retries
     * up to five times with growing delays, and anything else goes to ResponseParser.parse.
     */
    private class S3DeleteHandler extends BasicResponseHandler {
        private int retryCount = 0;
        HttpRequestBase request;

        public S3DeleteHandler() {
        }

        public void setRequest(HttpRequestBase request) {
            this.request = request;
        }

        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            int c = response.getStatusLine().getStatusCode();
            HttpEntity en = response.getEntity();
            if (c >= 200 && c < 300) {
                if (en != null) {
                    en.consumeContent();
                }
                return null;
            } else if (c == 301 || c == 302 || (c == 307 && retryCount < 5)) {
                if (en != null) {
                    en.consumeContent();
                }
                String url = response.getFirstHeader("Location").getValue();
                retryCount++;
                try {
                    // Passing this handler back keeps retryCount across redirects.
                    delete(new URI(url), S3DeleteHandler.this);
                } catch (IOException e) {
                    throw e;
                } catch (URISyntaxException e) {
                }
                return null;
            } else if (c == 500 && retryCount < 5) {
                if (en != null) {
                    en.consumeContent();
                }
                retryCount++;
                log.info("Retrying " + retryCount + " on " + c + " delete for " + request.getURI());
                try {
                    Thread.sleep(300 * retryCount);
                } catch (InterruptedException e1) {
                }
                try {
                    delete(request.getURI(), S3DeleteHandler.this);
                } catch (IOException e) {
                    throw e;
                }
                return null;
            } else {
                ResponseParser.parse(request, response, null, null);
                return null;
            }
        }
    }
}
