/*
 * Declares the property keys and value types that video analysis stores: the hash of the
 * contact-sheet preview, duration in milliseconds, frame rate, the video and audio codec names,
 * and the audio sample rate in Hz.
 */
package com.calvitia.archive.analyzer.video;

import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

/**
 * Video values.
 */
public interface VideoSchema
{
	Property<String> PREVIEW = new Property<String>("preview", ValueType.KEYWORD);
	
	Property<Long> DURATION = new Property<Long>("duration", ValueType.LONG);
	Property<Float> FRAME_RATE = new Property<Float>("frameRate", ValueType.FLOAT);
	Property<String> VIDEO_CODEC = new Property<String>("videoCodec", ValueType.KEYWORD);
	
	Property<String> AUDIO_CODEC = new Property<String>("audioCodec", ValueType.KEYWORD);
	Property<Integer> AUDIO_HZ = new Property<Integer>("audioHz", ValueType.INTEGER);
}
