/*
 * A plain bean describing a cloud: an id, a title, a location and a creation date, plus three
 * state flags. Each property has a getter and a setter; the flags read false until they are set.
 */
package com.calvitia.archive.s3;

import java.util.Date;

/**
 * Describes a cloud; stored as meta.xml in its bucket through XmlObjectFactory,
 * so every property has a getter and a setter.
 */
public class CloudMetadata {
	private String id;
	private String title;
	private String location;
	private Date created;
	private boolean deleting;
	private boolean aclUpdating;
	private boolean publicCloud;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public boolean isDeleting() {
		return deleting;
	}

	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	public boolean isAclUpdating() {
		return aclUpdating;
	}

	public void setAclUpdating(boolean aclUpdating) {
		this.aclUpdating = aclUpdating;
	}

	/**
	 * The accessors are named isPublic and setPublic while the field is named publicCloud, because
	 * public is a Java keyword. Bean introspection sees the property as "public".
	 */
	public boolean isPublic() {
		return publicCloud;
	}

	public void setPublic(boolean publicCloud) {
		this.publicCloud = publicCloud;
	}
}
