/*
 * Event object holding one flag, set at construction, telling whether metadata should be shown.
 */
package com.calvitia.desktop.event;

public class ToggleMetadataEvent {

	
	private boolean showMetadata;

	public ToggleMetadataEvent(boolean showMetadata) {
		this.showMetadata = showMetadata;
	}

	public boolean isShowMetadata() {
		return showMetadata;
	}
}
