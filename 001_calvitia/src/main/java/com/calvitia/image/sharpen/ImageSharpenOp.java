/*
 * Sharpens an image by unsharp masking in linear light. Each 8-bit sample is raised to the power
 * 2.2 through a lookup table and compared with the mean of its eight neighbours. It is then pushed
 * away from that mean by a level-scaled, range-limited amount and mapped back to 8 bits by
 * searching the same table. filter gives scaleDownRGB 8-bit three-colour images, converting the
 * input or sharpening into a temporary image where needed. scaleDownRGB spreads the columns over
 * one worker thread per available processor, each reading three-column strips and writing the
 * centre column. Pixels in the first and last rows, column 0 and the source's last column are
 * copied unchanged.
 */
package com.calvitia.image.sharpen;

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

/**
 * Filter that performs image sharpening using gamma corrected unsharp masking.
 * By default, the filter uses the Golden Ratio for the masking level. This 
 * value should work on the majority of images without introducing too many 
 * artifacts.
 * 
 */
public class ImageSharpenOp implements BufferedImageOp {

    /**
     * Shared by all instances and used only for its createCompatibleDestImage, which builds an
     * image of the same size in a requested colour model.
     */
    static ColorConvertOp convert = new ColorConvertOp(new RenderingHints(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY));
    
    /**
     * Packed 32-bit model with alpha in the top byte, used as the target when the source has
     * alpha; RGB below is the 24-bit model for opaque sources.
     */
    static ColorModel aRGB = new DirectColorModel(32, 0xff << 16, 0xff << 8, 0xff, 0xff << 24);
    static ColorModel RGB = new DirectColorModel(24, 0xff << 16, 0xff << 8, 0xff);
     
    /**
     * Largest linear-light value, 255 raised to 2.2 (about 196,965); the scaled difference and the
     * final result are clamped against it and its negation.
     */
    private static final double full = Math.pow(255.0d, 2.2d);
    private static final double minusFull = -full;
    /**
     * Half of full (about 98,482); it decides which direction of change is damped for a sample.
     */
    private static final double mid = Math.pow(255.0d, 2.2d) / 2.0d;
    /**
     * A level of 0 leaves every sample as it was, because an integer sent through gammaTable and
     * back through degamma is an exact hit and returns itself.
     */
    private double level = 0.382d; // Default to Golden Ratio
    
    /**
     * gammaTable[i] is i to the power 2.2 and strictly increasing, which degamma's binary search
     * relies on; sqrRootTable[i] is a fractional power of i/256 rising from 0 towards 1 and serves
     * as a damping factor.
     */
    private static final double [] gammaTable = new double[256];
    private static final double [] sqrRootTable = new double[256];
    
    static {
        for (int i=0; i<256; i++) {
            gammaTable[i] = Math.pow((double)i, 2.2d);
            sqrRootTable[i] = Math.pow((double)i / 256.0d , 0.38196601d);
        }
    }
    
    /**
     * Inverts gammaTable and rounds down. An exact hit returns its index; otherwise binarySearch
     * returns -(insertion point)-1, so abs(i)-2 is the entry just below. Example: e between
     * gammaTable[100] and gammaTable[101] has insertion point 101, i = -102, and the result is
     * 100. The caller only passes values in 0..full, keeping the result in 0..255.
     */
    private static final int degamma(double e) {
        int i = Arrays.binarySearch(gammaTable, e);
        if (i < 0) {
            return Math.abs(i)-2;
        }
        
        return i;
    }

    /**
     * Creates a zeroed destination image with the correct size and number of
     * bands.
     * @param in      The image to be transformed.
     * @param model   The destination image model.
     *
     * @return        An image the same size as <code>in</code>.
     */
    public BufferedImage createCompatibleDestImage(BufferedImage in, ColorModel model) {

        // Only the presence of alpha is taken from model; the result is always a packed int RGB or
        // ARGB image, and both pass isSupported.
        if (model.hasAlpha()) {
            return new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
        } else {
            return new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
        }
    }

 
    /**
     * Returns dest, creating it when null. An unsupported source is replaced by a packed-RGB copy
     * before sharpening. An unsupported dest gets a temporary image that is sharpened and then
     * drawn onto dest.
     */
    public BufferedImage filter(BufferedImage source, BufferedImage dest) {
        // Choosing by the source's alpha keeps a created dest and any temporary image at the same
        // band count as the converted source.
        ColorModel targetModel = source.getColorModel().hasAlpha() ? aRGB:RGB;
        
        if (dest == null) {
            dest = createCompatibleDestImage(source, targetModel);
        }
        
        BufferedImage scalefrom = source;
        BufferedImage scaleTo = dest;
        
        if (!isSupported(source)) {
            scalefrom = convertToRGB(scalefrom);
        }
        
        if (!isSupported(dest)) {
            scaleTo = convert.createCompatibleDestImage(dest, targetModel);
        } 

        // Writes straight into scaleTo's raster and returns only after every worker has finished.
        scaleDownRGB(scalefrom, scaleTo);

        source.flush();
        scalefrom.flush();
        
        // scaleTo differs from dest only when dest was unsupported; drawing it lets Java2D convert
        // the pixels into dest's own format.
        if (scaleTo != dest) {
            Graphics2D gr = dest.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            gr.drawImage(scaleTo, 0, 0, null);
            gr.dispose();
        }
        
        scaleTo.flush();
        dest.flush();

        return dest;
    }

