/*
 * Copies archived data into a file in a new temporary directory and returns that file. getFileName
 * picks a readable name with an extension so the system can open the file by its type. Both the
 * directory and the file are removed when the JVM exits.
 */
package com.calvitia.desktop.util;

import static com.calvitia.archive.ArchiveSchema.CONTENT_SUB_TYPE;
import static com.calvitia.archive.ArchiveSchema.CONTENT_TYPE;
import static com.calvitia.archive.ArchiveSchema.EXTENSION;
import static com.calvitia.archive.ArchiveSchema.NAME;
import static com.calvitia.archive.ArchiveSchema.TITLE;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.analyzer.mime.MimeType;
import com.calvitia.io.FileUtil;

/**
 * Copies archived data to a temporary file named after the item, so that the
 * system application for its type can open it.
 */
public class TempExporter {

	public static File exportTemp(ArchivedData data) throws IOException, GeneralSecurityException {
		File dir = Files.createTempDirectory("calvitia").toFile();
		dir.deleteOnExit();
		File file = new File(dir, getFileName(data));
		// Registered after the directory. deleteOnExit works in reverse order of registration, so
		// the file goes first and the directory is empty when its turn comes.
		file.deleteOnExit();
		InputStream in = data.getInputStream();
		try {
			FileUtil.write(in, file);
		} finally {
			in.close();
		}
		return file;
	}

	private static String getFileName(ArchivedData data) throws IOException {
		String name = data.getValue(NAME);
		if (name != null) {
			// Keeps only the last path part, so docs/report.pdf gives report.pdf.
			name = new File(name).getName();
		}
		if (name == null || name.length() == 0) {
			name = data.getValue(TITLE);
			if (name != null) {
				// Encoded so the title can serve as a file name: Q3 Report/Final becomes
				// Q3+Report%2FFinal.
				name = URLEncoder.encode(name, "UTF-8");
			} else {
				name = data.getHash().toString();
			}
		}
		// Adds an extension only when the name has no dot. The stored extension wins over the MIME
		// type's preferred one, so Notes with extension pdf gives Notes.pdf.
		if (name.indexOf('.') < 0) {
			String extension = data.getValue(EXTENSION);
			if (extension == null) {
				String ct = data.getValue(CONTENT_TYPE);
				String st = data.getValue(CONTENT_SUB_TYPE);
				if (ct != null && st != null) {
					MimeType type = MimeType.valueOf(ct + "/" + st);
					if (type != null) {
						extension = type.getPreferredExtension();
					}
				}
			}
			if (extension != null) {
				name = name + "." + extension;
			}
		}
		return name;
	}
}
