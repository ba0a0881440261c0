/*
 * Decodes archived images and produces scaled, rotated JPEG renditions. readImage uses an ImageIO
 * reader over the archive's random-access reader, with a two-step attempt for RAW files, and falls
 * back to Sanselan on a plain stream. scaleAndRotate scales against a box transposed for quarter
 * turns, then rotates the result. writeJPEG encodes at a given quality, flattening any alpha
 * channel onto white first. The static ops are shared by all callers.
 */
package com.calvitia.archive.analyzer.image;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;
import com.calvitia.image.resize.ImageResizeOp;
import com.calvitia.image.sharpen.ImageSharpenOp;
import com.calvitia.io.RandomAccessReader;

import it.tidalwave.imageio.raw.RAWImageReadParam;
import it.tidalwave.imageio.raw.Source;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;

public class ImageUtil implements ArchiveSchema, ImageSchema {
	/**
	 * Used only to create destination images in the RGB model for convertToRGB.
	 */
	static ColorConvertOp convert = new ColorConvertOp(new RenderingHints(
			RenderingHints.KEY_COLOR_RENDERING,
			RenderingHints.VALUE_COLOR_RENDER_QUALITY));
	/**
	 * 24-bit packed RGB with no alpha mask, the target model for JPEG output.
	 */
	static ColorModel RGB = new DirectColorModel(24, 0x00ff0000, 0x0000ff00,
			0x000000ff);

	static ImageSharpenOp sharpenOp = new ImageSharpenOp();

	/**
	 * Content subtypes that isRaw treats as RAW camera files.
	 */
	private static final List<String> rawTypes = Arrays.asList("x-canon-crw",
			"x-canon-cr2", "x-nikon-nef", "x-pentax-pef", "x-adobe-dng",
			"x-fuji-raf", "x-minolta-mrw", "x-olympus-orf");

	public static BufferedImage scaleToSize(BufferedImage source, int width,
			int height) {
		ImageResizeOp resize = new ImageResizeOp();
		resize.setWidth(width);
		resize.setHeight(height);
		BufferedImage thumb = resize.filter(source, null);

		// Sharpening applies only when the requested width is below the source width.
		if (width < source.getWidth()) { // Only add sharpening if the image
											// is scaled down
			thumb = sharpenOp.filter(thumb, null);
		}

		return thumb;
	}

	public static BufferedImage scaleAndRotate(BufferedImage source, int width,
			int height, int orientation) {
		
		BufferedImage scaled;
		// For orientations 6 and 8 the box is transposed before scaling, because rotate swaps the
		// axes afterwards. The 124 by 93 thumbnail box becomes 93 by 124 for the scaling step.
		if (orientation == ImageSchema.ORIENTATION_90
				|| orientation == ImageSchema.ORIENTATION_270) { // If rotated
																	// 90 or
																	// 270, need
																	// to invert
																	// width and
																	// height
			scaled = ImageUtil.scaleToSize(source, height, width);
		} else {
			scaled = ImageUtil.scaleToSize(source, width, height);
		}

		return ImageUtil.rotate(scaled, orientation);
	}

	public static BufferedImage rotate(BufferedImage source, int orientation) {

		double rotate = 0;

		BufferedImage dest = null;

		// Quarter turns allocate a destination with swapped sides and half turns keep the size.
		// Any other orientation value returns the source unchanged.
		if (orientation == ImageSchema.ORIENTATION_90) { 
			
			rotate = Math.toRadians(90);
			dest = new BufferedImage(source.getHeight(), source.getWidth(), source.getType());
			
		} else if (orientation == ImageSchema.ORIENTATION_270) {
															
			rotate = Math.toRadians(270);
			dest = new BufferedImage(source.getHeight(), source.getWidth(), source.getType());
			
		} else if (orientation == ImageSchema.ORIENTATION_180) {
			rotate = Math.toRadians(180);
			dest = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
		} else {
			return source; // No transform needed
		}

		Graphics2D graphics = dest.createGraphics();
		// The translate and rotate put the source centre on the destination centre. For a 93 by
		// 124 source rotated into 124 by 93, the offset is (15.5, -15.5), and the centre (46.5,
		// 62) maps to (62, 46.5).
		graphics.translate((dest.getWidth() - source.getWidth()) / 2.0,
				(dest.getHeight() - source.getHeight()) / 2.0);
		graphics.rotate(rotate, source.getWidth() / 2.0,
				source.getHeight() / 2.0);
		graphics.drawRenderedImage(source, null);

		graphics.dispose();
		graphics = null;
		// The source is flushed whenever a new image is returned, so callers must not reuse it
		// after rotating.
		source.flush();
		source = null;

		return dest;
	}

