// Front of CalviTia's stand-in S3 server (s3proxy): listens on 127.0.0.1:LISTEN_PORT and forwards every request to
// s3proxy on 127.0.0.1:S3PROXY_PORT unchanged, except that the object canned ACL "x-amz-acl: bucket-owner-full-control"
// (which s3proxy refuses with 501; in a one-account store it means the same as private) becomes "private".
// A signed request is checked (S3 signature v2 with SECRET; a wrong one gets 403) and re-signed for s3proxy.
// Status codes, headers and bodies pass through as they are; bodies are streamed both ways.
// Run: java S3Front.java LISTEN_PORT S3PROXY_PORT IDENTITY SECRET   (start.sh runs it with s3proxy)
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks and re-signs S3 requests for the backend: main fills the shared static identity, secret,
 * port and client before the server starts, then forward handles each request on a cached thread
 * pool, calling sign once over the headers as received and again after the ACL rewrite.
 */
public class S3Front {
    static final String S3_HOST = "s3.amazonaws.com"; // s3proxy.virtual-host in s3proxy.properties
    static final Set<String> SUB_RESOURCES = Set.of("acl", "cors", "delete", "lifecycle", "location", "logging",
            "notification", "partNumber", "policy", "requestPayment", "tagging", "torrent", "uploadId", "uploads",
            "versionId", "versioning", "versions", "website");
    // hop-by-hop and length headers, set by the HTTP layers themselves
    static final Set<String> HOP = Set.of("connection", "content-length", "expect", "keep-alive", "transfer-encoding",
            "upgrade");
    static String identity, secret;
    static int backend;
    static HttpClient client;

    public static void main(String[] args) throws Exception {
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
        backend = Integer.parseInt(args[1]);
        identity = args[2];
        secret = args[3];
        client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", S3Front::forward);
        server.start();
        System.out.println("S3 front on 127.0.0.1:" + args[0] + " for s3proxy on 127.0.0.1:" + args[1]);
    }

    static void forward(HttpExchange exchange) {
        try {
            Headers in = new Headers();
            in.putAll(exchange.getRequestHeaders());
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String host = in.getFirst("Host");
            String authorization = in.getFirst("Authorization");
            // A request with no Authorization header, including a presigned URL, passes on
            // unchecked and unsigned, whereas Amazon S3 verifies query-string signatures and
            // treats unsigned requests as anonymous.
            if (authorization != null) {
                // Only signature v2 is computed here, so a v4 Authorization header never matches
                // and gets 403, while Amazon S3 accepts v4; nor is the Date checked for age,
                // unlike Amazon S3, which answers RequestTimeTooSkewed.
                String expected = "AWS " + identity + ":" + sign(method, in, host, uri);
                if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                        authorization.getBytes(StandardCharsets.UTF_8))) {
                    byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>SignatureDoesNotMatch</Code>"
                            + "<Message>The request signature we calculated does not match the signature you provided."
                            + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/xml");
                    exchange.sendResponseHeaders(403, method.equals("HEAD") ? -1 : body.length);
                    if (!method.equals("HEAD")) {
                        exchange.getResponseBody().write(body);
                    }
                    return;
                }
                if ("bucket-owner-full-control".equalsIgnoreCase(in.getFirst("x-amz-acl"))) {
                    in.set("x-amz-acl", "private");
                }
                in.set("Authorization", "AWS " + identity + ":" + sign(method, in, host, uri));
            }
            HttpRequest.Builder request = HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + backend + uri.getRawPath()
                            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));
            for (Map.Entry<String, List<String>> header : in.entrySet()) {
                if (!HOP.contains(header.getKey().toLowerCase())) {
                    header.getValue().forEach(value -> request.header(header.getKey(), value));
                }
            }
            long length = in.getFirst("Content-Length") == null ? -1 : Long.parseLong(in.getFirst("Content-Length"));
            InputStream body = exchange.getRequestBody();
            HttpRequest.BodyPublisher publisher = length == 0 || length < 0 && in.getFirst("Transfer-Encoding") == null
                    ? HttpRequest.BodyPublishers.noBody()
                    : length < 0 ? HttpRequest.BodyPublishers.ofInputStream(() -> body)
                    : HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofInputStream(() -> body), length);
            HttpResponse<InputStream> response = client.send(request.method(method, publisher).build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            Headers out = exchange.getResponseHeaders();
            response.headers().map().forEach((name, values) -> {
                if (!HOP.contains(name.toLowerCase())) {
                    out.put(name, values);
                }
            });
            long size = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            if (method.equals("HEAD") && size >= 0) {
                out.set("Content-Length", "" + size); // the object's size, with no body
            }
            boolean none = method.equals("HEAD") || size == 0 || response.statusCode() == 204 || response.statusCode() == 304;
            exchange.sendResponseHeaders(response.statusCode(), none ? -1 : Math.max(size, 0));
            try (InputStream from = response.body(); OutputStream to = exchange.getResponseBody()) {
                from.transferTo(to);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(502, -1); // s3proxy unreachable, unless the answer had begun
            } catch (Exception sent) {
            }
        } finally {
            exchange.close();
        }
    }

    // signature v2: HMAC-SHA1 of method, Content-MD5, Content-Type, Date, x-amz- headers and the resource
    static String sign(String method, Headers headers, String host, URI uri) throws Exception {
        StringBuilder canonical = new StringBuilder(method).append('\n');
        canonical.append(value(headers, "Content-MD5")).append('\n').append(value(headers, "Content-Type")).append('\n');
        TreeMap<String, String> amz = new TreeMap<String, String>();
        headers.forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-amz-")) {
                amz.put(name.toLowerCase(), String.join(",", values.stream().map(String::trim).toList()));
            }
        });
        canonical.append(amz.containsKey("x-amz-date") ? "" : value(headers, "Date")).append('\n');
        amz.forEach((name, value) -> canonical.append(name).append(':').append(value).append('\n'));
        String name = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        if (name.endsWith("." + S3_HOST)) {
            canonical.append('/').append(name, 0, name.length() - S3_HOST.length() - 1);
        }
        canonical.append(uri.getRawPath());
        TreeSet<String> sub = new TreeSet<String>();
        for (String param : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            // Response override parameters such as response-content-type are left out of the
            // signed resource here, though Amazon S3's v2 signing includes them.
            if (SUB_RESOURCES.contains(param.split("=")[0])) {
                sub.add(param);
            }
        }
        canonical.append(sub.isEmpty() ? "" : "?" + String.join("&", sub));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static String value(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value;
    }
}
