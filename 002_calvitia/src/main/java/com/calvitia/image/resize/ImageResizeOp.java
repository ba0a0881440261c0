/*
 * Resamples a BufferedImage to a target width and height by area averaging: each destination pixel
 * is the coverage-weighted mean of the source pixels under its footprint, summed after mapping
 * samples through a power-2.2 table and mapped back by binary search. filter sizes the
 * destination, keeping the aspect ratio by default. When isSupported rejects the source or
 * destination colour model, filter goes through a packed 8-bit RGB or ARGB image. It then runs
 * scaleDownRGB, which splits destination columns across one thread per processor and waits on a
 * latch. width and height must be set before filter creates a destination.
 */
package com.calvitia.image.resize;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class ImageResizeOp implements BufferedImageOp
{
	/**
	 * Shared by every instance; here only its createCompatibleDestImage is used, and the actual
	 * conversion is done by drawing with Graphics2D.
	 */
	static ColorConvertOp convert = new ColorConvertOp(
		new RenderingHints(RenderingHints.KEY_COLOR_RENDERING,
			RenderingHints.VALUE_COLOR_RENDER_QUALITY));
	/**
	 * Packed 32-bit layout with alpha in the top byte, chosen whenever the source has alpha.
	 */
	static ColorModel aRGB = new DirectColorModel(32, 0x00ff0000, 0x0000ff00,
			0x000000ff, 0xff000000);
	/**
	 * Packed 24-bit layout with no alpha band.
	 */
	static ColorModel RGB = new DirectColorModel(24, 0x00ff0000, 0x0000ff00,
			0x000000ff);

	// This table is used to convert from sRGB colorspace to linear
	// colorspace during resampling.
	private static final double[] gammaTable = new double[256];
	static {
		// Entries grow strictly with i, which keeps the table sorted as Arrays.binarySearch in
		// degamma requires.
		for (int i = 0; i < 256; i++)
			gammaTable[i] = Math.pow((double) i, 2.2);
	}

	/**
	 * Inverts the table: an exact hit returns its index; otherwise binarySearch returns
	 * -(insertion point)-1, so abs minus 2 gives the insertion point minus one, the largest index
	 * whose entry is below d. A value between 100^2.2 and 101^2.2 has insertion point 101 and maps
	 * to 100, so results truncate. Values past the last entry give 255.
	 */
	private static final int degamma(double d) {
		int i = Arrays.binarySearch(gammaTable, d);
		if (i < 0)
			return Math.abs(i) - 2;
		else
			return i;
	}

	/**
	 * Target size in pixels; with maintainAspect true they act as a bounding box rather than exact
	 * dimensions.
	 */
	private int width,height;
	private boolean maintainAspect = true;
	
	@Override
	public BufferedImage createCompatibleDestImage(BufferedImage in, ColorModel model)
	{
		int tw = width;
		int th = height;
		if(maintainAspect) {
			// The smaller per-axis factor is used so the result fits inside width by height. A
			// 400x100 source with a 200x200 target gives factors 0.5 and 2, so 0.5 wins and the
			// destination is 200x50; the casts truncate.
			double wx = ((double)tw)/((double)in.getWidth());
			double hx = ((double)th)/((double)in.getHeight());
			double factor = wx<hx?wx:hx;
			tw = (int)(in.getWidth() *factor);
			th = (int)(in.getHeight()*factor);
		}
		// Only the alpha flag of the passed model matters; the result is always a packed int
		// image.
		if(model.hasAlpha()) {
			return new BufferedImage(tw,th,BufferedImage.TYPE_INT_ARGB);
		}
		return new BufferedImage(tw,th,BufferedImage.TYPE_INT_RGB);
	}
	
	@Override
	public BufferedImage filter(BufferedImage source, BufferedImage dest)
	{
		// The working layout follows the source's alpha, not that of any destination passed in.
		ColorModel targetModel = source.getColorModel().hasAlpha()?aRGB:RGB;
		if(dest==null)
			dest = createCompatibleDestImage(source,targetModel);
		BufferedImage scalefrom = source;
		BufferedImage scaleTo   = dest;
		// An unsupported source is redrawn into a packed RGB or ARGB copy so scaleDownRGB can read
		// three or four 8-bit bands.
		if (!isSupported(source))
			scalefrom = convertToRGB(scalefrom);
		// For an unsupported destination, resampling goes into a compatible intermediate image
		// that is drawn onto dest afterwards.
		if (!isSupported(dest))
		{
			scaleTo = convert.createCompatibleDestImage(dest, targetModel);
		}
		scaleDownRGB(scalefrom, scaleTo);

		// flush releases cached resources of these images, including the caller's source; their
		// pixel data stays readable.
		source.flush();
		scalefrom.flush();

		// Drawing lets Java2D convert the intermediate into dest's own colour model.
		if (!isSupported(dest))
		{
			Graphics2D gr = dest.createGraphics();
			gr.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			gr.drawImage(scaleTo, 0, 0, null);
			gr.dispose();
		}

		scaleTo.flush();
		dest.flush();
		return dest;
	}
	/**
	 * Accepts only rasters scaleDownRGB can read as 8-bit samples: a direct or component model
	 * with exactly three colour components, every component including alpha eight bits wide, and
	 * byte, ushort or int transfer type.
	 */
	private boolean isSupported(BufferedImage image)
	{
		ColorModel model = image.getColorModel();
		if (!(model instanceof DirectColorModel || model instanceof ComponentColorModel))
			return false;
		if (model.getNumColorComponents() != 3)
			return false;
		int[] sizes = model.getComponentSize();
		for (int i = 0; i < sizes.length; i++)
			if (sizes[i] != 8)
				return false;

		switch (model.getTransferType())
		{
			case DataBuffer.TYPE_BYTE:
				return true;
			case DataBuffer.TYPE_USHORT:
				return true;
			case DataBuffer.TYPE_INT:
				return true;
			default:
				return false;
		}
	}
	/**
	 * The worker threads share only read-only inputs and the output raster. Each output pixel sums
	 * source samples weighted by their covered area and divides by the footprint area.
	 */
	private void scaleDownRGB(BufferedImage source, BufferedImage dest)
	{
		int sx = source.getWidth();
		int sy = source.getHeight();
		int dx = dest.getWidth();
		int dy = dest.getHeight();
		// Source pixels per destination pixel on each axis; basemod is the area of one footprint,
		// which equals the sum of all weights for a pixel.
		final double xfactor = ((double) sx) / dx;
		final double yfactor = ((double) sy) / dy;
		final double basemod = xfactor * yfactor;
		// A footprint f pixels wide that starts part-way into a pixel can touch floor(f)+2 pixels,
		// so the sample buffer is sized for that worst case.
		final int xSampleSize = (int) (Math.floor(xfactor) + 2);
		final int ySampleSize = (int) (Math.floor(yfactor) + 2);

		Raster data = source.getRaster();
		final WritableRaster output = dest.getRaster();

		ColorModel model = source.getColorModel();
		final boolean hasAlpha = model.hasAlpha();
		final int numBands = data.getNumBands();

		// Thread ii takes columns ii, ii+numProcs and so on, so no column is shared and each
		// output pixel is written by one thread.
		final int numProcs = Runtime.getRuntime().availableProcessors();
		final CountDownLatch latch = new CountDownLatch(numProcs);

		for(int i=0;i<numProcs;i++) {
			final int ii = i;
			Thread t = new Thread(new Runnable() {
				public void run() {
					// Per-thread scratch arrays, so threads never share mutable buffers.
					int[] buf = new int[xSampleSize * ySampleSize * numBands];
					int[] pixel = new int[numBands];
					for (int sampleX = ii; sampleX < dx; sampleX+=numProcs)
					{
						// The horizontal footprint is [ox, ox+xfactor); wf is the covered fraction
						// of the first column and ef that of the last. For 10 source columns to 4,
						// xfactor is 2.5; column 1 has ox 2.5, fx 2, wf 0.5, px 5.0, lx 5 and ef
						// 1, so columns 2, 3 and 4 weigh 0.5, 1 and 1, totalling 2.5.
						final double ox = sampleX * xfactor;
						final int fx = floor(ox);
						final double wf = 1 - (ox - fx);
						final double px = ox + xfactor;
						// Clamped so the last footprint never reads past the source edge.
						int lx = ceil(px);
						if (lx > sx)
							lx = sx;
						final double ef = 1 - (lx - px);
						final int lxm = lx - 1;
						final int xs = lx - fx;
						// True when the footprint lies within one source column, whose weight is
						// then the whole xfactor.
						final boolean xo = (fx == lxm);

						for (int sampleY = 0; sampleY < dy; sampleY++)
						{
							// Same derivation as ox, for rows: nf and sf are the covered fractions
							// of the first and last row.
							final double oy = sampleY * yfactor;
							final int fy = floor(oy);
							final double nf = 1 - (oy - fy);
							final double py = oy + yfactor;
							int ly = ceil(py);
							if (ly > sy)
								ly = sy;
							final int lym = ly - 1;
							final double sf = 1 - (ly - py);
							double aa = 0, ar = 0, ag = 0, ab = 0;

							final boolean yo = (fy == lym);

							// Collect the source pixels covered by this destination pixel
							data.getPixels(fx, fy, xs, ly - fy, buf);
							// source area lies within a single pixel
							if (xo && yo)
							{
								// A footprint inside one pixel copies its samples directly,
								// skipping the table.
								pixel[0] = buf[0];
								pixel[1] = buf[1];
								pixel[2] = buf[2];
								if (hasAlpha)
									pixel[3] = buf[3];
							}
							else
							// source area spans several pixels
							{
								// getPixels fills buf row by row with numBands samples per pixel,
								// so cc walks it in the same order as the yc and xc loops.
								int cc = 0;

								// weight each source pixel by how much
								// of it is covered
								for (int yc = fy; yc < ly; yc++)
								{
									double ymod;
									if (yo)
										ymod = yfactor;
									else
									{
										ymod = 1;
										if (yc == fy)
											ymod *= nf;
										if (yc == lym)
											ymod *= sf;
									}
									for (int xc = fx; xc < lx; xc++)
									{
										double mod = ymod;
										if (xo)
											mod *= xfactor;
										else
										{
											if (xc == fx)
												mod *= wf;
											if (xc == lxm)
												mod *= ef;
										}
										// Samples are summed after the table mapping; alpha goes
										// through the same table.
										ar += gammaTable[buf[cc++]] * mod;
										ag += gammaTable[buf[cc++]] * mod;
										ab += gammaTable[buf[cc++]] * mod;
										if (hasAlpha)
											aa += gammaTable[buf[cc++]] * mod;
									}
								}
								// Dividing by the footprint area gives the weighted mean, which
								// degamma maps back to 0..255.
								pixel[0] = degamma(ar / basemod);
								pixel[1] = degamma(ag / basemod);
								pixel[2] = degamma(ab / basemod);
								if (hasAlpha)
									pixel[3] = degamma(aa / basemod);
							}
							output.setPixel(sampleX,sampleY,pixel);
						}
					}
					// Counted down once per worker, after its last column.
					latch.countDown();
				}
			});
			t.start();
		}
		// Waiting continues through interrupts so dest is complete on return; the interrupt flag
		// is then restored for the caller.
		boolean done = false;
		boolean interrupt = false;
		while(!done) {
			try {
				latch.await();
				done = true;
			} catch (InterruptedException e) {
				interrupt = true;
			}
		}
		if(interrupt)
			Thread.currentThread().interrupt();
	}
	/**
	 * Ceiling for non-negative values via the fractional part: 5.0 gives 5 and 5.2 gives 6.
	 */
	private static final int ceil(double d)
	{
		double r = d % 1;
		if (r == 0)
			return (int) d;
		else
			return ((int) d) + 1;
	}
	/**
	 * Rounds half up for non-negative values, so 2.5 becomes 3.
	 */
	private static final int round(double d)
	{
		double r = d % 1;
		if (r < 0.5)
			return (int) d;
		else
			return ((int) d) + 1;
	}

	/**
	 * Truncation, which equals floor for the non-negative coordinates passed here.
	 */
	private static final int floor(double d)
	{
		return (int) d;
	}
	
	@Override
	public Rectangle2D getBounds2D(BufferedImage image) {
		return null;
	}
	@Override
	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		return null;
	}
	@Override
	public RenderingHints getRenderingHints() {
		return null;
	}

	/**
	 * Redraws image into a same-size packed RGB or ARGB image, chosen by alpha, with quality
	 * colour rendering; the input image is flushed.
	 */
	public static BufferedImage convertToRGB(BufferedImage image)
	{
		ColorModel cm = image.getColorModel().hasAlpha() ? aRGB : RGB;
		BufferedImage temp = convert.createCompatibleDestImage(image, cm);
		Graphics2D gr = temp.createGraphics();
		gr.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
			RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		gr.drawImage(image, 0, 0, null);
		gr.dispose();
		image.flush();
		temp.flush();
		return temp;
	}

	/**
	 * When true, createCompatibleDestImage rescales the target to keep the source's aspect ratio.
	 */
	public void setMaintainAspect(boolean maintainAspect) {
		this.maintainAspect = maintainAspect;
	}

	public boolean isMaintainAspect() {
		return maintainAspect;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}
}
