/*
 * Extracts size and camera metadata from an archived image, then renders a JPEG thumbnail and, for
 * large images, a JPEG proxy. Both renditions are stored as derived archive entries linked back to
 * the source by hash. Dimensions come first from Sanselan image info. Camera fields come from the
 * ImageIO native metadata tree for RAW subtypes, and from Sanselan metadata items for all other
 * images. Decoding and scaling run under the static resizeLock, which every analyzer instance
 * shares. Width, height and a one-line summary are written last, so they are set even when
 * thumbnail generation fails.
 */
package com.calvitia.archive.analyzer.image;

import com.calvitia.archive.ArchiveOutputStream;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.hash.Hash;
import com.calvitia.io.RandomAccessReader;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;

import org.apache.lucene.search.Query;
import org.apache.sanselan.ImageInfo;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.ImageMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageAnalyzer extends DataAnalyzer implements ImageSchema {
	private static Logger log = LoggerFactory.getLogger(ImageAnalyzer.class);
		
	/**
	 * The thumbnail box is 124 by 93 pixels and the proxy box is 1920 by 1080. Both are passed to
	 * ImageUtil.scaleAndRotate, which transposes them for quarter-turn orientations.
	 */
	public static int thumbHeight = 93;
	public static final int thumbWidth = 124;
	public static final int proxyWidth = 1920;
	public static final int proxyHeight = 1080;
	/**
	 * Compared with width * height in pixels using a strict greater-than. A 2000 by 1500 image
	 * (exactly 3,000,000) gets no proxy, while a 2048 by 1536 image (3,145,728) does.
	 */
	public static final int proxyCutoff = 3000000; // Only create proxies
	// for images over a certain size
	public static final ReentrantLock resizeLock = new ReentrantLock();

	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		Hash hash = archivedData.getHash();
		String name = archivedData.getValue(NAME);
		// RAW is decided from the CONTENT_SUB_TYPE value. It selects the metadata path below and
		// the decoder used in ImageUtil.readImage.
		boolean isRaw = ImageUtil.isRaw(archivedData);
		
		// Grab a stream into the file and read whatever data we can from that
		// (prefer Sanselan's metadata)
		
		InputStream is = archivedData.getInputStream();
		// A null stream stops the whole analysis here, before any value is written.
		if (is == null) {
			throw new Exception("No data available for a file, connect to backup and try again");
		}

		int width = 0;
		int height = 0;
		// Any Sanselan failure is swallowed and leaves width and height at 0. The decoded image's
		// size replaces them if the thumbnail step succeeds.
		try {
			ImageInfo info = Sanselan.getImageInfo(is, name);
			width = info.getWidth();
			height = info.getHeight();
			archivedData.setValue(FORMAT, info.getFormat().extension);
			archivedData.setValue(BIT_DEPTH, info.getBitsPerPixel());
		} catch (Exception ignore) {
		} finally {
			// Sanselan consumes the stream, so it is closed here and a fresh stream is opened for
			// the metadata pass.
			is.close();
		}

		String make = null;
		String model = null;
		String iso = null;

		// Read image orientation too

		Integer orientation = archivedData.getValue(ORIENTATION);
		// On the RAW path the orientation keeps whatever was already stored. The Sanselan branch
		// fills it only when it was null.
		if (isRaw) {
			try {
				// RAW images - read the metadata via image IO instead of Sanselan

				RandomAccessReader rar = archivedData.getRandomAccessReader();
				if (rar != null) {
					try {
						RandomAccessImageInputStream rai = new RandomAccessImageInputStream(rar);
						// The first ImageIO reader that accepts the stream is used. If none does,
						// next() throws and the outer catch logs it.
						ImageReader reader = ImageIO.getImageReaders(rai).next();
						reader.setInput(rai);
						IIOMetadata metadata = reader.getImageMetadata(0);

						// Each child of the tree's first child is a field with a name attribute. A
						// field's value sits in the value attribute of its first grandchild.
						Node node = metadata.getAsTree(metadata.getNativeMetadataFormatName());
						node = node.getFirstChild();

						NodeList nl = node.getChildNodes();
						for (int i = 0; i < nl.getLength(); i++) {
							Node field = nl.item(i);
							Node na = field.getAttributes().getNamedItem("name");
							if (na != null) {
								String nn = na.getNodeValue();

								// Only ISOSpeedRatings is taken from the nested EXIF fields. iso
								// is assigned before parsing, so a non-numeric value still appears
								// in the summary but stores no ISO property.
								if ("EXIF".equals(nn)) {
									NodeList enl = field.getChildNodes();
									for (int e = 0; e < enl.getLength(); e++) {
										Node efield = enl.item(e);
										Node ena = efield.getAttributes().getNamedItem("name");
										if (ena != null) {
											String enn = ena.getNodeValue();
											Node echild = efield.getFirstChild();
											// Fields whose first child is TIFFUndefined are
											// skipped; only other value types are read through the
											// value attribute.
											if (echild != null && !echild.getNodeName().equals("TIFFUndefined")) {

												Node egc = echild.getFirstChild();
												if (egc != null) {
													Node eval = egc.getAttributes().getNamedItem("value");
													if (eval != null) {
														String evalue = eval.getNodeValue();
														if (enn.equals("ISOSpeedRatings")) {
															try {
																iso = evalue;
																archivedData.setValue(ISO, Integer.parseInt(evalue));
															} catch (Exception ignore) {
															}
														}
													}
												}
											}
										}
									}
								} else {
									Node child = field.getFirstChild();
									if (child != null && !child.getNodeName().equals("TIFFUndefined")) {

										Node gc = child.getFirstChild();
										if (gc != null) {
											Node val = gc.getAttributes().getNamedItem("value");
											if (val != null) {
												String value = val.getNodeValue();

												if (nn.equals(MAKE.getName())) {
													// Single quotes are stripped from the native string
													// values before they are stored.
													make = value.replaceAll("'", "");
													archivedData.setValue(MAKE, make);
												} else if (nn.equals(MODEL.getName())) {
													model = value.replaceAll("'", "");
													archivedData.setValue(MODEL, model);
												} else if (nn.equals("DateTime") || nn.equals("DateTimeOriginal")) {
													String fd = value.replaceAll("'", "");
													if (!"0000:00:00 00:00:00".equals(fd)) {
														Date date = (new SimpleDateFormat("yyyy:MM:dd HH:mm:ss")).parse(fd);
														archivedData.setValue(DATE, date);
													}
												}
											}
										}
									}
								}
							}
						}

					} finally {
						rar.close();
					}
				}
			} catch (Throwable t) {
				// Any failure in the RAW walk is logged, and analysis continues with whatever
				// fields were already set.
				log.error("Could not read raw image metadata", t);
			}
		} else {
			
			// Read metadata via Sanselan 
			try {
				is = archivedData.getInputStream();
				
				IImageMetadata im;
	
				try {
					// The stream is closed in finally right after the call, whether or not
					// Sanselan succeeds.
					im = Sanselan.getMetadata(is, name);
				} finally {
					is.close();
				}
	
				// Null metadata means none of these properties is set.
				if (im != null) {
					for (Object i : im.getItems()) {
						ImageMetadata.Item item = (ImageMetadata.Item) i;
	
						if (item.getKeyword().equals(MAKE.getName())) {
							make = item.getText().replaceAll("'", "");
							archivedData.setValue(MAKE, make);
						} else if (item.getKeyword().equals(MODEL.getName())) {
							model = item.getText().replaceAll("'", "");
							archivedData.setValue(MODEL, model);
						} else if (item.getKeyword().equals(ISO.getName())) {
							iso = item.getText();
							try {
								archivedData.setValue(ISO, Integer.parseInt(iso));
							} catch (Exception ignore) {
							}
						} else if (item.getKeyword().equals(ORIENTATION.getName()) && orientation == null) {
							try {
								orientation = Integer.parseInt(item.getText());
								archivedData.setValue(ORIENTATION, orientation);
							} catch (Exception ignore) {
							}
						} else if (item.getKeyword().equals(CREATE_DATE)) {
							try {
								String fd = item.getText().replaceAll("'", "");
	
								// Sometimes 0000:00:00 00:00:00 is returned - handle that by
								// ignoring the value
	
								if(!"0000:00:00 00:00:00".equals(fd)){
									Date date = (new SimpleDateFormat(DATE_FORMAT)).parse(fd);
									archivedData.setValue(DATE, date);
								}
							} catch (Exception ignore) {
							}
						} else if (item.getKeyword().equals("Headline")) {
							archivedData.setValue(TITLE, item.getText());
						} else if (item.getKeyword().equals("Caption/Abstract")) {
							// An existing DESCRIPTION is kept, whereas Headline and By-line always
							// overwrite TITLE and CREATOR.
							if (!archivedData.hasValue(DESCRIPTION))
								archivedData.setValue(DESCRIPTION, item.getText());
						} else if (item.getKeyword().equals("By-line")) {
							archivedData.setValue(CREATOR, item.getText());
						} else {
							if(log.isDebugEnabled()) {
								log.debug("ImageAnalyzer ignoring property " + item.getKeyword() + " = " + item.getText());
							}
						}
					}
				}
			} catch(Throwable t){
				// Errors in the Sanselan pass are only logged at debug level, and the thumbnail
				// step still runs.
				log.debug("Error reading image metadata", t);
			}
		}
		// 1 is ORIENTATION_0, the upright case, so a missing orientation means no rotation and no
		// size swap.
		if (orientation == null) orientation = 1;
		
		
		/*
		 * Generation of thumbnails
		 */
		
		try {
			
			int pw = 0;
			int ph = 0;
			
			// The thumbnail stream is opened before the lock is taken. The proxy stream is opened
			// only once the decoded image is known to exceed the cutoff.
			ArchiveOutputStream aos = archive.getOutputStream();
			ArchiveOutputStream pos = null;
			// Serialize resizing in case multiple analyzer threads are running.
			
			resizeLock.lock(); 
			int tw;
			int th;
			// Decode, scale and JPEG encode all happen inside the lock, so only one full-size
			// image is resized at a time across threads. The lock is released in finally even on
			// failure.
			try {
				BufferedImage bi = ImageUtil.readImage(archivedData);
				// Decoded dimensions replace the Sanselan values. If readImage returns null,
				// getWidth throws and the catch below cancels the streams.
				width = bi.getWidth();
				height = bi.getHeight();
				
				BufferedImage thumb = ImageUtil.scaleAndRotate(bi, thumbWidth, thumbHeight, orientation);
				tw = thumb.getWidth();
				th = thumb.getHeight();
				
				// Thumbnails are encoded at quality 0.87 and proxies at 0.80.
				ImageUtil.writeJPEG(thumb, aos, 0.87f);
				thumb.flush();
				thumb = null;
				
				
				if (width * height > proxyCutoff) {
					
					pos = archive.getOutputStream();
										
					
					BufferedImage proxy = ImageUtil.scaleAndRotate(bi, proxyWidth, proxyHeight, orientation);
					pw = proxy.getWidth();
					ph = proxy.getHeight();
								
					ImageUtil.writeJPEG(proxy, pos, 0.80f); 
					
					proxy.flush();
					proxy = null;
					
				}
				
				bi.flush();
				bi = null;
				
			} catch (Throwable t) {
				// Both streams are cancelled before the rethrow. The outer catch only logs, so no
				// THUMBNAIL or PROXY reference is written for a failed render.
				aos.cancel();
				if(pos != null) pos.cancel();
				throw t;
			} finally {
				resizeLock.unlock();
			}

			// Close output stream
			
			aos.close(false);
			// The thumbnail's ArchivedData is read only after its stream is closed. Its WIDTH and
			// HEIGHT come from the rotated thumbnail's actual size.
			ArchivedData thumbData = aos.getArchivedData();

			// Add some metadata to thumbnail
			thumbData.setValue(CONTENT_TYPE, "image");
			thumbData.setValue(CONTENT_SUB_TYPE, "jpeg");
			thumbData.setValue(WIDTH, tw);
			thumbData.setValue(HEIGHT, th);
			thumbData.setValue(FORMAT, "JPEG");
			thumbData.setValue(IS_DERIVED, true);
			// The source hash is recorded so the derived entry can be traced to the image it came
			// from.
			thumbData.addValue(IS_DERIVED_FROM, hash.toString());
			
			// Store thumbnail 
			
			thumbData.store();
			
			// The proxy is stored before the source receives its PROXY value, which is the proxy's
			// hash.
			if (pos != null) {
				
				// Close output stream for proxy file
				
				pos.close(false);
				ArchivedData proxyData = pos.getArchivedData();

				// Add some metadata to proxy
				proxyData.setValue(CONTENT_TYPE, "image");
				proxyData.setValue(CONTENT_SUB_TYPE, "jpeg");
				proxyData.setValue(WIDTH, pw);
				proxyData.setValue(HEIGHT, ph);
				proxyData.setValue(FORMAT, "JPEG");
				proxyData.setValue(IS_DERIVED, true);
				proxyData.addValue(IS_DERIVED_FROM, hash.toString());
				
				// Store proxy
				
				proxyData.store();
				archivedData.setValue(PROXY, proxyData.getHash().toString());
			}
			
			// Store reference to thumbnail 
			
			archivedData.setValue(THUMBNAIL, thumbData.getHash().toString());
			
			
		} catch (Throwable t) {
			// Thumbnail errors never fail the analysis; dimensions and summary below are still
			// written.
			log.error("Thumbnail generation error", t);
		}

		StringBuilder summary = new StringBuilder();

		// Orientations 6 and 8 store the displayed size. A 4000 by 3000 decode with orientation 6
		// stores WIDTH 3000 and HEIGHT 4000, and the summary begins "3000 x 4000".
		if (orientation == ORIENTATION_270 || orientation == ORIENTATION_90) { // If rotated 90 or 270, swap width and height
			archivedData.setValue(WIDTH, height);
			archivedData.setValue(HEIGHT, width);
			summary.append(height).append(" x ").append(width);
		} else {
			archivedData.setValue(WIDTH, width);
			archivedData.setValue(HEIGHT, height);
			summary.append(width).append(" x ").append(height);
		}

		// Example: a 6000 by 4000 image with make Acme, model X100 and iso 200 yields "6000 x 4000
		// - Acme X100 - ISO 200".
		if (make != null || model != null) {
			summary.append(" - ");
		}

		if (make != null) {
			summary.append(make);
		}

		if (model != null) {

			// If make is also contained in model, then remove it from model

			if (make != null) {
				// The make is removed from the model only for the summary text. The MODEL property
				// keeps the full string set earlier.
				model = model.replaceAll(make, "");
				summary.append(" ");
			}
			summary.append(model);
		}

		if (iso != null) {
			summary.append(" - ISO ").append(iso);
		}

		// Add a short summary Property to ArchivedData so that the search 
		// views render relevant short information for images

		archivedData.setValue(SUMMARY, summary.toString());

	}

	@Override
	protected Query getDataQuery() {
		// Selects items by the CONTENT_TYPE value image.
		return CONTENT_TYPE.getQuery("image");
	}
	
	@Override
	protected Integer getVersion(){
		return 2;
	}

	
}
