// Stand-in for jrawio's it.tidalwave.imageio.raw.Source (jrawio is served by no registry): which image a RAW reader returns.
package it.tidalwave.imageio.raw;

public enum Source
{
    RAW_IMAGE, PROCESSED_IMAGE, FULL_SIZE_PREVIEW
}
