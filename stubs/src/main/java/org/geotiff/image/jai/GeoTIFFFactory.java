/* Stand-in for the GeoTIFF plug-in's GeoTIFFFactory (the plug-in cannot be had): reads one image
   directory of a TIFF stream through javax.imageio's TIFF reader and gives its GeoTIFF tags as a
   GeoTIFFDirectory. GeorGtfParser makes it with the no-argument constructor and calls
   createDirectory by reflection. */
package org.geotiff.image.jai;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.MemoryCacheImageInputStream;

import com.sun.media.jai.codec.SeekableStream;

public class GeoTIFFFactory {

    public GeoTIFFFactory() {
    }

    /** The GeoTIFF tags of directory index (0-based) of the TIFF that starts at the stream's position; the position is kept. */
    public GeoTIFFDirectory createDirectory(SeekableStream stream, int index) throws IOException {
        long start = stream.getFilePointer();
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try {
            reader.setInput(new MemoryCacheImageInputStream(stream));
            return new GeoTIFFDirectory(TIFFDirectory.createFromMetadata(reader.getImageMetadata(index)));
        } finally {
            reader.dispose();
            stream.seek(start);
        }
    }
}
