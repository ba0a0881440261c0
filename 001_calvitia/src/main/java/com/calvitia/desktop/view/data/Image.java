/*
 * Supplies the image that the base image view displays, picking either the full record or a
 * smaller proxy record. The choice depends on whether the size the current zoom needs exceeds the
 * proxy's size in both dimensions. The chosen record is decoded through a cache that is static, so
 * all Image views share it.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.analyzer.image.ImageSchema;
import com.calvitia.archive.analyzer.image.ImageUtil;
import com.calvitia.hash.Hash;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.SoftLookupCache;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class Image extends AbstractImageView {

    /**
     * On a cache miss the image is decoded from the record by ImageUtil.readImage.
     */
    private static Lookup<ArchivedData, BufferedImage> imageLookup = new SoftLookupCache<ArchivedData, BufferedImage>(
            new Lookup<ArchivedData, BufferedImage>() {
                @Override
                public BufferedImage lookup(ArchivedData i) throws Exception {
                    return ImageUtil.readImage(i);
                }
            });

    private ImageTools tools;

    protected Image(ArchivedData data) {
        super(data);
        tools = new ImageTools(this);
    }

    @Override
    protected BufferedImage getImage() throws Exception {
        ArchivedData toRetrieve = data;

        // Without a proxy hash, the full image is always decoded and the orientation flag is set.
        String proxyHash = data.getValue(ImageSchema.PROXY);
        if (proxyHash != null) {
            ArchivedData proxy = data.getArchive().getArchivedData(new Hash(proxyHash));
            // figure out size needed.
            int proxyWidth = proxy.getValue(ImageSchema.WIDTH).intValue();
            int proxyHeight = proxy.getValue(ImageSchema.HEIGHT).intValue();
            int origWidth = data.getValue(ImageSchema.WIDTH).intValue();
            int origHeight = data.getValue(ImageSchema.HEIGHT).intValue();

            Zoom zoom = getZoom();
            // calculate target image size according to zoom
            int targetWidth;
            int targetHeight;
            // curW, curH and the scrollbar values come from the base view. FIT_PAGE targets the
            // viewport minus the scrollbar insets.
            if (zoom == Zoom.FIT_PAGE) {
                targetWidth = curW - scrollbarHorizontalInset;
                targetHeight = curH - scrollbarVerticalInset;
            } else if (zoom == Zoom.FIT_WIDTH) {
                // Example: curW 800, an original of 1600x1200 gives factor 0.5 and a target height
                // of 600. With curH 500, 600 exceeds 500, so the width is reduced by a full
                // scrollbar.
                double factor = curW / (double) origWidth;
                targetWidth = curW;
                targetHeight = (int) Math.round(origHeight * factor);
                if (targetHeight > curH) {
                    // page will scroll vertically so width will be reduced by scrollbar
                    targetWidth -= scrollbarWidth;
                } else {
                    // no vertical scroll, so just use horizontal scroll inset.
                    targetWidth -= scrollbarHorizontalInset;
                }
            } else {
                // percentage.
                double mult = zoom.getMultiplier();
                // At a percentage zoom the target scales the original size, so a multiplier of
                // 0.25 on 1600x1200 gives 400x300.
                targetWidth = (int) Math.round(origWidth * mult);
                targetHeight = (int) Math.round(origHeight * mult);
            }

            // IF target image size is bigger than proxy
            if (targetHeight > proxyHeight && targetWidth > proxyWidth) {
                useOrientation = true;
            } else {
                toRetrieve = proxy;
                // Sets the inherited orientation flag to false for the proxy and to true for the
                // original.
                useOrientation = false;
            }
        } else {
            useOrientation = true;
        }

        return imageLookup.lookup(toRetrieve);
    }

    @Override
    public JComponent getTools() {
        return tools;
    }
}
