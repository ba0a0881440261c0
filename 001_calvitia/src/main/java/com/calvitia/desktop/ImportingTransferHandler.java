/*
 * Turns whatever is dropped or pasted onto the frame into import jobs for the active archive tab.
 * importData tries its flavors in a fixed order and stops at the first one whose data handleData
 * accepts. handleData dispatches on the data's runtime type, and for strings on the MIME subtype.
 * Each successful branch submits an activity to ActivityService, so the actual import runs later.
 * Nothing is imported while no tab is active.
 */
package com.calvitia.desktop;

import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.impl.CopyArchivedActivity;
import com.calvitia.desktop.activity.impl.ImportFileActivity;
import com.calvitia.desktop.activity.impl.ImportStreamActivity;
import com.calvitia.desktop.activity.impl.ImportURLActivity;
import com.calvitia.desktop.ui.ArchivePanel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportingTransferHandler extends TransferHandler {
	
	private static Logger log = LoggerFactory.getLogger(ImportingTransferHandler.class);
	
	/**
	 * Matches an HTML fragment made of a single IMG tag between StartFragment and EndFragment
	 * markers and captures its src attribute; a fragment whose IMG has src="a.png" yields a.png.
	 */
	private static final Pattern imageHtmlPattern = Pattern.compile(
	  "(?s).*?<!--StartFragment--><IMG[^>]*?src=\"([^\"]+)\"[^>]*><!--EndFragment-->.*"
	);
	/**
	 * Plain text counts as a URL only if the whole string, apart from surrounding whitespace, is
	 * one http or https address with no inner spaces.
	 */
	private static final Pattern urlPattern = Pattern.compile(
	  "\\s*http(s)?://[\\w\\-\\.;/?:@&=+$!~*'(),%#]+\\s*"
	);
	
	private final DataFlavor[] flavors;
	private final CalviTiaFrame frame;
	
	
	public ImportingTransferHandler(CalviTiaFrame frame) throws ClassNotFoundException {
    // The order matters, because importData takes the first supported flavor that is handled: a
    // URL wins over a URI list, then HTML, the file list, plain text and archived data.
    this.flavors = new DataFlavor[] {
      new DataFlavor("application/x-java-url; class=java.net.URL"),
      new DataFlavor("text/uri-list;class=java.lang.String"),
      new DataFlavor("text/html;class=java.lang.String"),
      DataFlavor.javaFileListFlavor,
      new DataFlavor("text/plain;class=java.lang.String"),
      ArchivedTransferData.archivedDataFlavor,
    };
    this.frame = frame;
	}
	
  /**
   * Any flavor is accepted while a tab is active; unsuitable data is rejected later, in
   * importData.
   */
  public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
  	return frame.getActiveTab() != null;
  }
  
  public boolean importData(JComponent comp, Transferable trans) {
    ArchivePanel panel = frame.getActiveTab();
    if (panel == null) {
      return false;
    }

    boolean success = false;
    for (DataFlavor flavor : flavors) {
      if (trans.isDataFlavorSupported(flavor)) {
        Object data;
        try {
          data = trans.getTransferData(flavor);
        } catch (Exception e) {
        	log.error("Error handling data flavor " + flavor.getHumanPresentableName() + " / " + flavor.getMimeType(), e);
          // A flavor whose data cannot be fetched is skipped, so the next one in the list still
          // gets a chance.
          continue;
        }
 
        if (handleData(data, flavor, panel)) {
          success = true;
          break;
        }
      }
    }
    return success;
  }
  
  /**
   * Each element is dispatched with the list's own flavor, and the list counts as handled even if
   * none of its elements is.
   */
  private boolean handleList(List list, DataFlavor flavor, ArchivePanel panel) {
    for (Object o : list) {
      handleData(o, flavor, panel);
    }
    return true;
  }
  
  private boolean handleData(Object data, DataFlavor flavor, 
                             ArchivePanel panel)
  {
    if (data instanceof ArchivedTransferData) {
    	return handleArchivedTransferData((ArchivedTransferData) data, panel);
    } else if (data instanceof List) {
      return handleList((List) data, flavor, panel);
      
    } else if (data instanceof URL) {
      return handleURL((URL) data, panel);
      
    } else if (data instanceof File) {
      return handleFile((File) data, panel);
      
    } else if (data instanceof String) {
      // A string from a flavor with any other subtype falls through to return false.
      if ("uri-list".equals(flavor.getSubType())) {
        return handleURIList((String) data, panel);
      } else if ("plain".equals(flavor.getSubType())) {
        return handlePlainText((String) data, panel);
      } else if ("html".equals(flavor.getSubType())) {
      	if (log.isDebugEnabled()) {
      		log.debug("Handling html " + flavor);
      	}
        return handleHtml((String) data, panel);
      }
    }
    return false;
  }
  
  private boolean handleArchivedTransferData(ArchivedTransferData data, ArchivePanel panel)
  {
  	ActivityService.instance.submit(new CopyArchivedActivity(panel, data));
  	return true;
  }  
  
  private boolean handleHtml(String text, ArchivePanel panel) {
    Matcher matcher = imageHtmlPattern.matcher(text);
    // Only the first IMG src is imported; HTML without this exact fragment shape is not handled.
    if (matcher.find()) {
      String imgUrl = matcher.group(1);
      if (log.isDebugEnabled()) {
        log.debug("Importing image " + imgUrl);
      }
      try {
        return handleURL(new URL(imgUrl), panel);
      } catch (MalformedURLException e) {
        return false;
      }
    }
    return false;
  }
  
  private boolean handlePlainText(String text, ArchivePanel panel) {
    try {
      if (log.isDebugEnabled()) {
        log.debug("Importing text " + text);
      }
      // Text that is a single URL is imported from that URL, and anything else becomes a stream of
      // its UTF-8 bytes. The result of handleURIList is ignored here, so true is returned once
      // encoding succeeds.
      if (urlPattern.matcher(text).matches()) {
        handleURIList(text, panel);
      } else {
        InputStream stream = new ByteArrayInputStream(text.getBytes("UTF8"));
        ActivityService.instance.submit(
                new ImportStreamActivity(panel, stream));
      }
      return true;
    } catch (UnsupportedEncodingException e) {
      return false;
    }
  }
  
  private boolean handleURIList(String uriList, ArchivePanel panel) {
    if (log.isDebugEnabled()) {
      log.debug("Importing URI list " + uriList);
    }
    // Splitting on runs of CR and LF means blank lines yield no empty entries; lines starting with
    // # are skipped.
    String[] uris = uriList.split("[\\r\\n]+");
    for (String uri : uris) {
      if (!uri.startsWith("#")) { // Since #'s are comments
        try {
          URL url = new URL(uri);
          // The first URL that fails stops the loop and reports failure, while jobs already
          // submitted for earlier URLs still run.
          if (!handleURL(url, panel)) {
            return false;
          }
        } catch (MalformedURLException e) {
          log.error("Malformed URL " + uri, e);
          return false;
        }
      }
    }
    return true;
  }
  
  private boolean handleURL(URL url, ArchivePanel panel) {
    if (log.isDebugEnabled()) {
      log.debug("Importing URL " + url);
    }
    
    // A file: URL becomes a local file import, and any other protocol is fetched by
    // ImportURLActivity; false is returned only if the URL cannot be turned into a File.
    if ("file".equals(url.getProtocol())) {
      try {
        File file = new File(url.toURI());
        handleFile(file, panel);
      } catch (Exception e) {
        return false;
      }
    } else {
      ActivityService.instance.submit(
              new ImportURLActivity(panel, url));
    }
    return true;
  }

  
  private boolean handleFile(File file, ArchivePanel tab) {
    if (log.isDebugEnabled()) {
      log.debug("Importing file " + file);
    }
    ActivityService.instance.submit(new ImportFileActivity(file, tab));
    
    return true;
  }
	
}
