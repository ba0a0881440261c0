package com.calvitia.archive.analyzer.mime;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;

import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.lucene.search.Query;

/**
 * Sets the content type, sub-type and parent type of data from its extension and its first bytes.
 * A type given already (by the archiver or the e-mail analyzer) is kept unless it is octet-stream.
 */
public class MimeAnalyzer extends DataAnalyzer {

	private static final int HEAD_SIZE = 4096;

	private static final Pattern mailHeader = Pattern.compile(
			"(?is)(?:[A-Za-z0-9-]+:[^\\n]*\\n(?:[ \\t][^\\n]*\\n)*)*(?:From|Date|Message-ID|Received|Return-Path):.*");

	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		String type = archivedData.getValue(CONTENT_TYPE);
		String subType = archivedData.getValue(CONTENT_SUB_TYPE);
		MimeType mimeType;
		if (type != null && subType != null && !"octet-stream".equals(subType)) {
			mimeType = MimeType.valueOf(type + "/" + subType);
			if (mimeType == null) {
				return;
			}
		} else {
			mimeType = MimeType.forExtension(archivedData.getValue(EXTENSION));
			if (mimeType == null || "xml".equals(mimeType.getSubType()) || "zip".equals(mimeType.getSubType())) {
				MimeType sniffed = sniff(archivedData);
				if (sniffed != null) {
					mimeType = sniffed;
				}
			}
			if (mimeType == null) {
				mimeType = MimeType.valueOf("application/octet-stream");
			}
		}
		archivedData.setValue(CONTENT_TYPE, mimeType.getType());
		archivedData.setValue(CONTENT_SUB_TYPE, mimeType.getSubType());
		if (mimeType.getParentType() != null) {
			archivedData.setValue(CONTENT_PARENT_TYPE, mimeType.getParentType());
		}
	}

	/**
	 * Identifies the type by the magic numbers of the first bytes; null if unknown.
	 */
	protected MimeType sniff(ArchivedData archivedData) throws Exception {
		byte[] head = new byte[HEAD_SIZE];
		int n = 0;
		InputStream is = archivedData.getInputStream();
		try {
			int c;
			while (n < head.length && (c = is.read(head, n, head.length - n)) != -1) {
				n += c;
			}
		} finally {
			is.close();
		}
		String name = sniff(head, n);
		if ("application/zip".equals(name)) {
			name = sniffZip(archivedData, head, n);
		}
		return MimeType.valueOf(name);
	}

	private static String sniff(byte[] b, int n) throws Exception {
		String ascii = new String(b, 0, n, "ISO-8859-1");
		if (ascii.startsWith("%PDF")) return "application/pdf";
		if (ascii.startsWith("{\\rtf")) return "text/rtf";
		if (ascii.startsWith("\u00ff\u00d8\u00ff")) return "image/jpeg";
		if (ascii.startsWith("\u0089PNG")) return "image/png";
		if (ascii.startsWith("GIF8")) return "image/gif";
		if (ascii.startsWith("8BPS")) return "image/vnd.adobe.photoshop";
		if (ascii.startsWith("II*\u0000") || ascii.startsWith("MM\u0000*")) return "image/tiff";
		if (ascii.startsWith("\u00d0\u00cf\u0011\u00e0\u00a1\u00b1\u001a\u00e1")) return "application/vnd.ms";
		if (ascii.startsWith("PK\u0003\u0004")) return "application/zip";
		if (ascii.startsWith("fLaC")) return "audio/flac";
		if (ascii.startsWith("OggS")) return ascii.contains("theora") ? "video/ogg" : "audio/ogg";
		if (ascii.startsWith("RIFF") && ascii.startsWith("WAVE", 8)) return "audio/x-wav";
		if (ascii.startsWith("RIFF") && ascii.startsWith("AVI ", 8)) return "video/x-msvideo";
		if (ascii.startsWith("FORM") && ascii.startsWith("AIFF", 8)) return "audio/x-aiff";
		if (ascii.startsWith("ftyp", 4)) {
			if (ascii.startsWith("M4A", 8)) return "audio/mp4";
			if (ascii.startsWith("qt", 8)) return "video/quicktime";
			if (ascii.startsWith("3gp", 8)) return "video/3gpp";
			return "video/mp4";
		}
		if (ascii.startsWith("\u001a\u0045\u00df\u00a3")) return "video/x-matroska";
		if (ascii.startsWith("\u0000\u0000\u0001\u00ba") || ascii.startsWith("\u0000\u0000\u0001\u00b3")) return "video/mpeg";
		if (ascii.startsWith("FLV")) return "video/x-flv";
		if (ascii.startsWith("\u0030\u0026\u00b2\u0075")) return "video/x-ms-wmv";

		String text;
		if (ascii.startsWith("\u00fe\u00ff")) {
			text = new String(b, 2, n - 2, "UTF-16BE");
		} else if (ascii.startsWith("\u00ff\u00fe")) {
			text = new String(b, 2, n - 2, "UTF-16LE");
		} else if (ascii.startsWith("\u00ef\u00bb\u00bf")) {
			text = new String(b, 3, n - 3, "UTF-8");
		} else if (ascii.startsWith("ID3") || (n > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0)) {
			return "audio/mpeg";
		} else {
			text = ascii;
		}
		if (text.startsWith("From ")) return "application/mbox";
		if (mailHeader.matcher(text.replace("\r", "")).matches()) return "message/rfc822";
		String lower = text.trim().toLowerCase();
		if (lower.contains("<rss") || (lower.contains("<rdf:rdf") && lower.contains("purl.org/rss"))) return "application/rss+xml";
		if (lower.startsWith("<!doctype html") || lower.contains("<html")) return "text/html";
		if (lower.startsWith("<?xml")) return "text/xml";
		return null;
	}

	/**
	 * OpenDocument zips begin with a stored "mimetype" entry; Office Open XML zips have word/, xl/ or ppt/ parts.
	 */
	private static String sniffZip(ArchivedData archivedData, byte[] b, int n) throws Exception {
		if (n > 38 && new String(b, 30, 8, "ISO-8859-1").equals("mimetype")) {
			int size = (b[18] & 0xff) | (b[19] & 0xff) << 8;
			int start = 38 + ((b[28] & 0xff) | (b[29] & 0xff) << 8);
			if (start + size <= n) {
				return new String(b, start, size, "ISO-8859-1").trim();
			}
		}
		ZipInputStream zis = new ZipInputStream(archivedData.getInputStream());
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				if (name.startsWith("word/")) return "application/vnd.openxmlformats-officedocument.wordprocessingml";
				if (name.startsWith("xl/")) return "application/vnd.openxmlformats-officedocument.spreadsheetml";
				if (name.startsWith("ppt/")) return "application/vnd.openxmlformats-officedocument.presentationml";
			}
		} finally {
			zis.close();
		}
		return "application/zip";
	}

	@Override
	protected Query getDataQuery() {
		return null;
	}

	@Override
	protected Integer getVersion() {
		return 1;
	}
}
