/*
 * Carries a list of hashes and the archive they belong to through Swing drag and drop or the
 * clipboard, as a JVM-local object reference. Its single flavor names this class. getTransferData
 * hands back the object itself whatever flavor is requested, so the receiver reads the hashes and
 * archive straight from it.
 */
package com.calvitia.desktop;

import com.calvitia.archive.Archive;
import com.calvitia.hash.Hash;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchivedTransferData implements Transferable {
	
	private static final Logger log = LoggerFactory.getLogger(ArchivedTransferData.class);
	
	public static final DataFlavor archivedDataFlavor;
	static {
		// If the flavor cannot be built, the error is logged and the flavor stays null instead of
		// class initialisation failing.
		DataFlavor df = null;
		try {
		  df = new DataFlavor("application/x-java-jvm-local-objectref;class="+ArchivedTransferData.class.getName());
		} catch (ClassNotFoundException e) {
			log.error("Error initializing ArchivedTransferData flavor", e);
		}
		archivedDataFlavor = df;	
	}
  /**
   * A one-element array holding the flavor; it is returned by getTransferDataFlavors.
   */
  public static final DataFlavor[] archivedDataFlavors = new DataFlavor[] { archivedDataFlavor };
  
  private List<Hash> hashes;
  private Archive archive;

  public ArchivedTransferData() {

  }

  public ArchivedTransferData(List<Hash> hashes, Archive archive) {
    this.hashes = hashes;
    this.archive = archive;
  }

  public void setHashes(List<Hash> hashes) {
    this.hashes = hashes;
  }
  
  public List<Hash> getHashes() {
    return hashes;
  }
  
  public void setArchive(Archive archive) {
    this.archive = archive;
  }
  
  public Archive getArchive() {
    return archive;
  }

  /**
   * The requested flavor is ignored and this same instance is returned.
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    return this;
  }

  public DataFlavor[] getTransferDataFlavors() {
    return archivedDataFlavors;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    // Only the archived flavor is reported as supported.
    return flavor.equals(archivedDataFlavor);
  }

}
