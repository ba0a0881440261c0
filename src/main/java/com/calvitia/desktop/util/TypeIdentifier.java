/*
 * Maps a MIME content type and subtype to a readable, localized category name. The top-level type
 * decides most cases; for application types, pdf and mbox are matched exactly and the office
 * formats by prefix against the five arrays, in the order the checks are written. Names come from
 * the CalviTiaApplication bundle when it has the key, otherwise the English key itself is used.
 */
package com.calvitia.desktop.util;

import java.util.ResourceBundle;

/**
 * Names the kinds of content shown in the type facets and the item list.
 */
public class TypeIdentifier {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");

	public static final String[] DOCUMENT_TYPES = { "vnd.sun.xml.writer", "vnd.oasis.opendocument.text-template",
			"vnd.oasis.opendocument.text", "vnd.ms-word", "vnd.openxmlformats-officedocument.wordprocessingml" };
	public static final String[] SPREADHSEET_TYPES = { "vnd.sun.xml.calc", "vnd.oasis.opendocument.spreadsheet-template",
			"vnd.oasis.opendocument.spreadsheet", "vnd.ms-excel", "vnd.openxmlformats-officedocument.spreadsheetml" };
	public static final String[] PRESENTATION_TYPES = { "vnd.sun.xml.impress", "vnd.oasis.opendocument.presentation-template",
			"vnd.oasis.opendocument.presentation", "vnd.ms-powerpoint",
			"vnd.openxmlformats-officedocument.presentationml" };
	public static final String[] ILLUSTRATION_TYPES = { "vnd.sun.xml.draw", "vnd.oasis.opendocument.graphics-template",
			"vnd.oasis.opendocument.graphics" };
	public static final String[] FORMULA_TYPES = { "vnd.sun.xml.math", "vnd.oasis.opendocument.formula" };

	/**
	 * Returns the bundle's text for the key, or the key unchanged when the bundle lacks it.
	 */
	public static String localize(String s) {
		return bundle.containsKey(s) ? bundle.getString(s) : s;
	}

	/**
	 * Returns the readable name of a content type, as the type facets name it.
	 */
	public static String identifyType(String contentType, String subType) {
		if ("text".equals(contentType)) {
			// A null subtype with content type "text" still gives "Text".
			return localize("html".equals(subType) ? "Web Page" : "Text");
		} else if ("message".equals(contentType)) {
			return localize("Message");
		} else if ("image".equals(contentType)) {
			return localize("Image");
		} else if ("audio".equals(contentType)) {
			return localize("Audio");
		} else if ("video".equals(contentType)) {
			return localize("Video");
		} else if ("application".equals(contentType)) {
			if ("pdf".equals(subType)) {
				return localize("PDF");
			} else if ("mbox".equals(subType)) {
				return localize("Mailbox");
			} else if (matches(subType, DOCUMENT_TYPES)) {
				return localize("Document");
			} else if (matches(subType, SPREADHSEET_TYPES)) {
				return localize("Spreadsheet");
			} else if (matches(subType, PRESENTATION_TYPES)) {
				return localize("Presentation");
			} else if (matches(subType, ILLUSTRATION_TYPES)) {
				return localize("Illustration");
			} else if (matches(subType, FORMULA_TYPES)) {
				return localize("Formula");
			}
		}
		// Anything unrecognized falls through to the raw subtype: ("application", "zip") returns
		// "zip", and a null subtype returns null.
		return subType;
	}

	private static boolean matches(String subType, String[] types) {
		for (String type : types) {
			// Prefix matching lets longer subtypes match:
			// "vnd.openxmlformats-officedocument.spreadsheetml.sheet" starts with an entry of
			// SPREADHSEET_TYPES. A null subtype never matches.
			if (subType != null && subType.startsWith(type)) {
				return true;
			}
		}
		return false;
	}
}
