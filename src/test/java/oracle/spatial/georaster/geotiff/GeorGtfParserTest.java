/*
 * Writes small GeoTIFF files and checks that parseGeotiff copies their georeferencing into a
 * GeoRasterSRSAdapter: the SRID, whether cells are areas or points, and the six world-file
 * coefficients. Each test builds a file, either with geotiff() through javax.imageio or with a
 * GeoTIFFDirectory, then hands it to parse() with an empty or preset adapter and asserts on the
 * adapter's getters. All tests share one static database connection, because the parser looks
 * SRIDs up with SQL. The world file is {A, B, C, D, E, F}, where model x = A*col + B*row + C and y
 * = D*col + E*row + F.
 */
package oracle.spatial.georaster.geotiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.sql.Connection;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;
import javax.imageio.stream.ImageOutputStream;

import com.sun.media.jai.codec.FileSeekableStream;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.StandInDatabase;
import oracle.spatial.georaster.rasterio.GeoRasterSRSAdapter;

import org.geotiff.image.jai.GeoTIFFDirectory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.libtiff.jai.codec.XTIFFField;

/**
 * parseGeotiff on GeoTIFFs made here: the SRID, model coordinate location and world-file
 * coefficients must land in the GeoRasterSRSAdapter. The parser sends SQL, so the tests use the
 * stand-in database (its own database name).
 */
class GeorGtfParserTest {

    /**
     * One connection for the whole class, opened before the first test and closed after the last;
     * each parse() passes it to the parser.
     */
    static Connection conn;

    /**
     * JUnit gives each test a fresh directory, so file names only need to differ within a single
     * test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void connect() throws Exception {
        conn = StandInDatabase.connect("GeorGtfParserTest");
    }

    @AfterAll
    static void close() throws Exception {
        // The null check lets close() run without error when connect() failed.
        if (conn != null) {
            conn.close();
        }
    }

    /** A GeoKeyDirectory: the header, then {key, location, count, value} for each key. */
    static char[] keys(int... entries) {
        // Four header shorts come first. Each key takes four more, so three keys give 16 chars.
        char[] k = new char[4 + entries.length];
        // The header holds key directory version 1, key revision 1 and minor revision 0, which is
        // left at the array's default.
        k[0] = 1;
        k[1] = 1;
        // The fourth header short is the number of keys: one per four entries, rounded down.
        k[3] = (char) (entries.length / 4);
        for (int i = 0; i < entries.length; i++) {
            // The cast keeps the low 16 bits, so codes up to 65535, such as 32633, are stored
            // unchanged as unsigned shorts.
            k[4 + i] = (char) entries[i];
        }
        return k;
    }

