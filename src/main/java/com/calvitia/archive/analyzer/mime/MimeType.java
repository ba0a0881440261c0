/*
 * Keeps a fixed registry of content types, built once by the static block, and looks them up by
 * their "type/sub-type" name or by file extension. Each add call builds an immutable instance and
 * files it in two maps: one keyed by its toString form and one keyed by each of its extensions.
 * Lookups lower-case their key, so the names and extensions passed to add must be lower-case to be
 * found. Instances are created only here, so a lookup returns the registered instance and never a
 * new one.
 */
package com.calvitia.archive.analyzer.mime;

import java.util.HashMap;
import java.util.Map;

/**
 * A known content type: its type, sub-type, parent type (if it is a dialect of another type)
 * and the file extensions it goes by, the first being the preferred one.
 */
public class MimeType {

	/**
	 * Maps "type/sub-type" to its type; it is filled only during class initialization and read
	 * afterwards.
	 */
	private static final Map<String, MimeType> types = new HashMap<String, MimeType>();
	/**
	 * Maps each extension to its type; if two types listed the same extension, the one added later
	 * would win, since put replaces the entry.
	 */
	private static final Map<String, MimeType> extensionTypes = new HashMap<String, MimeType>();

	static {
		add("text", "plain", null, "txt", "text");
		add("text", "html", null, "html", "htm", "xhtml", "shtml");
		add("text", "xml", null, "xml", "xsl", "xsd");
		// RSS records text/xml as its parent, which marks it as a dialect of XML; it is the only
		// entry here with a parent.
		add("application", "rss+xml", "text/xml", "rss");
		add("text", "rtf", null, "rtf");
		add("application", "pdf", null, "pdf");
		add("message", "rfc822", null, "eml");
		add("application", "mbox", null, "mbox", "mbx");
		add("application", "zip", null, "zip");

		// No extensions are given, so this type is found only through valueOf, and its preferred
		// extension is null.
		add("application", "vnd.ms", null);
		add("application", "vnd.ms-word", null, "doc", "dot");
		add("application", "vnd.ms-excel", null, "xls", "xlt");
		add("application", "vnd.ms-powerpoint", null, "ppt", "pps", "pot");
		add("application", "vnd.openxmlformats-officedocument.wordprocessingml", null, "docx", "docm", "dotx");
		add("application", "vnd.openxmlformats-officedocument.spreadsheetml", null, "xlsx", "xlsm", "xltx");
		add("application", "vnd.openxmlformats-officedocument.presentationml", null, "pptx", "pptm", "ppsx");
		add("application", "vnd.oasis.opendocument.text", null, "odt");
		add("application", "vnd.oasis.opendocument.text-template", null, "ott");
		add("application", "vnd.oasis.opendocument.spreadsheet", null, "ods");
		add("application", "vnd.oasis.opendocument.spreadsheet-template", null, "ots");
		add("application", "vnd.oasis.opendocument.presentation", null, "odp");
		add("application", "vnd.oasis.opendocument.presentation-template", null, "otp");
		add("application", "vnd.oasis.opendocument.graphics", null, "odg");
		add("application", "vnd.oasis.opendocument.graphics-template", null, "otg");
		add("application", "vnd.oasis.opendocument.formula", null, "odf");
		add("application", "vnd.sun.xml.writer", null, "sxw");
		add("application", "vnd.sun.xml.calc", null, "sxc");
		add("application", "vnd.sun.xml.impress", null, "sxi");
		add("application", "vnd.sun.xml.draw", null, "sxd");
		add("application", "vnd.sun.xml.math", null, "sxm");

		add("image", "jpeg", null, "jpg", "jpeg", "jpe");
		add("image", "png", null, "png");
		add("image", "gif", null, "gif");
		add("image", "bmp", null, "bmp");
		add("image", "tiff", null, "tif", "tiff");
		add("image", "vnd.adobe.photoshop", null, "psd");
		add("image", "x-canon-crw", null, "crw");
		add("image", "x-canon-cr2", null, "cr2");
		add("image", "x-nikon-nef", null, "nef");
		add("image", "x-pentax-pef", null, "pef");
		add("image", "x-adobe-dng", null, "dng");
		add("image", "x-fuji-raf", null, "raf");
		add("image", "x-minolta-mrw", null, "mrw");
		add("image", "x-olympus-orf", null, "orf");

		add("audio", "mpeg", null, "mp3");
		add("audio", "mp4", null, "m4a");
		add("audio", "flac", null, "flac");
		add("audio", "ogg", null, "ogg", "oga");
		add("audio", "x-wav", null, "wav");
		add("audio", "x-aiff", null, "aif", "aiff");

		add("video", "mp4", null, "mp4", "m4v");
		add("video", "quicktime", null, "mov", "qt");
		add("video", "x-msvideo", null, "avi");
		add("video", "mpeg", null, "mpg", "mpeg", "vob");
		add("video", "x-flv", null, "flv");
		add("video", "x-ms-wmv", null, "wmv");
		add("video", "x-matroska", null, "mkv", "webm");
		add("video", "3gpp", null, "3gp");
		add("video", "ogg", null, "ogv");

		// Also has no extensions, so forExtension never returns it; it is found only by
		// valueOf("application/octet-stream").
		add("application", "octet-stream", null);
	}

	private final String type;
	private final String subType;
	private final String parentType;
	private final String[] extensions;

	private MimeType(String type, String subType, String parentType, String[] extensions) {
		this.type = type;
		this.subType = subType;
		this.parentType = parentType;
		this.extensions = extensions;
	}

	private static void add(String type, String subType, String parentType, String... extensions) {
		MimeType mimeType = new MimeType(type, subType, parentType, extensions);
		// The key is exactly type + "/" + subType as passed to add, with no lower-casing of its
		// own.
		types.put(mimeType.toString(), mimeType);
		for (String extension : extensions) {
			extensionTypes.put(extension, mimeType);
		}
	}

	/**
	 * @param name "type/sub-type"
	 * @return the known type of that name, or null
	 */
	public static MimeType valueOf(String name) {
		// Example: valueOf("Image/JPEG") lower-cases to "image/jpeg" and finds the entry. A name
		// with parameters, such as "text/plain; charset=UTF-8", is not split and returns null.
		return name == null ? null : types.get(name.toLowerCase());
	}

	/**
	 * @param extension a file extension, without the dot
	 * @return the type going by that extension, or null
	 */
	public static MimeType forExtension(String extension) {
		// Example: forExtension("JPG") finds image/jpeg, while ".jpg" returns null because the dot
		// is kept.
		return extension == null ? null : extensionTypes.get(extension.toLowerCase());
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	public String getParentType() {
		return parentType;
	}

	/**
	 * @return the usual file extension, without the dot, or null if the type has none
	 */
	public String getPreferredExtension() {
		// The first extension given to add is the preferred one: image/jpeg gives "jpg", and
		// image/tiff gives "tif".
		return extensions.length > 0 ? extensions[0] : null;
	}

	@Override
	public String toString() {
		return type + "/" + subType;
	}
}
