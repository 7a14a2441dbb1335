/*
 * Tests JGeoRasterAdapter by storing generated images and image streams into GeoRaster rows of the
 * IMAGES table, then reading them back through the adapter, through JGeoRaster's raster subsets
 * and through its GeoRasterImage. setUp reconnects and replays the setup script before every test,
 * so each test starts from the same rows. A write goes through writer, the returned STRUCT is put
 * back by save and committed, and only then does reader load the object again. The pattern
 * functions cell and cell16 give each cell a value computable from its position, so assertCells
 * and assertImage can check any window or block range by shifting coordinates. recordCalls and the
 * direct registrations in Functions swap a database function for one call, to inspect a request or
 * to shorten stream reads, and put the previous function back afterwards.
 */
package oracle.spatial.georaster.rasterio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.media.jai.codec.FileSeekableStream;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.media.jai.RenderedOp;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.LosslessJpeg2000;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.StandInDatabase;
import oracle.spatial.georaster.SubLayerInfo;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.db.DbFunction;
import standin.db.Functions;
import standin.db.Ref;
import standin.db.ScriptRunner;

/**
 * JGeoRasterAdapter against the database stand-in: stores of JAI images and of JPEG and JPEG 2000
 * streams read back cell for cell, the layout facts, the lookup tables and the mended slips.
 * Each test starts from the setup script (GeoRaster objects 1 to 3 in IMAGES, blocks in
 * IMAGES_RDT).
 */
class JGeoRasterAdapterTest {
    /**
     * Database name passed to StandInDatabase.connect; setUp connects to it afresh for each test.
     */
    static final String DB = "JGeoRasterAdapterTest";

    /**
     * An empty georasterMetadata root element; meta and metadataFromStreamRecordsItsCompression
     * build metadata objects on it before init or createFromStream fill them in.
     */
    static final String EMPTY = "<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\"/>";

    /**
     * Connection opened in setUp and closed in tearDown; the instance helpers and the tests all
     * use it.
     */
    private Connection conn;

    /**
     * JUnit gives each test its own directory; the PPM, JP2, JPEG and zero-filled files are
     * written here.
     */
    @TempDir
    File tmp;

