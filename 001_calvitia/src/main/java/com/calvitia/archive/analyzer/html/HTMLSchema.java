/*
 * Declares the keyword-typed metadata properties an HTML analysis can record: internalized, image
 * URL and link URL.
 */
package com.calvitia.archive.analyzer.html;

import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

public interface HTMLSchema {
	Property<String> INTERNALIZED = new Property<String>("internalized", ValueType.KEYWORD);
	Property<String> IMAGE_URL = new Property<String>("imageURL", ValueType.KEYWORD);
	Property<String> LINK_URL = new Property<String>("linkURL", ValueType.KEYWORD);
}
