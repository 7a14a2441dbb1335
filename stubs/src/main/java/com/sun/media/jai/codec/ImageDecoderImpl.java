/* Stand-in for the imaging codec's ImageDecoderImpl (the real library cannot be had): the base of
 * a decoder, keeping its input stream and parameters. */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public abstract class ImageDecoderImpl {

    protected SeekableStream input;
    protected ImageDecodeParam param;

    public ImageDecoderImpl(SeekableStream input, ImageDecodeParam param) {
        this.input = input;
        this.param = param;
    }

    /** Decodes the given page of the input. */
    public abstract RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
