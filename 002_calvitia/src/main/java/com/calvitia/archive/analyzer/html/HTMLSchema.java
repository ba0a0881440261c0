/*
 * Declares the keyword properties under which HTMLAnalyzer records image sources and link targets.
 */
package com.calvitia.archive.analyzer.html;

import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

public interface HTMLSchema {
	
	public static final Property<String> IMAGE_URL = new Property<String>("imageURL", ValueType.KEYWORD);

	public static final Property<String> LINK_URL = new Property<String>("linkURL", ValueType.KEYWORD);

}
