package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import com.sun.media.jai.codec.SeekableStream;

import oracle.spatial.georaster.GeoRasterException;
import oracle.sql.BLOB;

/**
 * A GeoTIFF reader and writer: parseGeotiff reads the georeference of the GeoTIFF in inStream
 * into jgrsrs, writeGeotiff writes an image as a GeoTIFF with the georeference of jgrsrs. conn is
 * the database connection used to look up coordinate systems.
 */
public abstract class GeoRasterGeoTIFFInterface {

    protected SeekableStream inStream;
    protected Connection conn;
    protected GeoRasterSRSAdapter jgrsrs;

    /** Writes the image as a GeoTIFF into the BLOB. */
    public abstract void writeGeotiff(RenderedImage image, BLOB blob, int rasterType, int depth)
        throws Exception;

    /** Writes the image as a GeoTIFF into the file. */
    public abstract void writeGeotiff(RenderedImage image, String fileName, int rasterType, int depth)
        throws Exception;

    /** Reads the SRID and the georeference of the GeoTIFF in inStream into jgrsrs. */
    public abstract void parseGeotiff() throws SQLException, GeoRasterException, IOException;
}
