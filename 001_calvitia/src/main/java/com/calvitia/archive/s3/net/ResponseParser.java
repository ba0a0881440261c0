/*
 * Streams an HTTP response body through a SAX parser and passes the text of chosen elements to a
 * callback as key and value pairs. A status of 300 or more swaps in ErrorCallback, which collects
 * the Message element and then raises HttpResponseException. Each thread reuses one XMLReader,
 * which is given a new handler on every call. Failures either drain the entity or abort the
 * request, and the body stream is closed in every case.
 */
package com.calvitia.archive.s3.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ResponseParser {
  /**
   * SAX readers are not safe to share across threads, so each thread builds one lazily and keeps
   * it. A creation failure becomes a RuntimeException on first use in that thread.
   */
  static ThreadLocal<XMLReader> localReader= new ThreadLocal<XMLReader> () {
    @Override
    public XMLReader initialValue() {
      try {
        XMLReader reader= XMLReaderFactory.createXMLReader();
        // Validation, DTD loading and external entities are all switched off, so parsing a
        // response does not reach out for outside resources.
        reader.setFeature("http://xml.org/sax/features/validation", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return reader;
      } catch (SAXException e) {
        throw new RuntimeException(e);
      }
    }
  };

  public static void parse(HttpRequestBase request, HttpResponse response, Collection<String> keys, Callback callback)
  throws IllegalStateException, IOException {
    HttpEntity entity= response.getEntity();

    ErrorCallback errorCallback= null;
    // On the error path the keys and callback are replaced, so the caller's callback never sees an
    // error body. For example, a 403 whose body has a Message element throws
    // HttpResponseException(403, that text); with no Message element, the reason phrase is kept.
    if (response.getStatusLine().getStatusCode() >= 300) {
      errorCallback= new ErrorCallback(response.getStatusLine());
      ErrorCallback generic= errorCallback;
      keys= ErrorCallback.keys;
      callback= errorCallback;
    }
    
    InputStream stream= entity.getContent();
    try {
      ParserHandler handler= new ParserHandler(callback, keys);
      XMLReader reader= localReader.get();
      reader.setContentHandler(handler);
      reader.setErrorHandler(handler);
      reader.parse(new InputSource(stream));
    } catch (IOException e) {
      entity.consumeContent();
      throw e;
    } catch (SAXException se) {
      entity.consumeContent();
      throw new RuntimeException("Unexpected error parsing xml response", se);
    } catch (RuntimeException re) {
      request.abort();
      throw re;
    } catch (Exception e) {
      request.abort();
      throw new RuntimeException("Error parsing request", e);
    } finally {
      stream.close();
    }
    
    // Reached only after a clean parse of an error body, so the exception carries the parsed
    // message.
    if (errorCallback != null) {
      errorCallback.throwException();
    }
  }
  
  /**
   * Buffers characters only between the start and end of an element whose local name is in keys;
   * text elsewhere is ignored.
   */
  private static class ParserHandler extends DefaultHandler {
    private StringBuilder currText= null;
    private Callback callback;
    private Collection<String> keys;
    public ParserHandler(Callback callback, Collection<String> keys) {
      this.callback= callback;
      this.keys= keys;
    }
    public void startDocument() {
    }
    public void endDocument() {
    }
    public void startElement(String uri, String name, String qName, Attributes attrs) {
      if (keys != null && keys.contains(name)) {
        currText= new StringBuilder();
      }
    }
    public void endElement(String uri, String name, String qName) {
      if (keys != null && keys.contains(name)) {
        if (callback != null) {
          callback.handle(name, currText.toString());
        }
        currText= null;
      }
    }
    public void characters(char[] ch, int start, int length) {
      if (currText != null) {
        currText.append(ch, start, length);
      }
    }
  }
  
  private static class ErrorCallback implements Callback {
    public static final Collection<String> keys= Arrays.asList("Message");
    private int code;
    private String message;
    public ErrorCallback(StatusLine statusLine) {
      code= statusLine.getStatusCode();
      message= statusLine.getReasonPhrase();
    }
    public void handle(String key, String value) {
      message= value;
    }
    public void throwException()
    throws HttpResponseException {
      throw new HttpResponseException(code, message);
    }
  }
  
  public static interface Callback {
    void handle(String key, String value);
  }
}
