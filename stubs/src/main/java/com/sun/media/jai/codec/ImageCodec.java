/* Stand-in for the imaging codec's ImageCodec (the real library cannot be had): makes the TIFF
 * encoder, which writes through javax.imageio's TIFF writer. */
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.PlanarImage;

public abstract class ImageCodec {

    /** Only "TIFF" (any case) is known. The stream is written to, not closed. */
    public static ImageEncoder createImageEncoder(String format, OutputStream out, TIFFEncodeParam param) {
        if (!format.equalsIgnoreCase("TIFF")) {
            throw new IllegalArgumentException("No encoder for format " + format);
        }
        return image -> writeTiff(image, out);
    }

    /** Writes an uncompressed TIFF. */
    private static void writeTiff(RenderedImage image, OutputStream out) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
        if (!writers.hasNext()) {
            throw new IOException("No TIFF writer available");
        }
        ImageWriter writer = writers.next();
        BufferedImage bi = image instanceof BufferedImage
                ? (BufferedImage) image : PlanarImage.wrapRenderedImage(image).getAsBufferedImage();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            ImageWriteParam wp = writer.getDefaultWriteParam();
            wp.setCompressionMode(ImageWriteParam.MODE_DISABLED);
            writer.write(null, new IIOImage(bi, null, null), wp);
        } finally {
            writer.dispose();
            ios.close();
        }
    }
}