	public static boolean isRaw(ArchivedData archived) throws IOException {
		// An absent or unlisted subtype gives false.
		return rawTypes.contains(archived.getValue(CONTENT_SUB_TYPE));
	}

	public static BufferedImage readImage(ArchivedData archived)
			throws IOException, GeneralSecurityException, ImageReadException {

		RandomAccessReader rar = archived.getRandomAccessReader();
		BufferedImage bi = null;

		if (rar != null) {
			try {

				RandomAccessImageInputStream raiis = new RandomAccessImageInputStream(
						rar);

				// RAW files try the full-size embedded preview first. On any exception, the reader
				// is reset and the processed image is decoded instead.
				if (isRaw(archived)) { // RAW image file

					ImageReader reader = ImageIO
							.getImageReaders(raiis).next();
					reader.setInput(raiis);

					try {
						bi = reader
								.read(0,
										new RAWImageReadParam(
												Source.FULL_SIZE_PREVIEW)); // first
																			// try
																			// to
																			// use
																			// preview
					} catch (Exception e) {
						reader.reset();
						reader.setInput(raiis);
						bi = reader.read(0, new RAWImageReadParam(
								Source.PROCESSED_IMAGE));
					}
				} else { // NOT a RAW image
					bi = ImageIO.read(raiis);
				}

			} catch (Exception ignore) {
			} finally {
				rar.close();
			}
		}

		// Decode errors above are swallowed, so any failure or unsupported format reaches this
		// Sanselan fallback. Sanselan's exceptions do propagate, and with no input stream the
		// method returns null.
		if (bi == null) { // If we fail (or not an in-built java image format),
							// let Sanselan take a stab
			InputStream is = archived.getInputStream();
			if (is != null) {
				try {
					bi = Sanselan.getBufferedImage(is);
				} finally {
					is.close();
				}
			}

			return bi;
		} else {
			return bi;
		}
	}

	public static void writeJPEG(BufferedImage im, OutputStream out,
			float quality) throws IOException {
		// JPEG output has no alpha channel, so images that carry one are flattened first.
		if (im.getColorModel().hasAlpha()) { // Convert to a JPEG safe format
			im = convertToRGB(im);
		}

		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageOutputStream ios = null;

		try {

			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality); // Set JPEG quality

			// The writer and image output stream are released in finally. out itself is not closed
			// here; ImageAnalyzer closes its archive streams afterwards.
			ios = ImageIO.createImageOutputStream(out);
			writer.setOutput(ios);

			IIOImage iioImage = new IIOImage(im, null, null);

			writer.write(null, iioImage, param);

		} finally {
			writer.dispose();
			if (ios != null) {
				ios.close();
			}
		}
	}

	public static BufferedImage convertToRGB(BufferedImage image) {
		BufferedImage temp = convert.createCompatibleDestImage(image, RGB);
		Graphics2D gr = temp.createGraphics();
		gr.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		gr.setColor(Color.WHITE);
		// Filling with white first turns transparent pixels white in the alpha-free result.
		gr.fillRect(0, 0, image.getWidth(), image.getHeight());
		gr.drawImage(image, 0, 0, null);
		gr.dispose();

		// The input image is flushed, so callers should use only the returned copy.
		image.flush();
		temp.flush();

		return temp;
	}

}
