/*
 * Helpers for S3 REST calls. makeCanonicalString builds the version 2 string-to-sign from a
 * request and its URI, and encode turns that string and a secret key into a Base64 HMAC-SHA1
 * signature. The other methods format the Date header, parse ISO 8601 instants, build a bucket's
 * virtual-host URI and read a Hash from an object URI's last path segment.
 */
package com.calvitia.archive.s3.net;

import com.calvitia.hash.Hash;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * S3 REST helpers: signature version 2 (canonical string and HMAC-SHA1),
 * dates, and the URIs of buckets and hashed objects.
 */
public class S3Utils {
  static final String S3_HOST= "s3.amazonaws.com";
  /**
   * Only these query parameters become part of the signed resource; all others are left out.
   */
  private static final List<String> SUB_RESOURCES= Arrays.asList("acl", "location", "logging",
      "requestPayment", "torrent");

  public static Hash getHash(URI uri) {
    String[] segments= uri.getPath().split("/");
    // Takes the last non-empty segment; a path of "/" or "" has none and yields null.
    for (int i= segments.length - 1; i >= 0; i--) {
      if (segments[i].length() > 0) {
        return new Hash(segments[i]);
      }
    }
    return null;
  }

  public static URI getBucketURI(String bucket) throws URISyntaxException {
    // The bucket becomes the first label of the host name, and makeCanonicalString turns it back
    // into a "/bucket" prefix.
    return new URI("https://" + bucket + "." + S3_HOST + "/");
  }

  public static String httpDate() {
    // Locale.US keeps day and month names in English. A new format is made on each call because
    // SimpleDateFormat is not thread-safe.
    SimpleDateFormat format= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date());
  }

  public static long parseIso8601(String date) {
    return Instant.parse(date).toEpochMilli();
  }

  public static String makeCanonicalString(HttpRequest request, URI uri) {
    StringBuilder buf= new StringBuilder(request.getRequestLine().getMethod()).append('\n');
    // An absent Content-MD5 or Content-Type still adds an empty line, so the fields keep their
    // positions.
    buf.append(headerValue(request, "Content-MD5")).append('\n');
    buf.append(headerValue(request, "Content-Type")).append('\n');

    // x-amz- headers, sorted, repeated ones joined by commas
    SortedMap<String, String> amzHeaders= new TreeMap<String, String>();
    for (Header header : request.getAllHeaders()) {
      String name= header.getName().toLowerCase(Locale.US);
      if (name.startsWith(S3Session.AMAZON_HEADER_PREFIX)) {
        // Line breaks are removed and the value is trimmed. Repeated names are joined, so two
        // headers with values 1 and 2 become "name:1,2".
        String value= header.getValue() == null ? "" : header.getValue().replaceAll("\n", "").trim();
        String previous= amzHeaders.get(name);
        amzHeaders.put(name, previous == null ? value : previous + "," + value);
      }
    }
    // When the header named by ALTERNATIVE_DATE_HEADER is present, the Date line is left empty,
    // but its newline is still written.
    if (!amzHeaders.containsKey(S3Session.ALTERNATIVE_DATE_HEADER)) {
      buf.append(headerValue(request, "Date"));
    }
    buf.append('\n');
    for (Map.Entry<String, String> entry : amzHeaders.entrySet()) {
      buf.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
    }

    // the resource: bucket (from a virtual host name), path and sub-resource
    String host= uri.getHost().toLowerCase(Locale.US);
    if (host.endsWith("." + S3_HOST)) {
      // Example: host mybucket.s3.amazonaws.com gives "/mybucket". Any other host that is not
      // S3_HOST is taken whole as the bucket, and S3_HOST itself adds nothing.
      buf.append('/').append(host.substring(0, host.length() - S3_HOST.length() - 1));
    } else if (!host.equals(S3_HOST)) {
      buf.append('/').append(host);
    }
    String path= uri.getRawPath();
    buf.append(path == null || path.length() == 0 ? "/" : path);
    String query= uri.getRawQuery();
    if (query != null) {
      for (String param : query.split("&")) {
        // Only the first recognized sub-resource is appended, with its value if it has one; for
        // example, the query "acl&x=1" adds "?acl".
        if (SUB_RESOURCES.contains(param.split("=")[0])) {
          buf.append('?').append(param);
          break;
        }
      }
    }
    return buf.toString();
  }

  private static String headerValue(HttpRequest request, String name) {
    Header header= request.getFirstHeader(name);
    return header == null || header.getValue() == null ? "" : header.getValue();
  }

  public static String encode(String secretKey, String data) {
    try {
      Mac mac= Mac.getInstance("HmacSHA1");
      // The key and the data are both encoded as UTF-8. Any failure, such as a missing algorithm,
      // becomes an unchecked exception.
      mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
      return new String(Base64.encodeBase64(mac.doFinal(data.getBytes("UTF-8"))), "UTF-8");
    } catch (Exception e) {
      throw new RuntimeException("Unable to sign S3 request", e);
    }
  }
}
