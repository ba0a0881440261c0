/*
 * Property definitions and constants for image metadata. ImageAnalyzer compares the names of MAKE,
 * MODEL, ISO and ORIENTATION, as well as CREATE_DATE, with the keywords of embedded metadata
 * items, so they must match that keyword text exactly. DATE_FORMAT is the pattern used to parse
 * the creation date text.
 */
package com.calvitia.archive.analyzer.image;

import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

public interface ImageSchema {
	
	public static final Property<Integer> WIDTH = new Property<Integer>("width", ValueType.INTEGER);
	public static final Property<Integer> HEIGHT = new Property<Integer>("height", ValueType.INTEGER);
	public static final Property<String> FORMAT = new Property<String>("format", ValueType.KEYWORD);
	public static final Property<String> THUMBNAIL = new Property<String>("thumbnail", ValueType.KEYWORD);
	public static final Property<Integer> BIT_DEPTH = new Property<Integer>("bitDepth", ValueType.INTEGER);

	public static final Property<String> MAKE = new Property<String>("Make", ValueType.TEXT);
	public static final Property<String> MODEL = new Property<String>("Model", ValueType.TEXT);
	public static final Property<Integer> ISO = new Property<Integer>("ISO", ValueType.INTEGER);
	public static final Property<Integer> ORIENTATION = new Property<Integer>("Orientation", ValueType.INTEGER);
	
	public static final Property<Float> FSTOP = new Property<Float>("FNumber", ValueType.FLOAT);
	public static final Property<Float> SHUTTER = new Property<Float>("Exposure Time", ValueType.FLOAT);
	public static final Property<Float> EXPOSURE_COMP = new Property<Float>("Exposure Compensation", ValueType.FLOAT);
	
	public static final String CREATE_DATE = "Create Date";
	
	public static final String DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
	
	/**
	 * EXIF orientation codes: 1 upright, 6 turned a quarter, 3 upside down and 8 turned three
	 * quarters; ImageUtil tests these same literals.
	 */
	public static final int ORIENTATION_0 = 1;
	public static final int ORIENTATION_90 = 6;
	public static final int ORIENTATION_180 = 3;
	public static final int ORIENTATION_270 = 8;

}
