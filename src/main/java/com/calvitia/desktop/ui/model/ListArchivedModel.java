/*
 * A plain mutable holder with one getter and one setter per field and no logic; each display value
 * is kept as a finished String, so any formatting happens wherever the setters are called.
 */
package com.calvitia.desktop.ui.model;

import java.awt.image.BufferedImage;

import com.calvitia.archive.ArchivedData;

/**
 * What one row of the item list shows for an archived item.
 */
public class ListArchivedModel {

	private String title;
	private String summary;
	private String description;
	private String date;
	private String size;
	private String type;
	private String tags;
	private String context;
	/**
	 * Volatile, so an image set by one thread is seen by another thread that later calls getThumb;
	 * the other fields are plain and carry no such guarantee across threads.
	 */
	private volatile BufferedImage thumb;
	/**
	 * Holds an ArchivedData beside the thumb image; nothing in this class links the two or checks
	 * either against hasThumb.
	 */
	private ArchivedData thumbData;
	private boolean hasThumb;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public BufferedImage getThumb() {
		return thumb;
	}

	public void setThumb(BufferedImage thumb) {
		this.thumb = thumb;
	}

	public ArchivedData getThumbData() {
		return thumbData;
	}

	public void setThumbData(ArchivedData thumbData) {
		this.thumbData = thumbData;
	}

	public boolean getHasThumb() {
		return hasThumb;
	}

	public void setHasThumb(boolean hasThumb) {
		this.hasThumb = hasThumb;
	}
}
