/*
 * Adds a back-off to the standard retry decision. The parent decides whether an IOException may be
 * retried, and only when it agrees does this handler sleep before allowing the retry.
 */
package com.calvitia.archive.s3.net;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retries S3 requests that failed with an IO error, up to 5 times, waiting
 * a little longer before each try.
 */
public class DelayingHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {
  private static Logger log= LoggerFactory.getLogger(DelayingHttpRequestRetryHandler.class);

  public DelayingHttpRequestRetryHandler() {
    // false tells the parent not to retry requests that were already sent in full.
    super(5, false);
  }

  @Override
  public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
    if (!super.retryRequest(exception, executionCount, context)) {
      return false;
    }
    log.info("Delaying retry " + executionCount + " by " + 300 * executionCount + " on " + exception);
    try {
      // The delay grows linearly: 300 ms before retry 1, 600 ms before retry 2, and 1500 ms before
      // retry 5.
      Thread.sleep(300 * executionCount);
    } catch (InterruptedException e) {
      // The interrupt flag is restored and the retry refused, so an interrupted thread stops
      // instead of sending the request again.
      Thread.currentThread().interrupt();
      return false;
    }
    return true;
  }
}
