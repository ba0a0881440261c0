/*
 * Static image helpers used to build thumbnails. readImage decodes an archived item, first with
 * ImageIO over a random-access reader and then with Sanselan over a plain stream. scaleAndRotate
 * resizes with ImageResizeOp and turns the result according to an EXIF orientation code. writeJPEG
 * encodes at a chosen quality and first flattens any alpha channel onto white through
 * convertToRGB, because JPEG cannot hold transparency.
 */
package com.calvitia.archive.analyzer.image;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;
import com.calvitia.image.resize.ImageResizeOp;
import com.calvitia.io.RandomAccessReader;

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

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;

public class ImageUtil implements ArchiveSchema, ImageSchema {

	static ColorConvertOp convert = new ColorConvertOp(new RenderingHints(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY));
	/**
	 * Packed 24-bit RGB with no alpha, used as the target model in convertToRGB.
	 */
	static ColorModel RGB = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);

	public static BufferedImage scaleToSize(BufferedImage source, int width, int height) {
		
		ImageResizeOp resize = new ImageResizeOp();
		resize.setWidth(width);
		resize.setHeight(height);
		
        BufferedImage thumb = resize.filter(source, null);
		
		return thumb;
	}


    public static BufferedImage scaleAndRotate(BufferedImage source, int width, int height, int orientation) {
    	
    	BufferedImage scaled;
    	// For orientations 6 and 8 the requested width and height are swapped before resizing,
    	// because rotate swaps them again.
    	if (orientation == 6 || orientation == 8) {
    		scaled = scaleToSize(source, height, width);
    	} else {
    		scaled = scaleToSize(source, width, height);
    	}   	
    	return rotate(scaled, orientation);
    }

    public static BufferedImage rotate(BufferedImage source, int orientation) {
        
        double rotate = 0;
        BufferedImage dest = null;
        if (orientation == 6) {
        	rotate = Math.toRadians(90);
        	// Quarter turns swap the destination's width and height; a half turn keeps them.
        	dest = new BufferedImage(source.getHeight(), source.getWidth(), source.getType());
        } else if (orientation == 8) {
        	rotate = Math.toRadians(270);
        	dest = new BufferedImage(source.getHeight(), source.getWidth(), source.getType());
        } else if (orientation == 3) {
         	rotate = Math.toRadians(180);
        	dest = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
        } else {
        	// No rotation required
        	return source;
        }
                
        Graphics2D graphics = dest.createGraphics();
        // This centres the source in the destination before it is rotated about its own centre: a
        // 93 x 124 source in a 124 x 93 destination shifts by (15.5, -15.5).
        graphics.translate((dest.getWidth() - source.getWidth()) / 2.0,
                (dest.getHeight() - source.getHeight()) / 2.0);
        graphics.rotate(rotate, source.getWidth() / 2.0, source.getHeight() / 2.0);
        graphics.drawRenderedImage(source, null);
        graphics.dispose();
        graphics = null;
        // The source is flushed here, so callers should use only the returned image unless no
        // rotation was needed.
        source.flush();
        source = null;
        return dest;
    }
    
    public static BufferedImage readImage(ArchivedData archived) throws IOException, GeneralSecurityException, ImageReadException {
    	
    	BufferedImage bi = null;
    	
    	RandomAccessReader rar = archived.getRandomAccessReader();
    	if (rar != null) {
    		try {
		    	RandomAccessImageInputStream raiis = new RandomAccessImageInputStream(rar);
		    	// A null result from ImageIO and any exception both lead to the Sanselan fallback
		    	// below.
		    	bi = ImageIO.read(raiis);
    		} catch (Exception e) {
    			// Will fall back to alternate strategies
    		} finally {
    			rar.close();
    		}
    	}

    	if (bi == null) {
    		InputStream is = archived.getInputStream();
    		if (is != null) {
    			try {
    				bi = Sanselan.getBufferedImage(is);
    			} finally {
    				is.close();
    			}
    		}
    	}
    	// Returns null when neither strategy produces an image; Sanselan exceptions propagate to
    	// the caller.
    	return bi;
    }
    
    public static void writeJPEG(BufferedImage im, OutputStream out, float quality) throws IOException {
    	
    	if (im.getColorModel().hasAlpha()) {
    		im = convertToRGB(im);
    	}
    	
    	ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
    	
    	try {
	    	ImageWriteParam param = writer.getDefaultWriteParam();
	    	// Explicit mode is required before setCompressionQuality; otherwise ImageIO rejects
	    	// the quality setting.
	    	param.setCompressionMode(ImageWriteParam. MODE_EXPLICIT);
	    	param.setCompressionQuality(quality);
	    	ImageOutputStream ios = ImageIO.createImageOutputStream(out);
	    	try {
	    		writer.setOutput(ios);
	    		writer.write(null, new IIOImage(im, null, null), param);
	    	} finally {
	    		ios.close();
	    	}
    	} finally {
    		writer.dispose();
    	}
    }
    
    public static BufferedImage convertToRGB(BufferedImage image) {
    	
    	BufferedImage temp = convert.createCompatibleDestImage(image, RGB);
		Graphics2D gr = temp.createGraphics();
		gr.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		gr.setColor(Color.WHITE);
		// Filling with white first makes transparent pixels white instead of black once the alpha
		// channel is dropped.
		gr.fillRect(0,0,image.getWidth(),image.getHeight());
		gr.drawImage(image, 0, 0, null);
		gr.dispose();
		image.flush();
		temp.flush();
		
		return temp;
    }

}
