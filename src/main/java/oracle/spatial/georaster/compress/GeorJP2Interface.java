package oracle.spatial.georaster.compress;

import java.io.IOException;
import java.sql.Connection;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import oracle.spatial.georaster.compress.jp2.JP2Compressor;

/**
 * Access to the JPEG 2000 codec: getInstance gives the implementation, whose reader decodes
 * JPEG 2000 streams for JGeoRasterAdapter.storeFromStream.
 */
public interface GeorJP2Interface {

    /** A JPEG 2000 ImageReader with its input set to iis. */
    ImageReader getImageReader(ImageInputStream iis) throws IOException;

    /** The JPEG 2000 codec; the connection is not needed by this implementation. */
    static GeorJP2Interface getInstance(Connection conn) {
        return new JP2Compressor();
    }
}