    /**
     * Runs before each test: reconnects and replays the setup script, so every test begins with
     * the rows the script writes.
     */
    @BeforeEach
    void setUp() throws Exception {
        conn = StandInDatabase.connect(DB);
        // The script is looked up under the basedir system property, falling back to ../.. from
        // the working directory when the property is absent.
        File script = new File(System.getProperty("basedir", "../.."), "stubs/sql/setup.sql");
        // The whole script is read as UTF-8 text and run in a single call.
        ScriptRunner.run(conn, new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
    }

    // ---------------------------------------------------------------- helpers

    /** Cell value of the test pattern (0..255). */
    static int cell(int x, int y, int b) {
        // Weighted coordinates kept to one byte; e.g. cell(2, 4, 1) = (6 + 20 + 70) & 255 = 96,
        // while band 3 adds 210 and the mask wraps larger sums.
        return (x * 3 + y * 5 + b * 70) & 255;
    }

    /** 16-bit cell value: both bytes differ, so byte order and offsets both show. */
    static int cell16(int x, int y, int b) {
        // High byte is the 8-bit cell and low byte its complement; e.g. cell 96 gives (96 << 8) |
        // 159 = 24735, so a swapped byte order would read 40800 instead.
        return (cell(x, y, b) << 8) | (255 - cell(x, y, b));
    }

    /** A w x h pixel-interleaved image of the pattern, tiled tile x tile, starting at minX, minY. */
    static RenderedOp image(int bits, int w, int h, int bands, int tile, int minX, int minY) {
        // Any depth other than 8 becomes unsigned 16-bit; the callers pass only 8 or 16.
        int type = bits == 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;
        WritableRaster r = Raster.createInterleavedRaster(type, w, h, bands, new Point(minX, minY));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int b = 0; b < bands; b++) {
                    // Samples sit at minX + x, minY + y but take their value from x and y alone,
                    // so the pattern is the same for every origin and checks can use cell(x, y, b)
                    // directly.
                    r.setSample(minX + x, minY + y, b, bits == 8 ? cell(x, y, b) : cell16(x, y, b));
                }
            }
        }
        ColorModel cm = null;
        // Only one or three bands get a gray or sRGB component model; four or five bands leave the
        // colour model null.
        if (bands == 1 || bands == 3) {
            ColorSpace cs = ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
            cm = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, type);
        }
        // RenderedOp takes the raster, colour model, origin and square tile size; e.g. tile 16 on
        // a 40 x 30 image gives 3 tile columns and 2 tile rows.
        return new RenderedOp("test", r, cm, minX, minY, tile, tile);
    }

    private STRUCT georaster(int id) throws SQLException {
        // The select locks the row with for update inside the open transaction, which save later
        // commits.
        String sql = "select GEOR from IMAGES where ID = " + id + " for update";
        try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
            assertTrue(rs.next());
            // The GEOR column comes back as an Oracle STRUCT, the form that load and store work
            // with.
            return (STRUCT) rs.getObject(1);
        }
    }

    private void save(int id, STRUCT geor) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("update IMAGES set GEOR = ? where ID = " + id)) {
            // The STRUCT returned by a store goes back into the row; the commit below ends the
            // transaction, so the reader loaded next sees what was written.
            ps.setObject(1, geor);
            ps.execute();
        }
        conn.commit();
    }

    /** An adapter for storing into GeoRaster object id (its old blocks deleted). */
    private JGeoRasterAdapter writer(int id) throws Exception {
        return new JGeoRasterAdapter().load(georaster(id), conn, true);
    }

    /** Stores the image file f through storeFromStream, with a default SRS adapter. */
    private STRUCT storeStream(JGeoRasterAdapter ad, File f, String format, boolean tile) throws Exception {
        // Wraps the file in a seekable stream; the null argument and the tile flag pass through to
        // storeFromStream unchanged.
        return ad.storeFromStream(conn, new FileSeekableStream(f.getPath()), new GeoRasterSRSAdapter(), null,
                                  format, tile);
    }

    /** An adapter reading the stored GeoRaster object id. */
    private JGeoRasterAdapter reader(int id) throws Exception {
        return new JGeoRasterAdapter().load(georaster(id), conn, false);
    }

    /** All cells of level 0, through the block reads of getRasterData. */
    private static byte[] allBlocks(JGeoRasterAdapter rd, Connection conn) throws Exception {
        // Block numbers are inclusive, hence the totals minus one; e.g. 3 column blocks and 2 row
        // blocks request columns 0..2 and rows 0..1.
        return rd.getRasterData(conn, 0, 0, 0, rd.getTotalColumnBlocks() - 1, rd.getTotalRowBlocks() - 1);
    }

    /**
     * Expected value for column x, row y, band b of a window; tests pass lambdas that shift the
     * pattern by the window's start.
     */
    interface Cells {
        int at(int x, int y, int b);
    }

    /**
     * Checks the w x h window of merged block bytes (rows of w cells, bands interleaved, samples
     * big-endian) against the expected cells.
     */
    static void assertCells(byte[] data, int w, int h, int bands, int bytes, Cells expected) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int b = 0; b < bands; b++) {
                    // Offset of a sample in pixel-interleaved order; e.g. w 40, 3 bands, 2 bytes,
                    // cell (1, 0) band 2 starts at ((0 * 40 + 1) * 3 + 2) * 2 = 10.
                    int i = ((y * w + x) * bands + b) * bytes;
                    int v = 0;
                    for (int k = 0; k < bytes; k++) {
                        // Bytes are folded most significant first, so 16-bit samples read
                        // big-endian; a swapped order fails against cell16, whose two bytes
                        // differ.
                        v = (v << 8) | (data[i + k] & 255);
                    }
                    assertEquals(expected.at(x, y, b), v, "cell " + x + "," + y + " band " + b);
                }
            }
        }
    }

    /** Checks every cell of an image against the expected cells. */
    static void assertImage(RenderedImage im, int w, int h, int bands, Cells expected) {
        assertEquals(w, im.getWidth());
        assertEquals(h, im.getHeight());
        assertEquals(bands, im.getSampleModel().getNumBands());
        // getData returns the whole image as one raster, so tiled and single-tile images are
        // checked the same way.
        Raster d = im.getData();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int b = 0; b < bands; b++) {
                    // Positions are offset by the image's minX and minY, since an image may start
                    // at the window or raster origin rather than at 0, 0.
                    assertEquals(expected.at(x, y, b), d.getSample(im.getMinX() + x, im.getMinY() + y, b),
                                 "cell " + x + "," + y + " band " + b);
                }
            }
        }
    }

    /** Level 0 of GeoRaster object id read through JRaster and through GeoRasterImage. */
    private void assertJRasterAndGeoRasterImage(int id, int w, int h, int bands, int bits, Cells expected)
        throws Exception {
        assertJRasterAndGeoRasterImage(id, w, h, bands, bits, expected, expected);
    }

    /**
     * Level 0 read through JRaster (stored band order) and through GeoRasterImage (whose bands
     * are the default red, green and blue bands).
     */
    private void assertJRasterAndGeoRasterImage(int id, int w, int h, int bands, int bits, Cells stored,
                                                Cells display) throws Exception {
        // JGeoRaster reads the same object on its own, by raster data table and raster id,
        // independent of the adapter under test.
        JGeoRaster gr = new JGeoRaster(conn, "IMAGES_RDT", new NUMBER(id));
        // The window runs from row 0, column 0 to row h - 1, column w - 1 over all bands,
        // uncompressed and pixel interleaved, with the cell depth text chosen from bits.
        byte[] subset = gr.getRasterObject().getRasterSubset(0, 0, 0, h - 1, w - 1, null, bands,
                                                             bits == 8 ? "8BIT_U" : "16BIT_U", "NONE", "BIP", 0,
                                                             new long[4], null);
        assertCells(subset, w, h, bands, bits / 8, stored);
        // The display path has its own expectation, since default bands can reorder the stored
        // ones.
        assertImage(gr.getGeoRasterImageObject().getRasterImage(0), w, h, bands, display);
    }

    /** Encodes the pattern (3 bands, 8 bits) as a lossless JP2 file with jj2000. */
    private File jp2(int w, int h) throws Exception {
        // A binary PPM (P6): an ASCII header with width, height and maximum value 255, then three
        // bytes per pixel, row by row.
        File ppm = new File(tmp, "in.ppm");
        try (OutputStream o = new FileOutputStream(ppm)) {
            o.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    for (int b = 0; b < 3; b++) {
                        o.write(cell(x, y, b));
                    }
                }
            }
        }
        // The name carries the size, so two images encoded in one test get separate files while
        // in.ppm is simply overwritten.
        File out = new File(tmp, "image" + w + "x" + h + ".jp2");
        LosslessJpeg2000.encode(ppm, out);
        return out;
    }

    /** The pattern as a JPEG file, and its decoded pixels in the decoder's band order. */
    private File jpeg(int w, int h, int[][][] decoded) throws Exception {
        // Packs the three pattern bands as 0xRRGGBB; e.g. cell (1, 0) packs 3, 73 and 143.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bi.setRGB(x, y, (cell(x, y, 0) << 16) | (cell(x, y, 1) << 8) | cell(x, y, 2));
            }
        }
        File f = new File(tmp, "image.jpg");
        ImageIO.write(bi, "jpeg", f);
        // JPEG is lossy, so the expected cells come from decoding the written file rather than
        // from the pattern.
        Raster back = ImageIO.read(f).getRaster();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int b = 0; b < 3; b++) {
                    decoded[y][x][b] = back.getSample(x, y, b);
                }
            }
        }
        return f;
    }

    private static JGeoRasterMeta meta(int rasterType, String descriptor) throws Exception {
        // init fills the empty metadata from a raster type and a descriptor string giving
        // dimension sizes, cell depth, upper-left coordinate, compression, blocking and
        // interleaving.
        JGeoRasterMeta m = new JGeoRasterMeta(EMPTY, null);
        m.init(rasterType, descriptor);
        return m;
    }

    /** Replaces the named database function by one recording its arguments, for the duration of run. */
    private static List<Object[]> recordCalls(String name, Runnable run) throws Exception {
        List<Object[]> calls = new ArrayList<>();
        // The current function is kept so recorded calls still reach it and it can be registered
        // again afterwards.
        DbFunction original = Functions.find(name);
        Functions.register(name, (session, args) -> {
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Each argument holder's value at call time is copied out, so later set calls on
                // the holders do not change what was recorded.
                values[i] = args[i].get();
            }
            calls.add(values);
            if (original == null) {
                // With no function to forward to, the call is still recorded and then fails with
                // an SQLException.
                throw new SQLException("ORA-06550: " + name + " is not available");
            }
            return original.call(session, args);
        });
        try {
            run.run();
        } finally {
            // The finally block registers the previous function again even when run throws, since
            // the registry outlives this test.
            Functions.register(name, original);
        }
        return calls;
    }

    private static int[] ints(Object numberArray) throws SQLException {
        // Values.elements unpacks the database number array into Datum elements, each converted
        // here with intValue.
        Datum[] d = standin.db.Values.elements(numberArray);
        int[] out = new int[d.length];
        for (int i = 0; i < d.length; i++) {
            out[i] = d[i].intValue();
        }
        return out;
    }

    // ---------------------------------------------------------------- L10: stores

    @ParameterizedTest
    @CsvSource({"8,1", "8,3", "16,1", "16,3"})
    void storedJaiImageReadsBackCellForCell(int bits, int bands) throws Exception {
        JGeoRasterAdapter ad = writer(1);
        // store returns the new STRUCT without touching IMAGES; its attributes are checked before
        // save writes it.
        STRUCT geor = ad.store(conn, image(bits, 40, 30, bands, 16, 0, 0), new GeoRasterSRSAdapter());
        Datum[] attrs = geor.getOracleAttributes();
        // Attribute 0 is the raster type, 21001 for several bands and 20001 for one; attribute 2
        // names the raster data table and attribute 3 is the raster id.
        assertEquals(bands > 1 ? 21001 : 20001, attrs[0].intValue());
        assertEquals("IMAGES_RDT", attrs[2].stringValue().trim());
        assertEquals(1, attrs[3].intValue());
        assertNotNull(attrs[4]);
        save(1, geor);

        JGeoRasterAdapter rd = reader(1);
        RasterInfo ri = rd.getMetadataObject().getRasterInfo();
        assertEquals(bits == 8 ? "8BIT_U" : "16BIT_U", ri.getCellDepth());
        assertEquals("BIP", ri.getInterleaving());
        // Dimension 0 counts rows (30) and dimension 1 columns (40).
        assertEquals(30L, ri.getDimensionSize(0).longValue());
        assertEquals(40L, ri.getDimensionSize(1).longValue());
        assertEquals(16L, ri.getBlockSize(0).longValue());
        // Blocks of 16 round up: 40 / 16 gives 3 column blocks and 30 / 16 gives 2 row blocks.
        assertEquals(3, rd.getTotalColumnBlocks());
        assertEquals(2, rd.getTotalRowBlocks());
        assertCells(allBlocks(rd, conn), 40, 30, bands, bits / 8,
                    (x, y, b) -> bits == 8 ? cell(x, y, b) : cell16(x, y, b));
        // one block in the middle, alone
        byte[] one = rd.getRasterData(conn, 0, 1, 1, 1, 1);
        // Column block 1 and row block 1 cover columns 16..31 and rows 16..29, a 16 x 14 window
        // because the image ends at row 29; the pattern shifts by 16 both ways.
        assertCells(one, 16, 14, bands, bits / 8,
                    (x, y, b) -> bits == 8 ? cell(x + 16, y + 16, b) : cell16(x + 16, y + 16, b));
        assertJRasterAndGeoRasterImage(1, 40, 30, bands, bits,
                                       (x, y, b) -> bits == 8 ? cell(x, y, b) : cell16(x, y, b));
    }

    /**
     * Images for export (all bands) and for display (default bands), subsets and whole levels of
     * a raster whose upper-left cell is at row 5, column 7.
     */
    @ParameterizedTest
    @CsvSource({"8", "16"})
    void exportAndDisplayImagesWithUpperLeftOffset(int bits) throws Exception {
        // The JAI image starts at column 7, row 5, which the stored raster keeps as its upper-left
        // coordinate.
        save(1, writer(1).store(conn, image(bits, 40, 30, 3, 16, 7, 5), new GeoRasterSRSAdapter()));
        Cells cells = (x, y, b) -> bits == 8 ? cell(x, y, b) : cell16(x, y, b);
        JGeoRasterAdapter rd = reader(1);
        assertImage(rd.getRasterImage(conn, 0), 40, 30, 3, cells);
        // Columns 3..20 and rows 2..25, inclusive, give 18 x 24; these window coordinates count
        // from the raster's first cell, not in cell space.
        assertImage(rd.getRasterImage(conn, 0, 3, 2, 20, 25), 18, 24, 3, (x, y, b) -> cells.at(x + 3, y + 2, b));
        // Without a window, getRasterData returns the whole level in merged pixel order.
        assertCells(rd.getRasterData(conn, 0), 40, 30, 3, bits / 8, cells);
        // a subset in cell space: rows 7..27, columns 10..27
        assertCells(rd.getRasterSubset(conn, 0, 10, 7, 27, 27), 18, 21, 3, bits / 8,
                    (x, y, b) -> cells.at(x + 3, y + 2, b));

        // With default bands 3, 2, 1 in viewer mode, display band b shows stored band 2 - b.
        JGeoRasterAdapter display = viewerReader(3, 2, 1);
        assertImage(display.getRasterImage(conn, 0, 3, 2, 20, 25), 18, 24, 3,
                    (x, y, b) -> cells.at(x + 3, y + 2, 2 - b));
        assertNotNull(display.getRasterImage(conn, 0, 3, 2, 20, 25).getColorModel());
    }

    /**
     * Cells narrower than a byte (45 columns, upper-left column 3): windows reaching the right
     * edge give the right cells; the images are widened to whole bytes per row.
     */
    @ParameterizedTest
    @CsvSource({"1", "2", "4"})
    void subByteImagesAtTheRightEdge(int bits) throws Exception {
        // n distinct cell values: 2, 4 or 16.
        int n = 1 << bits;
        // An all-black palette; only the cell indices matter to the checks.
        IndexColorModel icm = new IndexColorModel(bits, n, new byte[n], new byte[n], new byte[n]);
        // The raster is moved to start at column 3, matching the RenderedOp origin, while values
        // stay (x + y) mod n by image column.
        WritableRaster r = icm.createCompatibleWritableRaster(45, 32).createWritableTranslatedChild(3, 0);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 45; x++) {
                r.setSample(x + 3, y, 0, (x + y) & (n - 1));
            }
        }
        JGeoRasterAdapter ad = writer(1);
        // The raster is stored unblocked, as in unblockedImageIsOneBlockAndExportsAsStored.
        ad.setMustBlock(false);
        save(1, ad.store(conn, new RenderedOp("t", r, icm, 3, 0, 45, 32), new GeoRasterSRSAdapter()));
        for (boolean viewer : new boolean[] {false, true}) {
            // Windows as start column, start row, end column, end row, inclusive: the whole 45 x
            // 32 raster, two near the right edge and one inside.
            for (int[] w : new int[][] {{0, 0, 44, 31}, {40, 3, 42, 9}, {42, 1, 43, 6}, {5, 3, 30, 9}}) {
                JGeoRasterAdapter rd = reader(1);
                rd.setViewerUse(viewer);
                RenderedImage im = rd.getRasterImage(conn, 0, w[0], w[1], w[2], w[3]);
                // Only the first end - start + 1 columns of each row are compared, since the
                // widened columns past the window have no expected value.
                assertTrue(im.getWidth() >= w[2] - w[0] + 1);
                assertEquals(w[3] - w[1] + 1, im.getHeight());
                Raster d = im.getData();
                for (int y = 0; y <= w[3] - w[1]; y++) {
                    for (int x = 0; x <= w[2] - w[0]; x++) {
                        // The window start restores raster column and row; e.g. bits 2, window
                        // from column 40 and row 3, cell (1, 0) expects (41 + 3) & 3 = 0.
                        assertEquals((x + w[0] + y + w[1]) & (n - 1), d.getSample(im.getMinX() + x, im.getMinY() + y, 0),
                                     "viewer " + viewer + " window " + w[0] + ".." + w[2] + " cell " + x + "," + y);
                    }
                }
            }
        }
    }

    /** A pyramid made by the database reads the same through every read at level 1. */
    @Test
    void pyramidLevelReadsAlike() throws Exception {
        save(1, writer(1).store(conn, image(8, 40, 30, 3, 16, 0, 0), new GeoRasterSRSAdapter()));
        // The database builds pyramid level 1 with sdo_geor.generatePyramid on the locked row and
        // writes the object back in the same PL/SQL block.
        conn.createStatement().execute("declare gr sdo_georaster; begin "
            + "select GEOR into gr from IMAGES where ID = 1 for update; "
            + "sdo_geor.generatePyramid(gr, 'rLevels=1'); update IMAGES set GEOR = gr where ID = 1; end;");
        conn.commit();
        JGeoRasterAdapter rd = reader(1);
        assertEquals(1, rd.getMaxPyramidLevel());
        // Level 1 halves 40 x 30 to 20 x 15, so the window ends at row 14, column 19; these bytes
        // serve as the expected cells.
        byte[] level1 = new JGeoRaster(conn, "IMAGES_RDT", new NUMBER(1)).getRasterObject()
            .getRasterSubset(1, 0, 0, 14, 19, null, 3, "8BIT_U", "NONE", "BIP", 0, new long[4], null);
        // Three bytes per cell, rows of 20 cells, read as unsigned.
        Cells cells = (x, y, b) -> level1[(y * 20 + x) * 3 + b] & 255;
        // Level 1 cell (1, 2) equals level 0 cell (2, 4), i.e. 6 + 20 + 70 = 96, checking the
        // reference subset before the adapter is compared to it.
        assertEquals(cell(2, 4, 1), cells.at(1, 2, 1));
        assertImage(rd.getRasterImage(conn, 1), 20, 15, 3, cells);
        assertImage(rd.getRasterImage_mergeblocks(conn, 1, 0, 0, 19, 14), 20, 15, 3, cells);
        assertCells(rd.getRasterData(conn, 1), 20, 15, 3, 1, cells);
        // At level 1, blocks of 16 make 2 column blocks and 1 row block, so column blocks 0..1 on
        // row block 0 cover all 20 x 15 cells.
        assertCells(rd.getRasterData(conn, 1, 0, 0, 1, 0), 20, 15, 3, 1, cells);
    }

    /** The bitmap mask of the object layer as an image, and as the alpha band of the image. */
    @Test
    void maskImageAndImageWithMask() throws Exception {
        save(1, writer(1).store(conn, image(8, 40, 30, 3, 16, 0, 0), new GeoRasterSRSAdapter()));
        // A one-band mask: 1 in the left 20 columns and 0 in the right 20.
        WritableRaster mask = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 40, 30, 1, null);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                mask.setSample(x, y, 0, x < 20 ? 1 : 0);
            }
        }
        // Without a colour model the mask is stored as a plain one-band raster in object 2.
        RenderedOp maskImage = new RenderedOp("mask", mask, null, 0, 0, 16, 16);
        save(2, writer(2).store(conn, maskImage, new GeoRasterSRSAdapter()));
        // setBitmapMask attaches object 2 as the bitmap mask of layer 0 of object 1, and the
        // object is written back.
        conn.createStatement().execute("declare gr sdo_georaster; m sdo_georaster; begin "
            + "select GEOR into gr from IMAGES where ID = 1 for update; "
            + "select GEOR into m from IMAGES where ID = 2; "
            + "sdo_geor.setBitmapMask(gr, 0, m); update IMAGES set GEOR = gr where ID = 1; end;");
        conn.commit();
        JGeoRasterAdapter rd = reader(1);
        assertTrue(rd.getMetadataObject().hasBitmapMask(0));
        Vector<Integer> masks = new Vector<>();
        masks.add(Integer.valueOf(0));
        // Columns 10..29 and rows 5..14 give 20 x 10; the mask's edge at raster column 20 falls at
        // window column 10.
        BufferedImage mi = (BufferedImage) rd.getMaskImage(conn, 0, 10, 5, 29, 14, masks, 0, 255);
        assertImage(mi, 20, 10, 1, (x, y, b) -> x + 10 < 20 ? 1 : 0);
        // Mask value 1 draws opaque white and 0 opaque black: pixel 0 is raster column 10, pixel
        // 19 is column 29.
        assertEquals(0xFFFFFFFF, mi.getRGB(0, 0));
        assertEquals(0xFF000000, mi.getRGB(19, 0));
        RenderedImage wm = rd.getRasterImageWithMask(conn, 0, 10, 5, 29, 14, 0, masks, 0, 255);
        // The mask becomes a fourth band, 255 where set and 0 elsewhere, after the three pattern
        // bands.
        assertImage(wm, 20, 10, 4, (x, y, b) -> b < 3 ? cell(x + 10, y + 5, b) : (x + 10 < 20 ? 255 : 0));
        // An empty list of mask layers yields no image at all.
        assertNull(rd.getMaskImage(conn, 0, 10, 5, 29, 14, new Vector(), 0, 255));
    }

    /** With the flag and an SRID, the store writes the footprint of the georeferenced image. */
    @Test
    void storeWritesTheSpatialExtent() throws Exception {
        JGeoRasterAdapter ad = writer(1);
        GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
        // World file terms: 2 units per column, -2 per row, upper-left corner at 1000, 5000.
        srs.convertWorldFile(2, 0, 1000, 0, -2, 5000);
        srs.setModelCoordinateLocation("UPPERLEFT");
        ad.setSRID(4326);
        ad.setSpExtFlag(true);
        STRUCT geor = ad.store(conn, image(8, 40, 30, 3, 16, 0, 0), srs);
        JGeometry extent = JGeometry.load((STRUCT) geor.getOracleAttributes()[1]);
        // 40 columns x 2 = 80 and 30 rows x 2 = 60 give minX 1000, minY 5000 - 60 = 4940, maxX
        // 1080 and maxY 5000.
        assertArrayEquals(new double[] {1000, 4940, 1080, 5000}, extent.getMBR(), 1e-9);
        assertEquals(4326, extent.getSRID());
        save(1, geor);
        JGeoRasterAdapter rd = reader(1);
        assertArrayEquals(new double[] {1000, 4940, 1080, 5000}, rd.getSpatialExtent().getMBR(), 1e-9);
        // The SRID set on the adapter is recorded as the model SRID in the metadata.
        assertEquals(4326, rd.getMetadataObject().getSpatialReferenceInfo().getModelSRID().intValue());
        assertCells(allBlocks(rd, conn), 40, 30, 3, 1, JGeoRasterAdapterTest::cell);
    }

    @Test
    void layoutFactsOfAStoredImage() throws Exception {
        save(1, writer(1).store(conn, image(8, 40, 30, 3, 16, 0, 0), new GeoRasterSRSAdapter()));
        JGeoRasterAdapter rd = reader(1);
        // Layout codes as the adapter reports them: raster type 21001, cell type 1, interleaving 3
        // for BIP (BSQ reads as 1 and BIL as 2 in bsqAndBilBlocksReadBackInPixelOrder).
        assertEquals(21001, rd.getRasterType());
        assertTrue(rd.isMultiBand());
        assertEquals(1, rd.getCellType());
        assertEquals(rd.FORMAT_BIP, rd.getStorageFormat());
        assertEquals(3, rd.getInterleaving());
        assertEquals(2, rd.getTotalRowBlocks());
        assertEquals(3, rd.getTotalColumnBlocks());
        assertEquals(1, rd.getTotalBandBlocks());
        assertEquals(0, rd.getMaxPyramidLevel());
        assertFalse(rd.isBlank());
        assertEquals(3, rd.getNumBands());
        // Three dimensions: rows, columns and bands.
        assertEquals(3, rd.getTotalDimensions());
        assertEquals(40, rd.getGeometricDimension().width);
        assertEquals(30, rd.getGeometricDimension().height);
        assertEquals(16, rd.getRowBlockSize(0));
        assertEquals(16, rd.getColumnBlockSize(0));
        assertEquals(8, rd.getCellDepth());
        assertEquals("8BIT_U", rd.getCellDepthText());
        // The default blocking keeps all three bands in one band block.
        assertEquals(3, rd.getBandBlockSize());
        // Default bands are one-based: 1, 2 and 3 for red, green and blue.
        assertEquals(1, rd.getDefaultRed());
        assertEquals(2, rd.getDefaultGreen());
        assertEquals(3, rd.getDefaultBlue());
        assertTrue(rd.isTrueColor());
        assertFalse(rd.isGrayScale());
        assertEquals("IMAGES_RDT", rd.getRasterDataTable());
        assertEquals(1, rd.getRasterId());
    }

    /**
     * Band blocks of one band each (band combine path) read back outside viewer mode, including
     * band 4, which is none of the default bands 1, 2, 3.
     */
    @Test
    void bandBlocksReadBackOutsideViewerMode() throws Exception {
        JGeoRasterAdapter ad = writer(1);
        // Blocking 16 x 16 x 1 gives each band its own block, so 4 bands make 4 band blocks.
        ad.setBlockSizeX(16);
        ad.setBlockSizeY(16);
        ad.setBlockSizeB(1);
        // A tile of 64 covers the whole 40 x 30 image in one JAI tile.
        save(1, ad.store(conn, image(8, 40, 30, 4, 64, 0, 0), new GeoRasterSRSAdapter()));
        JGeoRasterAdapter rd = reader(1);
        assertEquals(4, rd.getTotalBandBlocks());
        assertEquals(1, rd.getBandBlockSize());
        assertEquals(3, rd.getDefaultBlue());
        // The merged read still interleaves all four bands per pixel.
        assertCells(allBlocks(rd, conn), 40, 30, 4, 1, JGeoRasterAdapterTest::cell);
    }

    @Test
    void unblockedImageIsOneBlockAndExportsAsStored() throws Exception {
        JGeoRasterAdapter ad = writer(1);
        ad.setMustBlock(false);
        save(1, ad.store(conn, image(8, 40, 30, 3, 16, 0, 0), new GeoRasterSRSAdapter()));
        JGeoRasterAdapter rd = reader(1);
        assertEquals(1, rd.getTotalColumnBlocks());
        assertEquals(1, rd.getTotalRowBlocks());
        byte[] cells = allBlocks(rd, conn);
        assertCells(cells, 40, 30, 3, 1, JGeoRasterAdapterTest::cell);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // exportNodecomp writes level 0 to the stream; for this single uncompressed block that is
        // the stored cells.
        rd.exportNodecomp(conn, 0, out);
        // Only the first 40 x 30 x 3 = 3600 merged bytes are compared, the exact size of the
        // raster.
        assertArrayEquals(java.util.Arrays.copyOf(cells, 40 * 30 * 3), out.toByteArray());
    }

    /** Blocks larger than the image tiles are cut straight from the image. */
    @Test
    void blocksLargerThanTheTilesReadBack() throws Exception {
        JGeoRasterAdapter ad = writer(1);
        // Blocks of 32 over tiles of 8: each block gathers up to 4 x 4 tiles, and 40 x 30 makes 2
        // column blocks and 1 row block.
        ad.setBlockSizeX(32);
        ad.setBlockSizeY(32);
        save(1, ad.store(conn, image(8, 40, 30, 3, 8, 0, 0), new GeoRasterSRSAdapter()));
        JGeoRasterAdapter rd = reader(1);
        assertEquals(2, rd.getTotalColumnBlocks());
        assertEquals(1, rd.getTotalRowBlocks());
        assertCells(allBlocks(rd, conn), 40, 30, 3, 1, JGeoRasterAdapterTest::cell);
    }

    @Test
    void numberOfBlocksIsTheRoundedUpRatio() {
        JGeoRasterAdapter ad = new JGeoRasterAdapter();
        // Rounded-up division: 10 / 4 = 2.5 gives 3, 8 / 4 gives exactly 2, and a size smaller
        // than the block still needs 1.
        assertEquals(3, ad.getNumTilesRB(10, 4));
        assertEquals(2, ad.getNumTilesRB(8, 4));
        assertEquals(1, ad.getNumTilesRB(1, 1024));
        assertEquals(1, ad.getNumTilesRB(1, 10000));
        // A double argument keeps a count of thirty million exact.
        assertEquals(30000000, ad.getNumTilesRB(3e7, 1));
    }

    /** A second store on the same adapter prepares its statements again. */
    @Test
    void secondStoreOnTheSameAdapter() throws Exception {
        JGeoRasterAdapter ad = writer(1);
        save(1, ad.store(conn, image(8, 40, 30, 3, 16, 0, 0), new GeoRasterSRSAdapter()));
        // overwriteHandler runs between two stores on the same adapter and connection.
        ad.overwriteHandler(conn);
        // The second image has one band, so the read back must show the new band count rather than
        // the earlier three.
        save(1, ad.store(conn, image(8, 40, 30, 1, 16, 0, 0), new GeoRasterSRSAdapter()));
        JGeoRasterAdapter rd = reader(1);
        assertEquals(1, rd.getNumBands());
        assertCells(allBlocks(rd, conn), 40, 30, 1, 1, JGeoRasterAdapterTest::cell);
    }

    @Test
    void jpeg2000StreamStoredInBlocksReadsBack() throws Exception {
        File f = jp2(40, 30);
        JGeoRasterAdapter ad = writer(1);
        ad.setBlockSizeX(16);
        ad.setBlockSizeY(16);
        // Not kept as a tile: the stream is decoded and cut into 16 x 16 blocks.
        save(1, storeStream(ad, f, "JP2", false));
        JGeoRasterAdapter rd = reader(1);
        assertEquals("NONE", rd.getMetadataObject().getRasterInfo().getCompressionType());
        assertEquals(3, rd.getTotalColumnBlocks());
        assertEquals(2, rd.getTotalRowBlocks());
        assertEquals(1, rd.getDefaultRed());
        assertCells(allBlocks(rd, conn), 40, 30, 3, 1, JGeoRasterAdapterTest::cell);
        assertJRasterAndGeoRasterImage(1, 40, 30, 3, 8, JGeoRasterAdapterTest::cell);
    }

    /** A stream that is not JPEG 2000 ends in the reader's IOException, not in jj2000's Error. */
    @Test
    void notAJpeg2000StreamIsAnIOException() throws Exception {
        File f = new File(tmp, "zeros.jp2");
        // 100 zero bytes, which are no JPEG 2000 file.
        Files.write(f.toPath(), new byte[100]);
        assertThrows(IOException.class, () -> storeStream(writer(1), f, "JP2", false));
    }

    /** A tile keeps the stream as its one block, and the metadata records its compression. */
    @Test
    void jpeg2000TileKeepsTheStreamAsItsBlock() throws Exception {
        File f = jp2(40, 30);
        JGeoRasterAdapter ad = writer(1);
        // The compression name the metadata records for the kept stream.
        ad.setCompressionFormat("JP2-F");
        save(1, storeStream(ad, f, "JP2", true));
        JGeoRasterAdapter rd = reader(1);
        assertEquals("JP2-F", rd.getMetadataObject().getRasterInfo().getCompressionType());
        assertEquals(1, rd.getTotalColumnBlocks());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Statement> made = new ArrayList<>();
        // A proxy Connection forwards every call to conn and keeps each returned object as a
        // Statement, so the test can see whether the export closed what it opened.
        rd.exportNodecomp((Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                              new Class<?>[] {Connection.class}, (p, m, a) -> {
            Object r = m.invoke(conn, a);
            made.add((Statement) r);
            return r;
        }), 0, out);
        // The export returns the JP2 file byte for byte.
        assertArrayEquals(Files.readAllBytes(f.toPath()), out.toByteArray());
        assertTrue(made.get(0).isClosed());
        // Block reads and JRaster still decode the kept stream to the exact pattern, as JPEG 2000
        // was encoded losslessly.
        assertCells(allBlocks(rd, conn), 40, 30, 3, 1, JGeoRasterAdapterTest::cell);
        assertJRasterAndGeoRasterImage(1, 40, 30, 3, 8, JGeoRasterAdapterTest::cell);
    }

    /** Metadata made for a stream records the compression it is given. */
    @Test
    void metadataFromStreamRecordsItsCompression() throws Exception {
        RenderedOp im = image(8, 40, 30, 3, 40, 0, 0);
        JGeoRasterMeta m = new JGeoRasterMeta(EMPTY, null);
        // createFromStream fills m from the colour and sample models and the sizes passed, with
        // JPEG-F as the compression.
        new JGeoRasterAdapter().createFromStream(m, im.getColorModel(), im.getSampleModel(), 40, 30, 3, 1, 40, 1, 30,
                                                 1, 3, 8, "JPEG-F", true);
        assertEquals("JPEG-F", m.getRasterInfo().getCompressionType());
    }

    /**
     * JPEG: decoded blocks hold the decoder's pixel order (blue, green, red), a kept tile the
     * stream (decoded red, green, blue); the default bands say which is which.
     */
    @ParameterizedTest
    @CsvSource({"false", "true"})
    void jpegStreamReadsBackInTheOrderOfItsDefaultBands(boolean tile) throws Exception {
        // decoded[y][x][b] holds the cells as ImageIO decodes the written JPEG, filled in by jpeg.
        int[][][] decoded = new int[30][40][3];
        File f = jpeg(40, 30, decoded);
        JGeoRasterAdapter ad = writer(1);
        ad.setBlockSizeX(16);
        ad.setBlockSizeY(16);
        if (tile) {
            ad.setCompressionFormat("JPEG-F");
        }
        save(1, storeStream(ad, f, "JPEG", tile));
        JGeoRasterAdapter rd = reader(1);
        assertEquals(tile ? "JPEG-F" : "NONE", rd.getMetadataObject().getRasterInfo().getCompressionType());
        // component[band]: which of red, green, blue the stored band holds
        int[] component = new int[3];
        // Inverts the default bands; e.g. default red 3 sets component[2] = 0, so stored band 2
        // expects decoded component 0.
        component[rd.getDefaultRed() - 1] = 0;
        component[rd.getDefaultGreen() - 1] = 1;
        component[rd.getDefaultBlue() - 1] = 2;
        // Decoded blocks put the red default on band 3, a kept tile on band 1.
        assertEquals(tile ? 1 : 3, rd.getDefaultRed());
        assertCells(allBlocks(rd, conn), 40, 30, 3, 1, (x, y, b) -> decoded[y][x][component[b]]);
        // JRaster returns the stored band order; GeoRasterImage returns the decoded components in
        // order 0, 1, 2.
        assertJRasterAndGeoRasterImage(1, 40, 30, 3, 8, (x, y, b) -> decoded[y][x][component[b]],
                                       (x, y, b) -> decoded[y][x][b]);
    }

    @Test
    void storeFromStreamWithoutSrsAdapter() throws Exception {
        File f = jp2(20, 10);
        JGeoRasterAdapter ad = writer(1);
        // null takes the place of the SRS adapter.
        save(1, ad.storeFromStream(conn, new FileSeekableStream(f.getPath()), null, null, "JP2", false));
        assertCells(allBlocks(reader(1), conn), 20, 10, 3, 1, JGeoRasterAdapterTest::cell);
    }

    /** Several STRUCTs in one adapter: each image is stored in turn (moveToNextImageJP2). */
    @Test
    void severalGeoRastersStoredOneAfterTheOther() throws Exception {
        // Two STRUCTs, rows 1 and 2, are loaded for writing into one adapter.
        JGeoRasterAdapter ad =
            new JGeoRasterAdapter().load(new STRUCT[] {georaster(1), georaster(2)}, conn, true, false);
        File first = jp2(40, 30);
        STRUCT g1 = storeStream(ad, first, "JP2", false);
        // Moves the adapter on to the second STRUCT before the second stream is stored.
        ad.moveToNextImageJP2(conn, true);
        File second = jp2(24, 12);
        STRUCT g2 = storeStream(ad, second, "JP2", false);
        // The second object carries raster id 2.
        assertEquals(2, g2.getOracleAttributes()[3].intValue());
        // Both STRUCTs are written to their rows only after both stores.
        save(1, g1);
        save(2, g2);
        assertCells(allBlocks(reader(1), conn), 40, 30, 3, 1, JGeoRasterAdapterTest::cell);
        JGeoRasterAdapter rd2 = reader(2);
        assertEquals(24, rd2.getGeometricDimension().width);
        assertCells(allBlocks(rd2, conn), 24, 12, 3, 1, JGeoRasterAdapterTest::cell);
    }

    // ---------------------------------------------------------------- L9: reads

    /** Blocks rewritten as BSQ or BIL read back in pixel order, for single and several blocks. */
    @ParameterizedTest
    @CsvSource({"BSQ,8", "BSQ,16", "BIL,8", "BIL,16"})
    void bsqAndBilBlocksReadBackInPixelOrder(String interleaving, int bits) throws Exception {
        JGeoRasterAdapter ad = writer(1);
        save(1, ad.store(conn, image(bits, 40, 30, 3, 16, 0, 0), new GeoRasterSRSAdapter()));
        int bs = 16;
        int cs = bits / 8;
        List<Object[]> blocks = new ArrayList<>();
        // Raw blocks are fetched first; the updates run after the result set is closed.
        try (ResultSet rs = conn.createStatement().executeQuery(
                 "select ROWBLOCKNUMBER, COLUMNBLOCKNUMBER, RASTERBLOCK from IMAGES_RDT where RASTERID = 1")) {
            while (rs.next()) {
                Blob b = rs.getBlob(3);
                blocks.add(new Object[] {rs.getInt(1), rs.getInt(2), b.getBytes(1, (int) b.length())});
            }
        }
        for (Object[] block : blocks) {
            // out has the block's length, and the loops move every sample of the 16 x 16 x 3
            // layout.
            byte[] bip = (byte[]) block[2];
            byte[] out = new byte[bip.length];
            for (int y = 0; y < bs; y++) {
                for (int x = 0; x < bs; x++) {
                    for (int b = 0; b < 3; b++) {
                        for (int k = 0; k < cs; k++) {
                            // BSQ puts whole band planes one after another, BIL one line per band
                            // in each row; e.g. 8 bits, cell (1, 0) band 2 moves from BIP byte 5
                            // to BSQ byte 513 or BIL byte 33.
                            int to = interleaving.equals("BSQ") ? ((b * bs + y) * bs + x) * cs + k
                                                                : ((y * 3 + b) * bs + x) * cs + k;
                            out[to] = bip[((y * bs + x) * 3 + b) * cs + k];
                        }
                    }
                }
            }
            String sql = "update IMAGES_RDT set RASTERBLOCK = ? where RASTERID = 1 "
                + "and ROWBLOCKNUMBER = ? and COLUMNBLOCKNUMBER = ?";
            try (PreparedStatement up = conn.prepareStatement(sql)) {
                // The rearranged bytes replace the block, matched by row and column block number.
                up.setBlob(1, new BLOB(out));
                up.setInt(2, (Integer) block[0]);
                up.setInt(3, (Integer) block[1]);
                up.execute();
            }
        }
        // Only the interleaving element of the metadata XML changes; block sizes and bands stay as
        // stored.
        ad.setMetadata(ad.getMetadataObject().getXMLString()
                         .replace("<interleaving>BIP</interleaving>",
                                  "<interleaving>" + interleaving + "</interleaving>"));
        // store(conn) takes no image; the STRUCT it returns carries the edited metadata into the
        // row.
        save(1, ad.store(conn));

        JGeoRasterAdapter rd = reader(1);
        // BSQ reads as 1 and BIL as 2.
        assertEquals(interleaving.equals("BSQ") ? 1 : 2, rd.getInterleaving());
        Cells expected = (x, y, b) -> bits == 8 ? cell(x, y, b) : cell16(x, y, b);
        assertCells(allBlocks(rd, conn), 40, 30, 3, cs, expected);
        assertCells(rd.getRasterData(conn, 0, 1, 1, 1, 1), 16, 14, 3, cs,
                    (x, y, b) -> expected.at(x + 16, y + 16, b));
        // Column blocks 1..2 over row blocks 0..1: columns 16..39 and all 30 rows, so 24 x 30.
        assertCells(rd.getRasterData(conn, 0, 1, 0, 2, 1), 24, 30, 3, cs,
                    (x, y, b) -> expected.at(x + 16, y, b));
        // Columns 3..37 and rows 2..27 give 35 x 26, a window crossing block edges both ways.
        assertImage(rd.getRasterImage(conn, 0, 3, 2, 37, 27), 35, 26, 3,
                    (x, y, b) -> expected.at(x + 3, y + 2, b));
        assertJRasterAndGeoRasterImage(1, 40, 30, 3, bits, expected);
    }

    /** Image of merged blocks: inclusive ends, and a pyramid level sized by that level. */
    @Test
    void mergedBlocksImageAtLevelZeroAndOne() throws Exception {
        JGeoRasterAdapter ad = writer(1);
        ad.setBlockSizeX(16);
        ad.setBlockSizeY(16);
        // Tile 64 makes the source one JAI tile while the blocks are 16.
        save(1, ad.store(conn, image(8, 40, 30, 3, 64, 0, 0), new GeoRasterSRSAdapter()));
        // level 1 (20 x 15) stored by hand, in blocks of 16
        Method init = JGeoRasterAdapter.class.getDeclaredMethod("initInsertReturn", Connection.class);
        init.setAccessible(true);
        init.invoke(ad, conn);
        Raster level1 = image(8, 20, 15, 3, 64, 0, 0).getData();
        for (int bx = 0; bx < 2; bx++) {
            // Level 1 is 20 x 15, so two column blocks: bx 0 from column 0 and bx 1 from column
            // 16, each passed as 16 x 16 on row block 0 of level 1.
            ad.storeTile(level1, bx * 16, 0, 16, 16, 0, 0, bx, null, ad.getRasterIdNumber(), 1, conn);
        }
        conn.commit();

        JGeoRasterAdapter rd = reader(1);
        RenderedImage im = rd.getRasterImage_mergeblocks(conn, 0, 0, 0, 39, 29);
        assertEquals(40, im.getWidth());
        assertEquals(30, im.getHeight());
        Raster d = im.getData();
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Band 2 alone is checked across the whole level 0 image.
                assertEquals(cell(x, y, 2), d.getSample(im.getMinX() + x, im.getMinY() + y, 2));
            }
        }
        // a window ending on the first cell of a block
        im = rd.getRasterImage_mergeblocks(conn, 0, 5, 3, 32, 16);
        // Columns 5..32 and rows 3..16 give 28 x 14; column 32 and row 16 are the first cells of
        // column block 2 and row block 1.
        assertEquals(28, im.getWidth());
        assertEquals(14, im.getHeight());
        d = im.getData();
        // The last window cell, (27, 13), is raster cell (32, 16).
        assertEquals(cell(32, 16, 1), d.getSample(im.getMinX() + 27, im.getMinY() + 13, 1));
        assertEquals(cell(5, 3, 0), d.getSample(im.getMinX(), im.getMinY(), 0));

        // Merged blocks at level 1 are sized 20 x 15 by that level, not by level 0.
        im = rd.getRasterImage_mergeblocks(conn, 1, 0, 0, 19, 14);
        assertEquals(20, im.getWidth());
        assertEquals(15, im.getHeight());
        d = im.getData();
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 20; x++) {
                for (int b = 0; b < 3; b++) {
                    assertEquals(cell(x, y, b), d.getSample(im.getMinX() + x, im.getMinY() + y, b));
                }
            }
        }
        assertCells(rd.getRasterData(conn, 1, 0, 0, 1, 0), 20, 15, 3, 1, JGeoRasterAdapterTest::cell);
    }

    /** Viewer mode: the merged blocks hold the default red, green and blue bands. */
    @Test
    void displayImageWithDefaultBands() throws Exception {
        // Five bands are stored; viewer mode with defaults 4, 2, 1 shows three of them.
        save(1, writer(1).store(conn, image(8, 40, 30, 5, 16, 0, 0), new GeoRasterSRSAdapter()));
        RenderedImage im = viewerReader(4, 2, 1).getRasterImage_mergeblocks(conn, 0, 3, 2, 30, 25);
        assertEquals(3, im.getSampleModel().getNumBands());
        assertNotNull(im.getColorModel());
        Raster d = im.getData();
        // Zero-based stored bands for display red, green and blue: 4 - 1, 2 - 1 and 1 - 1.
        int[] bands = {3, 1, 0};
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                for (int b = 0; b < 3; b++) {
                    assertEquals(cell(x + 3, y + 2, bands[b]), d.getSample(im.getMinX() + x, im.getMinY() + y, b),
                                 "cell " + x + "," + y + " band " + b);
                }
            }
        }
        // 16-bit cells, the default bands in reverse order: each row puts them in their slots
        save(1, writer(1).store(conn, image(16, 40, 30, 3, 16, 0, 0), new GeoRasterSRSAdapter()));
        // With defaults 3, 2, 1 each 16-bit sample lands in slot 2 - b; the two differing bytes of
        // cell16 show if a sample is split.
        assertCells(allBlocks(viewerReader(3, 2, 1), conn), 40, 30, 3, 2, (x, y, b) -> cell16(x, y, 2 - b));
    }

    /** A reader of raster 1 in viewer mode with the given default bands. */
    private JGeoRasterAdapter viewerReader(int red, int green, int blue) throws Exception {
        JGeoRasterAdapter rd = reader(1);
        rd.setViewerUse(true);
        rd.setDefaultRed(red);
        rd.setDefaultGreen(green);
        rd.setDefaultBlue(blue);
        return rd;
    }

    /** Four bands have no colour model: the merged-block image still starts at the window. */
    @Test
    void mergedBlocksImageOfFourBandsAtAWindowOffset() throws Exception {
        save(1, writer(1).store(conn, image(8, 40, 30, 4, 16, 0, 0), new GeoRasterSRSAdapter()));
        RenderedImage im = reader(1).getRasterImage_mergeblocks(conn, 0, 5, 3, 30, 25);
        // Columns 5..30 and rows 3..25 give 26 x 23, shifted by 5 and 3.
        assertImage(im, 26, 23, 4, (x, y, b) -> cell(x + 5, y + 3, b));
    }

    /** Display images draw the palette the store keeps on sub-layer 1, and an object-layer grayscale. */
    @Test
    void displayImagesDrawTheColourTables() throws Exception {
        // Palette and grayscale tables of 256 entries.
        byte[] red = new byte[256], green = new byte[256], blue = new byte[256];
        double[] values = new double[256];
        int[] inverse = new int[256];
        for (int i = 0; i < 256; i++) {
            red[i] = (byte) i;
            green[i] = (byte) (255 - i);
            // i * 7 wraps through the byte cast; e.g. 40 * 7 = 280 becomes 24.
            blue[i] = (byte) (i * 7);
            values[i] = i;
            inverse[i] = 255 - i;
        }
        IndexColorModel palette = new IndexColorModel(8, 256, red, green, blue);
        WritableRaster r = palette.createCompatibleWritableRaster(40, 30);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                r.setSample(x, y, 0, cell(x, y, 0));
            }
        }
        // The palette image is stored with its IndexColorModel; the display image must map each
        // cell through the same colours.
        save(1, writer(1).store(conn, new RenderedOp("test", r, palette, 0, 0, 16, 16), new GeoRasterSRSAdapter()));
        assertColours(reader(1).getRasterImageForDisplay(conn, 0, 0, 0, 39, 29),
                      (x, y, b) -> palette.getRGB(cell(x, y, 0)));

        // Object 2 holds one plain 8-bit band; its grayscale is set only in the reader's metadata
        // and never saved.
        save(2, writer(2).store(conn, image(8, 40, 30, 1, 16, 0, 0), new GeoRasterSRSAdapter()));
        JGeoRasterAdapter rd = reader(2);
        GeorGrayscale gray = new GeorGrayscale();
        // The grayscale maps value i to level 255 - i.
        gray.setGrayscaleEntries(values, inverse);
        SubLayerInfo objectLayer = new SubLayerInfo();
        objectLayer.setLayerNumber(Integer.valueOf(0));
        objectLayer.setGrayscale(gray);
        rd.getMetadataObject().getLayerInfo().setObjectLayer(objectLayer);
        // Gray level g becomes opaque ARGB with g in red, green and blue; e.g. cell 96 gives g =
        // 159 and 0xFF9F9F9F.
        assertColours(rd.getRasterImageForDisplay(conn, 0, 0, 0, 39, 29),
                      (x, y, b) -> 0xFF000000 | (255 - cell(x, y, 0)) * 0x010101);
    }

    /**
     * Compares the colour each pixel maps to through the image's own colour model with the
     * expected ARGB value.
     */
    static void assertColours(RenderedImage im, Cells argb) {
        Raster d = im.getData();
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                // getDataElements yields the pixel in the raster's transfer type, which the
                // ColorModel turns into ARGB, so indexed and component images are checked alike.
                assertEquals(argb.at(x, y, 0),
                             im.getColorModel().getRGB(d.getDataElements(im.getMinX() + x, im.getMinY() + y, null)),
                             "pixel " + x + "," + y);
            }
        }
    }

    /** Viewer subsets send the bare band list and the window in cell space (upper-left offset once). */
    @Test
    void subsetRequestSendsBandListAndWindowOnce() throws Exception {
        save(1, writer(1).store(conn, image(8, 40, 30, 3, 16, 7, 5), new GeoRasterSRSAdapter()));
        JGeoRasterAdapter rd = viewerReader(3, 2, 1);
        // Upper-left coordinate 0 is row 5 and coordinate 1 is column 7.
        assertEquals(5L, rd.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue());
        assertEquals(7L, rd.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue());
        List<Object[]> calls = recordCalls("sdo_geor.getRasterSubset", () -> {
            try {
                // Window columns 2..11 and rows 1..6, given in image coordinates.
                rd.getRasterImage(conn, 0, 2, 1, 11, 6);
            } catch (Exception e) {
                // the request is what is checked here
            }
        });
        assertEquals(1, calls.size());
        Object[] args = calls.get(0);
        // Argument 1 carries the pyramid level.
        assertEquals(0, standin.db.Values.num(args[1]).intValue());
        // rows 1..6 and columns 2..11 of the image are rows 6..11 and columns 9..18 in cell space
        assertArrayEquals(new int[] {6, 9, 11, 18}, ints(args[2]));
        // Defaults 3, 2, 1 go as the zero-based list 2,1,0.
        assertEquals("2,1,0", standin.db.Values.str(args[3]));
    }

    /** A BLOB stream may return fewer bytes than asked: the subset reads keep reading. */
    @Test
    void subsetReadsFillTheWindowFromShortStreamReads() throws Exception {
        save(1, writer(1).store(conn, image(8, 40, 30, 3, 16, 0, 0), new GeoRasterSRSAdapter()));
        JGeoRasterAdapter rd = reader(1);
        // The end column and row fields are set to 29, matching the 0..29 windows read below.
        rd.m_endPixX = 29;
        rd.m_endPixY = 29;
        DbFunction original = Functions.find("sdo_geor.getRasterSubset");
        Functions.register("sdo_geor.getRasterSubset", (session, args) -> {
            Object r = original.call(session, args);
            // Argument 4 holds the result BLOB; it is swapped for a copy whose stream hands out at
            // most 100 bytes per read.
            Ref lb = args[4];
            lb.set(new BLOB(((BLOB) lb.get()).getContent()) {
                @Override
                public InputStream getBinaryStream() {
                    return new FilterInputStream(super.getBinaryStream()) {
                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            // A 30 x 30 x 3 window is 2700 bytes, so at least 27 reads of 100.
                            return super.read(b, off, Math.min(len, 100));
                        }
                    };
                }
            });
            return r;
        });
        try {
            // Both the uncompressed and the compressed subset paths are checked under the short
            // reads.
            assertCells(rd.getRasterSubset_NoComp(conn, 0, 0, 0, 29, 29), 30, 30, 3, 1, JGeoRasterAdapterTest::cell);
            assertCells(rd.getRasterSubset_Comp(conn, 0, 0, 0, 29, 29), 30, 30, 3, 1, JGeoRasterAdapterTest::cell);
        } finally {
            // The usual function is registered again even when an assertion fails.
            Functions.register("sdo_geor.getRasterSubset", original);
        }
    }

    /** The mask subset request names the mask's layer as band and the pyramid level as level. */
    @Test
    void maskRequestSendsLayerAndLevelInTheirPlaces() throws Exception {
        save(1, writer(1).store(conn, image(8, 40, 30, 3, 16, 0, 0), new GeoRasterSRSAdapter()));
        JGeoRasterAdapter rd = reader(1);
        // A sub-layer numbered 2 is declared a bitmap mask in the reader's metadata only; the
        // request is checked, not its result.
        SubLayerInfo layer = rd.getMetadataObject().getLayerInfo().initSubLayer();
        layer.setLayerNumber(Integer.valueOf(2));
        layer.setBitmapMask(true);
        Vector<Integer> masks = new Vector<>();
        masks.add(Integer.valueOf(2));
        List<Object[]> calls = recordCalls("sdo_geor.getBitmapMaskSubset", () -> {
            try {
                rd.getMaskImage(conn, 0, 0, 0, 9, 9, masks, 0, 255);
            } catch (Exception e) {
                // the request is what is checked here
            }
        });
        assertEquals(1, calls.size());
        // Argument 1 carries pyramid level 0 and argument 2 the mask's layer number 2.
        assertEquals(0, standin.db.Values.num(calls.get(0)[1]).intValue());
        assertEquals(2, standin.db.Values.num(calls.get(0)[2]).intValue());
    }

    // ---------------------------------------------------------------- lookup tables and models

    /** Colormap lookup table: sparse entries hold until the next one; alpha stays on 0..255. */
    @Test
    void colormapLookupTable() throws Exception {
        GeorColormap cmap = new GeorColormap();
        // Entries at values 0, 2 and 5 with red 10, 20, 30, green 11, 21, 31, blue 12, 22, 32 and
        // alpha 255, 128 and none.
        cmap.setColormapEntries(new double[] {0, 2, 5}, new int[] {10, 20, 30}, new int[] {11, 21, 31},
                                new int[] {12, 22, 32},
                                new Double[] {Double.valueOf(255), Double.valueOf(128), null});
        JGeoRasterAdapter ad = new JGeoRasterAdapter();
        // 4BIT gives 16-entry tables for red, green, blue and alpha.
        Vector tables = ad.getJavaColormap(cmap, "4BIT");
        assertEquals(4, tables.size());
        byte[] red = (byte[]) tables.elementAt(0);
        byte[] alpha = (byte[]) tables.elementAt(3);
        assertEquals(16, red.length);
        // Values 0..1 take entry 0, 2..4 entry 1 and 5..15 entry 2; the missing alpha becomes 255.
        int[] expectRed = {10, 10, 20, 20, 20, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30};
        int[] expectAlpha = {255, 255, 128, 128, 128, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255};
        for (int i = 0; i < 16; i++) {
            assertEquals(expectRed[i], red[i] & 255, "red " + i);
            assertEquals(expectAlpha[i], alpha[i] & 255, "alpha " + i);
        }
        // Value 3 falls under entry 1, whose blue is 22.
        assertEquals(22, ((byte[]) tables.elementAt(2))[3] & 255);
        // A signed 16-bit depth and a colormap without entries both yield no tables.
        assertNull(ad.getJavaColormap(cmap, "16BIT_S"));
        assertNull(ad.getJavaColormap(new GeorColormap(), "8BIT_U"));

        // the lookup table as the color model of a colormapped raster
        JGeoRasterMeta m = meta(20001, "dimSize=(30,40,1) cellDepth=8BIT_U ultCoord=(0,0,0) compression=NONE "
                                       + "blocking=true blocksize=(16,16,1) interleaving=BIP ");
        SubLayerInfo objectLayer = new SubLayerInfo();
        objectLayer.setLayerNumber(Integer.valueOf(0));
        objectLayer.setColormap(cmap);
        m.getLayerInfo().setObjectLayer(objectLayer);
        // Default bands are all 1 on this one-band colormapped raster.
        ad.setMetaObj(m);
        ad.setDefaultRed(1);
        ad.setDefaultGreen(1);
        ad.setDefaultBlue(1);
        // At 8BIT_U the export model has 256 entries; 4 and 3 fall under entry 1 (red 20, alpha
        // 128) and 200 under entry 2 (green 31).
        IndexColorModel icm = (IndexColorModel) ad.getColorModelForExport();
        assertEquals(256, icm.getMapSize());
        assertEquals(20, icm.getRed(4));
        assertEquals(128, icm.getAlpha(3));
        assertEquals(31, icm.getGreen(200));
    }

    @Test
    void grayscaleLookupTableAndOpaqueModel() throws Exception {
        GeorGrayscale gray = new GeorGrayscale();
        gray.setGrayscaleEntries(new double[] {0, 2}, new int[] {50, 200});
        JGeoRasterAdapter ad = new JGeoRasterAdapter();
        // 2BIT: values 0 and 1 map to 50, 2 and 3 to 200; 200 needs the byte cast because Java
        // bytes are signed.
        assertArrayEquals(new byte[] {50, 50, (byte) 200, (byte) 200}, ad.getJavaGrayscale(gray, "2BIT"));

        GeorGrayscale g16 = new GeorGrayscale();
        double[] values = new double[16];
        int[] levels = new int[16];
        for (int i = 0; i < 16; i++) {
            values[i] = i;
            // Levels i * 17 spread 0..15 over 0..255, so index 3 is 51.
            levels[i] = i * 17;
        }
        g16.setGrayscaleEntries(values, levels);
        JGeoRasterMeta m = meta(20001, "dimSize=(30,40,1) cellDepth=4BIT ultCoord=(0,0,0) compression=NONE "
                                       + "blocking=true blocksize=(16,16,1) interleaving=BIP ");
        SubLayerInfo objectLayer = new SubLayerInfo();
        objectLayer.setLayerNumber(Integer.valueOf(0));
        objectLayer.setGrayscale(g16);
        m.getLayerInfo().setObjectLayer(objectLayer);
        ad.setMetaObj(m);
        ad.setDefaultRed(1);
        ad.setDefaultGreen(1);
        ad.setDefaultBlue(1);
        // null stands where colormap tables would go; the grayscale table alone builds the model.
        IndexColorModel icm = (IndexColorModel) ad.getIndexColorModel(null, ad.getJavaGrayscale(g16, "4BIT"));
        assertEquals(16, icm.getMapSize());
        assertEquals(255, icm.getAlpha(3));
        // The grayscale table has no alpha, so entry 3 is fully opaque and the model reports
        // OPAQUE.
        assertEquals(Transparency.OPAQUE, icm.getTransparency());
        assertEquals(51, icm.getRed(3));
    }

    /** A one-band raster whose grayscale sits on its sublayer only (no object layer). */
    @Test
    void exportColorModelFromSublayerGrayscale() throws Exception {
        GeorGrayscale gray = new GeorGrayscale();
        // Two entries, 0 to 255 and 255 to 0: an inverted gray scale.
        gray.setGrayscaleEntries(new double[] {0, 255}, new int[] {255, 0});
        JGeoRasterMeta m = meta(20001, "dimSize=(30,40,1) cellDepth=8BIT_U ultCoord=(0,0,0) compression=NONE "
                                       + "blocking=true blocksize=(16,16,1) interleaving=BIP ");
        // The grayscale sits on sub-layer 1; the object layer gets none.
        SubLayerInfo sub = m.getLayerInfo().initSubLayer();
        sub.setLayerNumber(Integer.valueOf(1));
        sub.setGrayscale(gray);
        JGeoRasterAdapter ad = new JGeoRasterAdapter();
        ad.setMetaObj(m);
        ad.setDefaultRed(1);
        ad.setDefaultGreen(1);
        ad.setDefaultBlue(1);
        assertTrue(ad.isGrayScale());
        IndexColorModel icm = (IndexColorModel) ad.getColorModelForExport();
        assertEquals(256, icm.getMapSize());
        // Value 0 maps to 255 and 255 to 0 through the sub-layer's table.
        assertEquals(255, icm.getRed(0));
        assertEquals(0, icm.getRed(255));
    }

    /** Export sample model of a multi-band raster that is not true color: one band, no overrun. */
    @Test
    void exportSampleModelOfMultiBandColormappedRaster() throws Exception {
        // Descriptor sizes are rows, columns, bands: 30, 40, 3.
        JGeoRasterMeta m = meta(21001, "dimSize=(30,40,3) cellDepth=8BIT_U ultCoord=(0,0,0) compression=NONE "
                                       + "blocking=true blocksize=(16,16,3) interleaving=BIP ");
        GeorGrayscale gray = new GeorGrayscale();
        gray.setGrayscaleEntries(new double[] {0, 255}, new int[] {0, 255});
        SubLayerInfo objectLayer = new SubLayerInfo();
        objectLayer.setLayerNumber(Integer.valueOf(0));
        objectLayer.setGrayscale(gray);
        m.getLayerInfo().setObjectLayer(objectLayer);
        JGeoRasterAdapter ad = new JGeoRasterAdapter();
        ad.setMetaObj(m);
        ad.setDefaultRed(1);
        ad.setDefaultGreen(1);
        ad.setDefaultBlue(1);
        // Defaults 1, 1, 1 on three bands with a grayscale: not true colour.
        assertFalse(ad.isTrueColor());
        SampleModel sm = ad.getSampleModel();
        // One band at the raster's 40 columns.
        assertEquals(1, sm.getNumBands());
        assertEquals(40, sm.getWidth());
    }

    /** A blank 32BIT_S raster is filled with its blank value (the fill used to loop for ever). */
    @Test
    void blankSigned32BitRasterIsFilled() throws Exception {
        JGeoRasterMeta m = meta(20001, "dimSize=(4,4,1) cellDepth=32BIT_S ultCoord=(0,0,0) compression=NONE "
                                       + "blocking=true blocksize=(2,2,1) interleaving=BIP ");
        // A blank object whose cells all take the value -5.
        m.getObjectInfo().setBlank(true);
        m.getObjectInfo().setBlankCellValue(-5);
        JGeoRasterAdapter ad = new JGeoRasterAdapter();
        ad.setMetaObj(m);
        // With a null connection the data can only come from the metadata; the preemptive timeout
        // fails the test if the fill does not end within 10 seconds.
        byte[] data = assertTimeoutPreemptively(Duration.ofSeconds(10),
                                                () -> ad.getRasterData(null, 0, 0, 0, 0, 0));
        // One 2 x 2 block of 4-byte cells: 16 bytes.
        assertEquals(2 * 2 * 4, data.length);
        for (int i = 0; i < data.length; i += 4) {
            // -5 as a big-endian 32-bit integer is FF FF FF FB, i.e. signed bytes -1, -1, -1, -5.
            assertArrayEquals(new byte[] {-1, -1, -1, -5}, java.util.Arrays.copyOfRange(data, i, i + 4));
        }
    }

    @Test
    void bandBlockSizeComesFromTheMetadata() throws Exception {
        JGeoRasterAdapter ad = new JGeoRasterAdapter();
        ad.setMetaObj(meta(21001, "dimSize=(30,40,3) cellDepth=8BIT_U ultCoord=(0,0,0) compression=NONE "
                                  + "blocking=true blocksize=(16,16,2) interleaving=BIP "));
        // The third blocksize value, 2, is the band block size.
        assertEquals(2, ad.getBandBlockSize());
    }

    /** Metadata without default bands: loadMetadata finds the row and sets the bands to 0. */
    @Test
    void loadMetadataWithoutDefaultBands() throws Exception {
        JGeoRasterAdapter ad = writer(1);
        save(1, ad.store(conn, image(8, 40, 30, 3, 16, 0, 0), new GeoRasterSRSAdapter()));
        JGeoRasterAdapter rd = reader(1);
        // loadMetadata finds the row through table IMAGES and column GEOR and returns true when it
        // does.
        assertTrue(rd.loadMetadata(conn, "IMAGES", "GEOR"));
        assertEquals(3, rd.getDefaultBlue());
        // The (?s) flag lets the match span lines, removing everything from the defaultRed start
        // tag to the defaultBlue end tag.
        rd.setMetadata(rd.getMetadataObject().getXMLString().replaceAll("(?s)<defaultRed>.*</defaultBlue>", ""));
        save(1, rd.store(conn));
        JGeoRasterAdapter noDefaults = reader(1);
        assertTrue(noDefaults.loadMetadata(conn, "IMAGES", "GEOR"));
        // Without those elements the default bands read 0.
        assertEquals(0, noDefaults.getDefaultRed());
        assertEquals(0, noDefaults.getDefaultBlue());
    }

    @Test
    void jpeg2000ReaderGivesSizeTilesMetadataAndRegions() throws Exception {
        File f = jp2(37, 23);
        javax.imageio.ImageReader r = oracle.spatial.georaster.compress.GeorJP2Interface.getInstance(conn)
            .getImageReader(ImageIO.createImageInputStream(f));
        assertEquals(37, r.getWidth(0));
        assertEquals(23, r.getHeight(0));
        org.w3c.dom.Node tree = r.getImageMetadata(0).getAsTree(r.getImageMetadata(0).getMetadataFormatNames()[0]);
        // The native metadata tree reports 3 components and a BitDepth value of 7 for the 8-bit
        // pattern.
        assertEquals("3", find(tree, "NumComponents"));
        assertEquals("7", find(tree, "BitDepth"));
        javax.imageio.ImageReadParam p = r.getDefaultReadParam();
        // The region asks for 100 x 100 from column 5, row 6; the reader clips it to the image.
        p.setSourceRegion(new java.awt.Rectangle(5, 6, 100, 100));
        Raster sub = r.read(0, p).getRaster();
        // 37 - 5 = 32 columns and 23 - 6 = 17 rows remain.
        assertEquals(32, sub.getWidth());
        assertEquals(17, sub.getHeight());
        for (int b = 0; b < 3; b++) {
            // The last region cell (31, 16) is image cell (36, 22).
            assertEquals(cell(5 + 31, 6 + 16, b), sub.getSample(31, 16, b));
        }
        r.dispose();
    }

    /**
     * Depth-first search for the first node with the given name and a non-null value; a match
     * whose value is null returns null, and the search goes on with its siblings.
     */
    private static String find(org.w3c.dom.Node n, String name) {
        if (n.getNodeName().equals(name)) {
            return n.getNodeValue();
        }
        for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            String v = find(c, name);
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