    /** An 8x6 grey GeoTIFF written through javax.imageio with the given GeoTIFF tags (null: absent). */
    File geotiff(String name, char[] keyDir, double[] doubleParams, double[] pixelScale, double[] tiepoints)
        throws Exception {
        TIFFTagSet geo = GeoTIFFTagSet.getInstance();
        // The directory needs the GeoTIFF tag set as well as the baseline set, or geo.getTag
        // fields would not be written as known tags.
        TIFFDirectory tags = new TIFFDirectory(new TIFFTagSet[] {BaselineTIFFTagSet.getInstance(), geo}, null);
        if (keyDir != null) {
            // 34735, 34736, 33550 and 33922 are the standard GeoTIFF tags for the key directory,
            // the double parameters, the pixel scale and the tiepoints.
            tags.addTIFFField(new TIFFField(geo.getTag(34735), TIFFTag.TIFF_SHORT, keyDir.length, keyDir));
        }
        if (doubleParams != null) {
            tags.addTIFFField(new TIFFField(geo.getTag(34736), TIFFTag.TIFF_DOUBLE, doubleParams.length, doubleParams));
        }
        if (pixelScale != null) {
            // The count is fixed at 3, so pixelScale needs at least three values (x, y and z
            // scale).
            tags.addTIFFField(new TIFFField(geo.getTag(33550), TIFFTag.TIFF_DOUBLE, 3, pixelScale));
        }
        if (tiepoints != null) {
            tags.addTIFFField(new TIFFField(geo.getTag(33922), TIFFTag.TIFF_DOUBLE, tiepoints.length, tiepoints));
        }
        File file = dir.resolve(name).toFile();
        // next() throws when no TIFF writer is installed. The JDK's own TIFF plug-in normally
        // provides one.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // The pixels are all zero and only the metadata matters. The tag directory becomes the
            // image's IIOMetadata.
            writer.write(null, new IIOImage(new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY), null,
                tags.getAsMetadata()), null);
        }
        writer.dispose();
        return file;
    }

    static void parse(File file, GeoRasterSRSAdapter srs) throws Exception {
        // try-with-resources closes the stream even when parseGeotiff throws, as it does in
        // noGeoreferenceKeysAndNoDefaultSrid.
        try (FileSeekableStream in = new FileSeekableStream(file.getPath())) {
            // The parser writes its results into srs, which the caller then inspects.
            new GeorGtfParser(in, conn, srs).parseGeotiff();
        }
    }

    @Test
    void projectedWithPixelScaleAndTiepoint() throws Exception {
        // GTModelType projected, GTRasterType PixelIsArea, ProjectedCSType WGS 84 / UTM 33N;
        // raster (10,20) is model (500300, 4599400) with 30 m cells
        File f = geotiff("projected.tif", keys(1024, 0, 1, 1, 1025, 0, 1, 1, 3072, 0, 1, 32633), null,
            new double[] {30, 30, 0}, new double[] {10, 20, 0, 500300, 4599400, 0});
        // A fresh adapter has no SRID set, so the SRID must come from ProjectedCSType.
        GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
        parse(f, srs);
        assertEquals(32633, srs.getSRID());
        assertEquals("UPPERLEFT", srs.getModelCoordinateLocation());
        assertTrue(srs.isPixelIsArea());
        // The tiepoint gives C = 500300 - 10*30 = 500000 and F = 4599400 + 20*30 = 4600000. E is
        // the y scale negated, because rows grow downward.
        assertArrayEquals(new double[] {30, 0, 500000, 0, -30, 4600000}, srs.getWorldFile(), 1e-9);
    }

    @Test
    void modelTransformation() throws Exception {
        // written through the plug-in stand-in, as GeoTIFFWriter writes; GTRasterType PixelIsPoint
        GeoTIFFDirectory tags = new GeoTIFFDirectory();
        // The 4x4 matrix is row-major. The expected world file takes columns 0, 1 and 3 of the
        // first two rows and drops the z column.
        tags.setTransformationMatrix(new double[] {2, 0.5, 0, 1000, 0.25, -3, 0, 2000, 0, 0, 0, 0, 0, 0, 0, 1});
        tags.addGeoKey(1024, XTIFFField.TIFF_SHORT, 1, new char[] {1});
        tags.addGeoKey(1025, XTIFFField.TIFF_SHORT, 1, new char[] {2});
        tags.addGeoKey(3072, XTIFFField.TIFF_SHORT, 1, new char[] {(char) 32633});
        File f = dir.resolve("transformation.tif").toFile();
        try (OutputStream out = new FileOutputStream(f)) {
            tags.encode(new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY), out);
        }
        GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
        parse(f, srs);
        assertEquals(32633, srs.getSRID());
        // A GTRasterType of 2 (PixelIsPoint) yields CENTER and isPixelIsArea false, where 1 gave
        // UPPERLEFT and true.
        assertEquals("CENTER", srs.getModelCoordinateLocation());
        assertFalse(srs.isPixelIsArea());
        assertArrayEquals(new double[] {2, 0.5, 1000, 0.25, -3, 2000}, srs.getWorldFile(), 1e-9);
    }

    @Test
    void threeOrMoreTiepoints() throws Exception {
        // x = 100 + 2*col + row, y = 200 - 3*row; four tiepoints, the first two on one raster row
        File f = geotiff("tiepoints.tif", keys(1024, 0, 1, 1, 3072, 0, 1, 32633), null, null,
            new double[] {0, 0, 0, 100, 200, 0, 10, 0, 0, 120, 200, 0, 0, 10, 0, 110, 170, 0, 10, 10, 0, 130, 170, 0});
        GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
        parse(f, srs);
        assertEquals(32633, srs.getSRID());
        // With no pixel scale, the coefficients are solved from the tiepoints. Raster (10,0) maps
        // to (120,200) and (0,10) maps to (110,170), so A=2, B=1, D=0 and E=-3.
        assertArrayEquals(new double[] {2, 1, 100, 0, -3, 200}, srs.getWorldFile(), 1e-9);
    }

    @Test
    void threeDuplicateTiepointsThenThreeGoodOnes() throws Exception {
        // Three copies of one point cannot fix an affine transform. That point, (5,5) to
        // (110,185), still lies on the expected x = 100 + 2*col and y = 200 - 3*row.
        double[] same = {5, 5, 0, 110, 185, 0};
        File f = geotiff("duplicates.tif", keys(1024, 0, 1, 1, 3072, 0, 1, 32633), null, null,
            concat(same, same, same, new double[] {0, 0, 0, 100, 200, 0, 10, 0, 0, 120, 200, 0, 0, 10, 0, 100, 170, 0}));
        GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
        parse(f, srs);
        assertArrayEquals(new double[] {2, 0, 100, 0, -3, 200}, srs.getWorldFile(), 1e-9);
    }

    static double[] concat(double[]... parts) {
        double[] all = new double[0];
        for (double[] p : parts) {
            double[] next = new double[all.length + p.length];
            System.arraycopy(all, 0, next, 0, all.length);
            System.arraycopy(p, 0, next, all.length, p.length);
            all = next;
        }
        return all;
    }

    @Test
    void geographicSridFromFindSrid() throws Exception {
        // GTModelType geographic, datum NAD83 and Greenwich without GeographicType: sdo_cs.find_srid
        File f = geotiff("geographic.tif", keys(1024, 0, 1, 2, 1025, 0, 1, 1, 2050, 0, 1, 6269, 2051, 0, 1, 8901),
            null, new double[] {0.01, 0.02, 0}, new double[] {0, 0, 0, -100, 40, 0});
        GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
        parse(f, srs);
        // No GeographicType key is present, so the SRID is found from the NAD83 datum and the
        // Greenwich meridian.
        assertEquals(4269, srs.getSRID());
        assertEquals("UPPERLEFT", srs.getModelCoordinateLocation());
        // The tiepoint (0,0) to (-100,40) supplies C and F directly. The y scale 0.02 becomes E =
        // -0.02.
        assertArrayEquals(new double[] {0.01, 0, -100, 0, -0.02, 40}, srs.getWorldFile(), 1e-12);
    }

    @Test
    void geographicFromEllipsoidInFeetAndMeridianLongitude() throws Exception {
        // semi-axes in feet (GeogLinearUnits 9002, SDO_UNITS_OF_MEASURE), the prime meridian given
        // by its longitude in degrees (GeogAngularUnits 9102, SDO_PRIME_MERIDIANS)
        File f = geotiff("ellipsoid.tif",
            keys(1024, 0, 1, 2, 2052, 0, 1, 9002, 2054, 0, 1, 9102,
                2057, 34736, 1, 0, 2059, 34736, 1, 1, 2061, 34736, 1, 2),
            new double[] {6378137 / 0.3048, 298.257223563, 0}, new double[] {1, 1, 0}, new double[] {0, 0, 0, 10, 50, 0});
        GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
        parse(f, srs);
        // Keys 2057, 2059 and 2061 read indices 0, 1 and 2 of the double parameters. A semi-major
        // axis of 6378137/0.3048 feet is converted back to 6378137 m, which with inverse
        // flattening 298.257223563 and a meridian at 0 degrees yields 4326.
        assertEquals(4326, srs.getSRID());
        assertArrayEquals(new double[] {1, 0, 10, 0, -1, 50}, srs.getWorldFile(), 1e-12);
    }

    @Test
    void noGeoreferenceKeysAndNoDefaultSrid() throws Exception {
        // The only key is GTRasterType, with no model type or CS code, so nothing in the file
        // identifies an SRID.
        File f = geotiff("plain.tif", keys(1025, 0, 1, 1), null, new double[] {1, 1, 0}, new double[] {0, 0, 0, 0, 0, 0});
        GeoRasterException e = assertThrows(GeoRasterException.class, () -> parse(f, new GeoRasterSRSAdapter()));
        assertEquals("-13486; insufficient GeoTIFF metadata to determine SRID", e.getMessage());

        GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
        // When the adapter already holds an SRID, the same file parses and that SRID is kept.
        srs.setSRID(4326);
        parse(f, srs);
        assertEquals(4326, srs.getSRID());
    }
}