    /**
     * Accepts only direct or component models with exactly three colour components, every
     * component including alpha 8 bits wide, and byte, int or ushort transfer. scaleDownRGB
     * indexes gammaTable directly with raster samples and treats bands 0 to 2 as colour and band 3
     * as alpha.
     */
    private boolean isSupported(BufferedImage image) {
        ColorModel model = image.getColorModel();

        if (!(model instanceof DirectColorModel) && !(model instanceof ComponentColorModel)) {
            return false;
        }

        if (model.getNumColorComponents() != 3) {
            return false;
        }
        
        int [] sizes = model.getComponentSize();
        for (int i=0; i<sizes.length; i++) {
            if (sizes[i] != 8) {
                return false;
            }
        }

        switch (model.getTransferType()) {
            case DataBuffer.TYPE_BYTE:
                return true;
            case DataBuffer.TYPE_INT:
                return true;
            case DataBuffer.TYPE_USHORT:
                return true;
            default:
                return false;
        }
    }

    /**
     * threeColumns holds dy rows of rowSamples ints (three pixels of numBands samples each) in
     * row-major order. The 3×3 neighbourhood of one band is nine entries numBands apart, starting
     * at the strip row above the target.
     */
    private void scaleDownRGB(BufferedImage source, BufferedImage dest) {


        final int sx = source.getWidth();
        source.getHeight();
        final int dx = dest.getWidth();
        final int dy = dest.getHeight();
        final int mdy = dy - 1;

        //Shared variables. 
        final Raster data = source.getRaster();
        final WritableRaster output = dest.getRaster();
        final int numBands = data.getNumBands();
        // bl spans three strip rows, the whole 3×3 window, and limits the walk through one band of
        // it.
        final int bl = 9 * numBands;
        final int rowSamples = numBands * 3;
        final int numSamples = rowSamples * dy;

        final boolean hasAlpha = source.getColorModel().hasAlpha();
        // Worker ii handles columns ii, ii+numProcs and so on, so workers write disjoint columns;
        // with 4 processors worker 1 takes columns 1, 5, 9 and onwards.
        final int numProcs = Runtime.getRuntime().availableProcessors();
        // Each worker counts down in a finally block, so the wait below ends even if a worker
        // throws.
        final CountDownLatch latch = new CountDownLatch(numProcs);

        for (int i = 0; i < numProcs; i++) {

            final int ii = i;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        // Buffers are allocated once per worker and reused for every column it
                        // handles.
                        int[] pixel = new int[numBands];
                        int[] threeColumns = new int[numSamples];
                        double[] threeColumnsCorrected = new double[numSamples];
                        double mainSample = 0;

                        for (int sampleX = ii; sampleX < dx; sampleX += numProcs) {

                            // These columns lack a left or right neighbour, so the column is
                            // copied as it is.
                            if (sampleX == 0 || sampleX == sx - 1) {
                                data.getPixels(sampleX, 0, 1, dy, threeColumns);
                                output.setPixels(sampleX, 0, 1, dy, threeColumns);
                                continue;
                            }

                            // Reads the column with its left and right neighbours. Samples are
                            // 0..255 because isSupported demanded 8-bit components, which keeps
                            // the gammaTable lookups below in range.
                            data.getPixels(sampleX - 1, 0, 3, dy, threeColumns);

                            //Gamma correct
                            for (int yp = 0; yp < numSamples; yp++) {
                                threeColumnsCorrected[yp] = gammaTable[threeColumns[yp]];
                            }


                            // yp is the offset of the strip row above sampleY; it is not advanced
                            // after row 0, so at row 1 it points at row 0, and each middle row
                            // adds rowSamples.
                            int yp = 0;
                            for (int sampleY = 0; sampleY < dy; sampleY++) {

                                // Top and bottom rows lack a row above or below, so the middle
                                // pixel of the current row is copied. For the bottom row, yp first
                                // moves one strip row down to reach it.
                                if (sampleY == 0 || sampleY == mdy) {
                                    if (sampleY == mdy) {
                                        yp += rowSamples;
                                    }
                                    yp += numBands;

                                    pixel[0] = threeColumns[yp];
                                    pixel[1] = threeColumns[yp + 1];
                                    pixel[2] = threeColumns[yp + 2];

                                    if (hasAlpha) {
                                        pixel[3] = threeColumns[yp + 3];
                                    }

                                    yp -= numBands;

                                    output.setPixel(sampleX, sampleY, pixel);
                                    continue;
                                }

                                // Only the three colour bands are sharpened; alpha is copied
                                // separately below.
                                for (int ci = 0; ci < 3; ci++) {
                                    int p = 0;
                                    double avg = 0;
                                    // Visits the nine samples of band ci in the window; the fifth
                                    // (p == 4) is the centre pixel, and the other eight are summed
                                    // for the mean.
                                    for (int bp = ci; bp < bl; bp += numBands) {

                                        //On the main sample, grab for below.
                                        if (p == 4) {
                                            mainSample = threeColumnsCorrected[yp + bp];
                                        } else {
                                            avg += threeColumnsCorrected[yp + bp];
                                        }

                                        p++;
                                    }
                                    avg /= 8;

                                    // Positive when the centre is brighter than its neighbours, so
                                    // adding the scaled difference pushes it further from the
                                    // local mean.
                                    double diff = mainSample - avg;

                                    // A novel limited unsharp masking post-processing.
                                    // 1. Diff is multiplied by the sharpening level.
                                    diff *= level;

                                    if (diff > full) {
                                        diff = full;
                                    }

                                    if (diff < minusFull) {
                                        diff = minusFull;
                                    }

                                   
                                    // 2. A difference is calculated between the of the max pixel level and the new pixel, scaled down to 0..1, and then square-rooted.
                                    if (mainSample > mid) {
                                        if (diff > 0) {
                                            diff *= sqrRootTable[(int)((full - mainSample) / 385d)];
                                        }
                                    }
                                    // ...and at minimum level
                                    else {
                                        if (diff < 0) {
                                            diff *= sqrRootTable[(int)(mainSample / 385d)];
                                        }
                                    }

                                    mainSample += diff;

                                   
                                    // Results outside 0..full clamp to 0 or 255; anything else
                                    // returns to 8 bits through degamma.
                                    if (mainSample < 0) {
                                        pixel[ci] = 0;
                                    } else if (mainSample > full) {
                                        pixel[ci] = 255;
                                    } else {
                                        pixel[ci] = degamma(mainSample);
                                    }
                                }

                                if (hasAlpha) {
                                    // With four bands the centre pixel's alpha lies at yp +
                                    // rowSamples + numBands + 3 = yp + 12 + 4 + 3 = yp + 19.
                                    pixel[3] = threeColumns[yp + 19]; // take alpha from center sample
                                }

                                output.setPixel(sampleX, sampleY, pixel);
                                // Moves the window down one row for the next sampleY.
                                yp += rowSamples;
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });

            t.start();
        }

        boolean done = false;
        boolean interrupt = false;

        // Waiting resumes after an interrupt, so the method never returns while workers may still
        // be writing dest; the interrupt is recorded and re-asserted afterwards.
        while (!done) {
            try {
                latch.await();
                done = true;

            } catch (InterruptedException ex) {
                interrupt = true;
            }
        }

        if (interrupt) {
            Thread.currentThread().interrupt();
        }
    }

    public Rectangle2D getBounds2D(BufferedImage image) {
       return null;
    }

    public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
        return null;
    }

    public RenderingHints getRenderingHints() {
        return null;
    }

    /**
     * Draws image onto a new packed RGB or ARGB image of the same size, letting Java2D convert the
     * pixel format.
     */
    public static BufferedImage convertToRGB(BufferedImage image) {
        ColorModel cm = image.getColorModel().hasAlpha() ? aRGB : RGB;

        BufferedImage temp = convert.createCompatibleDestImage(image, cm);
        Graphics2D gr = temp.createGraphics();
        gr.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        gr.drawImage(image, 0, 0, null);
        gr.dispose();
        image.flush();
        temp.flush();

        return temp;
    }

    /**
     * Returns the current unsharp masking level. A value of 0.0 will leave the 
     * image untouched.
     */
    public double getLevel() {
        return level;
    }

    /**
     * Sets the current unsharp masking level. A value of 0.0 will leave the 
     * image untouched. It is recommended to set this between 0.0 and 1.0.
     */
    public void setLevel(double level) {
        this.level = level;
    }

}
