// Stand-in for jrawio's it.tidalwave.imageio.raw.RAWImageReadParam (jrawio is served by no registry). No RAW ImageReader
// comes with it, so ImageUtil.readImage finds no reader for RAW files and falls back to Sanselan.
package it.tidalwave.imageio.raw;

import javax.imageio.ImageReadParam;

public class RAWImageReadParam extends ImageReadParam
{
    private final Source source;

    public RAWImageReadParam (Source source)
    {
        this.source = source;
    }

    public Source getSource()
    {
        return source;
    }
}
