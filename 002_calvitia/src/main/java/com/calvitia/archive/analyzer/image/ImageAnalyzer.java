/*
 * Analyzes archived images and derives a thumbnail from each one. It first reads the dimensions,
 * format and bit depth from the image header. It then copies selected embedded metadata items,
 * such as camera make, model, ISO, orientation, creation date, headline, caption and byline, into
 * properties. Next it decodes the image, scales it to fit a 124 x 93 box, rotates it by
 * orientation and stores it as a separate derived JPEG item that is linked both ways by hash.
 * Finally it writes width, height and a one-line summary. Each stage catches its own errors, so a
 * failed header read, metadata read or thumbnail still lets the later stages run.
 */
package com.calvitia.archive.analyzer.image;

import com.calvitia.archive.ArchiveOutputStream;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.hash.Hash;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.search.Query;
import org.apache.sanselan.ImageInfo;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.ImageMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageAnalyzer extends DataAnalyzer implements ImageSchema {

	private static Logger log = LoggerFactory.getLogger(ImageAnalyzer.class);
	
	/**
	 * The thumbnail keeps the image's aspect ratio and fits inside thumbWidth x thumbHeight.
	 */
	public static int thumbHeight = 93;
	public static final int thumbWidth = 124;
	
	/**
	 * Per-instance lock, so only one thread at a time decodes and resizes an image through this
	 * analyzer.
	 */
	ReentrantLock resizeLock = new ReentrantLock();
	
	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		
		Hash hash = archivedData.getHash();
		
		// The file name is passed to Sanselan along with the stream
		String name = archivedData.getValue(NAME);
		
		// first get the dimensions without rotation
		int width = 0;
		int height = 0;
		
		InputStream is = archivedData.getInputStream();
		try {
			// If the header cannot be read, width and height stay 0 and are taken from the decoded
			// image later.
			ImageInfo info = Sanselan.getImageInfo(is, name);
			width = info.getWidth();
			height = info.getHeight();
			archivedData.setValue(FORMAT, info.getFormat().extension);
			archivedData.setValue(BIT_DEPTH, info.getBitsPerPixel());
		} catch (Exception imae) {
			// Not possible to extract image information - dimensions
			// will be set later
		} finally {
			is.close();
		}
		
		String make = null;
		String model = null;
		String iso = null;
		String description = null;

		// An orientation already stored on the item takes precedence; the embedded value is parsed
		// only while this is null.
		Integer orientation = archivedData.getValue(ORIENTATION);

		try {
			
			is = archivedData.getInputStream();
			IImageMetadata im;
			try {
				im = Sanselan.getMetadata(is, name);
			} finally {
				is.close();
			}
			
			if (im != null) {
			
				for (Object i:im.getItems()) {
					
					ImageMetadata.Item item = (ImageMetadata.Item)i;
			
					if (item.getKeyword().equals(MAKE.getName())) {
						
						// Single quotes are stripped from the text, so "'X'" becomes "X".
						make = item.getText().replaceAll("'", "");
						archivedData.setValue(MAKE, make);
						
					} else if (item.getKeyword().equals(MODEL.getName())) {
						
						model = item.getText().replaceAll("'", "");
						archivedData.setValue(MODEL, model);
						
					} else if (item.getKeyword().equals(ISO.getName())) {
						
						iso = item.getText();
						try {
							archivedData.setValue(ISO, Integer.parseInt(iso));
						} catch (Exception e) {
							// Unparseable ISO values are ignored
						}
					} else if (item.getKeyword().equals(ORIENTATION.getName()) && orientation == null) {
						
						try {
							orientation = Integer.parseInt(item.getText());
							archivedData.setValue(ORIENTATION, orientation);
						} catch (Exception e) {
							// Unparseable orientation values are ignored
						}
							
					} else if (item.getKeyword().equals(ImageSchema.CREATE_DATE)) {
						
						try {
							// Created per item from DATE_FORMAT because SimpleDateFormat instances
							// are not thread-safe.
							SimpleDateFormat df = new SimpleDateFormat(ImageSchema.DATE_FORMAT);
							Date date = df.parse(item.getText().replaceAll("'", ""));
							archivedData.setValue(DATE, date);
							
						} catch (Exception e) {
							// Unparseable dates are ignored
						}
						
					} else if (item.getKeyword().equals("Headline")) {
						
						archivedData.setValue(TITLE, item.getText());
						
					} else if (item.getKeyword().equals("Caption/Abstract")) {
						
						description = item.getText();
						archivedData.setValue(DESCRIPTION, item.getText());
						
					} else if (item.getKeyword().equals("By-line")) {
						
						archivedData.setValue(CREATOR, item.getText());
						
					} else {
						
						if (log.isDebugEnabled()) {
							log.debug("ImageAnalyzer ignoring property " + item.getKeyword() + " = " + item.getText());
						}
					}
				}
			}
			
		} catch (Exception e) {
			log.error("Image analysis error", e);
		}
		
		if (orientation == null) {
			// Without any orientation, value 1 (ORIENTATION_0) is used, which leaves the thumbnail
			// unrotated.
			orientation = ImageSchema.ORIENTATION_0;
		}

		try {
			
			ArchiveOutputStream aos = archive.getOutputStream();
			
			// Only one image is read and resized at a time
			resizeLock.lock();
			
			int targetWidth, targetHeight;
			try {
				
				BufferedImage bi = ImageUtil.readImage(archivedData);
				// If for some reason the image dimensions weren't extracted at the start
				// extract them now
				if (width == 0) width = bi.getWidth();
				if (height == 0) height = bi.getHeight();
				// The larger ratio decides the scale so both sides fit: 3000 x 4000 gives 24.19
				// and 43.01, and dividing by 43.01 yields 70 x 93.
				float wFactor = (float)bi.getWidth()/thumbWidth;
				float hFactor = (float)bi.getHeight()/thumbHeight;
				float factor = (wFactor > hFactor) ? wFactor : hFactor;
				targetWidth = Math.round(width/factor);
				targetHeight = Math.round(height/factor);
				
				// The target size comes from the unrotated dimensions; scaleAndRotate swaps them
				// for quarter-turn orientations.
				BufferedImage thumb = ImageUtil.scaleAndRotate(bi, targetWidth, targetHeight, orientation);
				bi.flush();
				bi = null;
				ImageUtil.writeJPEG(thumb, aos, 0.87f);
				thumb.flush();
				thumb = null;
				
			} catch (Exception e) {
				// On a failure the partly written thumbnail is cancelled and the exception
				// rethrown to the outer catch, so no thumbnail item is stored.
				aos.cancel();
				throw e;
			} finally {
				resizeLock.unlock();
			}
			
			aos.close(false);
			
			ArchivedData thumbData = aos.getArchivedData();
			
			thumbData.setValue(CONTENT_TYPE, "image");
			thumbData.setValue(CONTENT_SUB_TYPE, "jpeg");
			thumbData.setValue(WIDTH, targetWidth);
			thumbData.setValue(HEIGHT, targetHeight);
			thumbData.setValue(FORMAT, "JPEG");
			thumbData.setValue(IS_DERIVED, true);
			
			// The thumbnail records the source's hash, and the source then records the thumbnail's
			// hash in THUMBNAIL.
			thumbData.addValue(IS_DERIVED_FROM, hash.toString());
			thumbData.store();
			archivedData.setValue(THUMBNAIL, thumbData.getHash().toString());
			
		} catch (Exception e) {
			
			log.error("Thumbnail generation error", e);
			
		}
		
		// Written after the thumbnail stage so that dimensions filled in from the decoded image
		// are included.
		archivedData.setValue(WIDTH, width);
		archivedData.setValue(HEIGHT, height);
		
		StringBuilder summary = new StringBuilder();
		summary.append(width).append(" x ").append(height);
		if (make != null || model != null) {
			summary.append(" - ");
		}
		if (make != null) {
			summary.append(make);
		}
		if (model != null) {
			if (make != null) {
				// Make is used as a regular expression: width 4000, height 3000, make "X", model
				// "X 100" and ISO "200" give "4000 x 3000 - X  100 - ISO 200".
				model = model.replaceAll(make, "");
				summary.append(" ");
			}
			summary.append(model);
		}
		if (iso != null) {
			summary.append(" - ISO ").append(iso);
		}
		if (description != null) {
			summary.append(" - ").append(description);
		}
		
		archivedData.setValue(SUMMARY, summary.toString());
		
	}

	@Override
	protected Query getDataQuery() {
		return CONTENT_TYPE.getQuery("image");
	}

	@Override
	protected Integer getVersion() {
		return 1;
	}

}
