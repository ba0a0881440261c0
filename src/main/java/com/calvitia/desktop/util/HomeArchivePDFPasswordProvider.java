/*
 * Looks up a stored PDF password in the home archive's metadata, keyed by the hash of the archived
 * data, through the shared PDF_PASSWORD_PROPERTY that PDFPassword writes with.
 */
package com.calvitia.desktop.util;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.analyzer.pdf.PasswordProvider;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

/**
 * Supplies the PDF passwords the user chose to remember, which the home
 * archive keeps under the hash of each PDF.
 */
public class HomeArchivePDFPasswordProvider implements PasswordProvider {

	private static final Logger log = LoggerFactory.getLogger(HomeArchivePDFPasswordProvider.class);

	public static final Property<String> PDF_PASSWORD_PROPERTY = new Property<String>(
			"PDFPassword", ValueType.KEYWORD);

	private HomeArchiveManager hm;

	public HomeArchivePDFPasswordProvider(HomeArchiveManager hm) {
		this.hm = hm;
	}

	public String getPassword(ArchivedData archivedData) {
		try {
			return hm.getMetadataValue(archivedData.getHash(), PDF_PASSWORD_PROPERTY);
		} catch (IOException e) {
			log.error("Error reading PDF password", e);
			return null;
		}
	}
}
