/*
 * Shows a video item through its preview image. getImage reads the item's PREVIEW value as a hash,
 * fetches that entry from the same archive and decodes it with ImageUtil. The resolving lookup
 * sits in a static field shared by every Video view and is wrapped in a SoftLookupCache.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.analyzer.image.ImageUtil;
import com.calvitia.archive.analyzer.video.VideoSchema;
import com.calvitia.hash.Hash;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.SoftLookupCache;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Video extends AbstractImageView implements VideoSchema {

	private static final Logger log = LoggerFactory.getLogger(Video.class);
	
	private static Lookup<ArchivedData, BufferedImage> imageLookup = new SoftLookupCache<ArchivedData, BufferedImage>(
			new Lookup<ArchivedData, BufferedImage>() {
				@Override
				public BufferedImage lookup(ArchivedData archivedData)
						throws Exception {
					// Gives null when the item has no preview hash or the archive holds no entry
					// for it, leaving the view without an image.
					String previewHash = archivedData.getValue(PREVIEW);
					if (previewHash != null) {
						ArchivedData preview = archivedData.getArchive().getArchivedData(
								new Hash(previewHash));
						if (preview != null) {
							return ImageUtil.readImage(preview);
						}
					}
					return null;
				}
			});

	private DefaultTools tools = new DefaultTools(this);
	
	protected Video(ArchivedData data) {
		super(data);
	}

	@Override
	protected BufferedImage getImage() throws Exception {
		return imageLookup.lookup(data);
	}

	@Override
	public JComponent getTools() {
		return tools;
	}

}
