/* Stand-in for the imaging codec's ImageEncoder (the real library cannot be had): writes an image
 * to the stream it was made for. */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageEncoder {

    void encode(RenderedImage image) throws IOException;
}
