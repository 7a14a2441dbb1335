package oracle.spatial.georaster.geotiff;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.spatial.georaster.GeoRasterException;
import oracle.sql.BLOB;

/**
 * Writes an image as a GeoTIFF, to a file or a BLOB; the constructor does all the work. The
 * GeoTIFF directory is a plug-in GeoTIFFDirectory that the parser's calcGeotiffMetadata fills
 * (transformation matrix from the parser's SRS adapter, GeoKeys from the SRID); the plug-in then
 * encodes the image with it. rasterType and depth describe the GeoRaster the image comes from;
 * the TIFF takes its layout from the image itself.
 */
public class GeoTIFFWriter {

    public GeoTIFFWriter(RenderedImage image, BLOB blob, GeorGtfParser parser, int rasterType, int depth)
        throws Exception {
        byte[] tiff = encode(image, parser);
        OutputStream out = blob.getBinaryOutputStream();
        out.write(tiff);
        out.close();
        if (blob.length() > tiff.length) {
            blob.truncate(tiff.length);
        }
    }

    public GeoTIFFWriter(RenderedImage image, String fileName, GeorGtfParser parser, int rasterType, int depth)
        throws Exception {
        byte[] tiff = encode(image, parser);
        try (OutputStream out = new FileOutputStream(fileName)) {
            out.write(tiff);
        }
    }

    private static byte[] encode(RenderedImage image, GeorGtfParser parser) throws Exception {
        Method encode;
        Object dir;
        try {
            dir = parser.getGtfDirClass().getConstructor().newInstance();
            encode = parser.getGtfDirClass().getMethod("encode", RenderedImage.class, OutputStream.class);
        } catch (NoSuchMethodException e) {
            throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
        }
        parser.calcGeotiffMetadata(image.getWidth(), image.getHeight(), dir);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            encode.invoke(dir, image, out);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        return out.toByteArray();
    }
}
