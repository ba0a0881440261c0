/*
 * Shared names: the resource bundle base name and the AES cipher algorithm.
 */
package com.calvitia.desktop;

public interface CalviTiaConstants {

	public static final String RESOURCE_BUNDLE = "CalviTiaApplication";
	public static final String ENCRYPTION_ALGORITHM = "AES";
}
