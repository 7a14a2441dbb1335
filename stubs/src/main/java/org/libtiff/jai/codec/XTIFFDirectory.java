/* Stand-in for the XTIFF plug-in's XTIFFDirectory (the plug-in cannot be had): counts the image
   directories of a TIFF stream through javax.imageio's TIFF reader. GeorGtfParser calls
   getNumDirectories by reflection. */
package org.libtiff.jai.codec;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import com.sun.media.jai.codec.SeekableStream;

public class XTIFFDirectory {

    /** The number of image directories of the TIFF that starts at the stream's position; the position is kept. */
    public static int getNumDirectories(SeekableStream stream) throws IOException {
        long start = stream.getFilePointer();
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try {
            reader.setInput(new MemoryCacheImageInputStream(stream));
            return reader.getNumImages(true);
        } finally {
            reader.dispose();
            stream.seek(start);
        }
    }
}
