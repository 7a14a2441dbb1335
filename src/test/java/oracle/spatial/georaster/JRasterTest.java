/*
 * Tests JRaster's block, window, cell, bitmap-mask and reprojection calls against a database,
 * comparing its results with arrays computed locally by cell, block, cells and maskBits. Before
 * each test, setUp drops and recreates tables T, T_RDT and T_RDT2 and writes raster 1 block by
 * block through storeRaster. The gr and jr fields are rebuilt from that state each time, so
 * version fields or metadata a test changes on gr do not carry into the next test. rdtRows reads
 * the raster data table back as sorted strings, so block rows and their MBRs can be compared as
 * whole lists.
 */
package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.InflaterOutputStream;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs L3 to L7 through JRaster, on raster 1 of table T: 6 rows, 12 columns, 3 bands of 8BIT_U
 * cells stored BIP in 2 x 3 blocks of 4 x 4 x 3 cells; cell (r, c, b) holds (r * 12 + c) * 3 + b.
 */
class JRasterTest {
    /**
     * The sizes are rows, columns, bands, so blocks of 4 x 4 x 3 give 2 row blocks (6 / 4 rounded
     * up), 3 column blocks and one band block: six blocks, the second row of blocks only half
     * filled.
     */
    static final String DESCRIPTOR = "dimSize=(6,12,3) cellDepth=8BIT_U ultCoord=(0,0,0) compression=NONE "
        + "blocking=TRUE blocksize=(4,4,3) interleaving=BIP rLevel=0 ";

    private Connection conn;
    private JGeoRaster gr;
    private JRaster jr;

    static Connection connect() throws Exception {
        return StandInDatabase.connect("JRASTERTEST");
    }

    /**
     * Each statement gets its own Statement, closed on exit; a failure propagates as SQLException,
     * which createTables relies on to skip missing tables.
     */
    static void run(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** Table T: raster ids 1 and 2 of T_RDT, and raster id 1 of T_RDT2, all just initialised. */
    static void createTables(Connection c) throws Exception {
        // Each drop is tried alone, so one missing table neither stops the other drops nor the
        // creates that follow.
        for (String t : new String[] {"T", "T_RDT", "T_RDT2"}) {
            try {
                run(c, "drop table " + t);
            } catch (SQLException e) {
                // not there yet
            }
        }
        run(c, "create table T (ID number, GEOR sdo_georaster)");
        run(c, "create table T_RDT of sdo_raster");
        run(c, "create table T_RDT2 of sdo_raster");
        // Rasters 1 and 2 share T_RDT, so any query on it must filter by raster id to keep their
        // blocks apart.
        run(c, "insert into T values (1, sdo_geor.init('T_RDT', 1))");
        run(c, "insert into T values (2, sdo_geor.init('T_RDT', 2))");
        run(c, "insert into T values (3, sdo_geor.init('T_RDT2', 1))");
        c.commit();
    }

    static int cell(int r, int c, int b) {
        // The largest value, cell(5, 11, 2), is (60 + 11) * 3 + 2 = 215, so every cell is distinct
        // and fits 8BIT_U; cell(2, 9, 1) = (24 + 9) * 3 + 1 = 100.
        return (r * 12 + c) * 3 + b;
    }

    /** The stored block (row block, column block) of raster 1: full size, zeros past the edge. */
    static byte[] block(int rb, int cb) {
        // A block always has 48 bytes, even past the raster's edge.
        byte[] b = new byte[4 * 4 * 3];
        // Rows stop at 6, so for rb = 1 only rows 4 and 5 are filled and bytes 24 to 47 stay zero;
        // columns need no limit because 12 divides by 4.
        for (int r = rb * 4; r < Math.min(6, rb * 4 + 4); r++) {
            for (int c = cb * 4; c < cb * 4 + 4; c++) {
                for (int band = 0; band < 3; band++) {
                    b[((r - rb * 4) * 4 + c - cb * 4) * 3 + band] = (byte) cell(r, c, band);
                }
            }
        }
        return b;
    }

    /** The cells of a window of raster 1 for the bands, BIP or BSQ, as 8BIT_U. */
    static byte[] cells(int r0, int c0, int r1, int c1, String interleaving, int... bands) {
        int rows = r1 - r0 + 1, cols = c1 - c0 + 1, n = bands.length;
        byte[] out = new byte[rows * cols * n];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                for (int i = 0; i < n; i++) {
                    // BIP puts a cell's bands side by side; BSQ puts each band's whole window in
                    // turn, e.g. with 5 rows, 8 columns and two bands the first cell of the second
                    // band sits at 40.
                    int at = interleaving.equals("BIP") ? (r * cols + c) * n + i : (i * rows + r) * cols + c;
                    out[at] = (byte) cell(r0 + r, c0 + c, bands[i]);
                }
            }
        }
        return out;
    }

    /** Raster 1 written as Loader writes it: metadata from a descriptor, then one block a tile. */
    static JGeoRaster storeRaster(Connection c) throws Exception {
        JGeoRaster gr = new JGeoRaster(c, "T_RDT", new NUMBER(1));
        gr.getMetadataObject().init(21001, DESCRIPTOR);
        // The metadata is written before any block, since the blocks below go into the raster it
        // describes.
        gr.storeToDB();
        for (int rb = 0; rb < 2; rb++) {
            for (int cb = 0; cb < 3; cb++) {
                // The block MBR covers the full 4 x 4 block even past the edge, so block (1, 2)
                // gets rows 4 to 7 and columns 8 to 11, as the test of the RDT rows expects.
                BLOB blob = gr.getRasterObject().initRasterBlock(0, 0, rb, cb,
                    new JGeometry(rb * 4, cb * 4, rb * 4 + 3, cb * 4 + 3, 0));
                gr.getRasterObject().storeRasterBlock(block(rb, cb), blob);
            }
        }
        c.commit();
        // Reloading after the commit makes gr reflect the stored metadata and blocks that later
        // JRaster calls read.
        gr.loadFromDB();
        return gr;
    }

    /** "level band row col mbr" of each RDT row of a raster, sorted. */
    static List<String> rdtRows(Connection c, int rid) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("select a.pyramidlevel, a.bandblocknumber, a.rowblocknumber, "
                + "a.columnblocknumber, a.blockmbr from T_RDT a where a.rasterid = " + rid);
            while (rs.next()) {
                STRUCT mbr = (STRUCT) rs.getObject(5);
                // Blocks made by initRDT have no MBR, so a null is written as "null" rather than
                // loaded.
                rows.add(rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " "
                    + (mbr == null ? "null" : Arrays.toString(JGeometry.load(mbr).getMBR())));
            }
        }
        // The rows are sorted as strings, which orders them by number only while every block
        // number has one digit, as here.
        Collections.sort(rows);
        return rows;
    }

    @BeforeEach
    void setUp() throws Exception {
        conn = connect();
        createTables(conn);
        gr = storeRaster(conn);
        jr = gr.getRasterObject();
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
    }

    @Test
    void blocksAreWrittenDroppedAndInitialised() throws Exception {
        assertEquals(List.of("0 0 0 0 [0.0, 0.0, 3.0, 3.0]", "0 0 0 1 [0.0, 4.0, 3.0, 7.0]", "0 0 0 2 [0.0, 8.0, 3.0, 11.0]",
            "0 0 1 0 [4.0, 0.0, 7.0, 3.0]", "0 0 1 1 [4.0, 4.0, 7.0, 7.0]", "0 0 1 2 [4.0, 8.0, 7.0, 11.0]"),
            rdtRows(conn, 1));
        // Dropping all blocks leaves raster 1 with no RDT rows at all.
        jr.dropAllRasterBlocks();
        assertEquals(List.of(), rdtRows(conn, 1));
        // pyramid NONE: level 0 only, one row a block
        jr.initRDT();
        assertEquals(List.of("0 0 0 0 null", "0 0 0 1 null", "0 0 0 2 null", "0 0 1 0 null", "0 0 1 1 null",
            "0 0 1 2 null"), rdtRows(conn, 1));

        // Raster 2 is not blocked, so its whole 6 x 8 grid is one block.
        JGeoRaster one = new JGeoRaster(conn, "T_RDT", new NUMBER(2));
        one.getMetadataObject().init(21001, "dimSize=(6,8,1) cellDepth=1BIT ultCoord=(0,0,0) compression=NONE "
            + "blocking=FALSE interleaving=BSQ rLevel=0 ");
        one.getRasterObject().initRDT();
        assertEquals(List.of("0 0 0 0 null"), rdtRows(conn, 2));
        // a 2-D raster (no band dimension) has one band: 3 x 4 blocks of 16 x 16
        one.getMetadataObject().init(20001, "dimSize=(40,50) cellDepth=1BIT ultCoord=(0,0) compression=NONE "
            + "blocking=TRUE blocksize=(16,16) interleaving=BSQ rLevel=0 ");
        one.getRasterObject().initRDT();
        // 40 rows in blocks of 16 give 3 row blocks and 50 columns give 4 column blocks: 3 * 4 =
        // 12 rows; only the count is checked.
        assertEquals(12, rdtRows(conn, 2).size());
    }

    @Test
    void blockMBRsAreValidatedAndGenerated() throws Exception {
        assertTrue(jr.validateBlockMBR());
        jr.initRDT();
        // initRDT replaces the blocks with rows that have null MBRs, which no longer validate.
        assertFalse(jr.validateBlockMBR());
        jr.generateBlockMBR();
        assertTrue(jr.validateBlockMBR());
        // Index 5 is the last of the six sorted rows, block (1, 2), whose MBR is regenerated with
        // the full block size.
        assertEquals("0 0 1 2 [4.0, 8.0, 7.0, 11.0]", rdtRows(conn, 1).get(5));
    }

    @Test
    void readsWindowsBandsAndBlocks() throws Exception {
        // Each call fills w with the window actually read, as first row, first column, last row,
        // last column.
        long[] w = new long[4];
        // all bands (no band list), across the six blocks
        assertArrayEquals(cells(1, 2, 5, 9, "BIP", 0, 1, 2),
            jr.getRasterSubset(0, 1, 2, 5, 9, null, 3, "8BIT_U", "NONE", "BIP", 0, w, null));
        assertArrayEquals(new long[] {1, 2, 5, 9}, w);
        // bands 2 and 0 in BSQ, by a geometry (cell space: the raster is not georeferenced)
        assertArrayEquals(cells(1, 2, 5, 9, "BSQ", 2, 0),
            jr.getRasterSubset(0, new JGeometry(1, 2, 5, 9, 0), "2,0", 2, "8BIT_U", "NONE", "BSQ", 0, w, null));
        assertArrayEquals(cells(0, 3, 4, 4, "BIP", 1), jr.getRasterSubsetBlob(0, new JGeometry(0, 3, 4, 4, 0), "1",
            "8BIT_U", "NONE", "BIP", 0, w, null).getBytes());
        assertArrayEquals(new long[] {0, 3, 4, 4}, w);
        // a window past the edge comes back clipped, also without a window array
        assertArrayEquals(cells(4, 8, 5, 11, "BIP", 0, 1, 2),
            jr.getRasterSubset(0, 4, 8, 9, 20, "0-2", 3, "8BIT_U", "NONE", "BIP", 0, w, null));
        assertArrayEquals(new long[] {4, 8, 5, 11}, w);
        assertArrayEquals(cells(4, 8, 5, 11, "BIP", 2),
            jr.getRasterSubset(0, 4, 8, 9, 20, "2", 1, "8BIT_U", "NONE", "BIP", 0, null, null));
        assertArrayEquals(cells(2, 0, 3, 1, "BSQ", 0),
            jr.getRasterSubsetBlob(0, 2, 0, 3, 1, "0", "8BIT_U", "NONE", "BSQ", 0, null, null).getBytes());
        // another cell depth, and compressed
        assertArrayEquals(new byte[] {0, (byte) cell(5, 11, 2)},
            jr.getRasterSubset(0, 5, 11, 5, 11, "2", 1, "16BIT_U", "NONE", "BIP", 0, w, null));
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        // Closing the stream finishes inflating, so all the bytes are in inflated before the
        // comparison.
        try (InflaterOutputStream out = new InflaterOutputStream(inflated)) {
            out.write(jr.getRasterSubset(0, 0, 0, 5, 11, null, 3, "8BIT_U", "DEFLATE", "BIP", 0, w, null));
        }
        assertArrayEquals(cells(0, 0, 5, 11, "BIP", 0, 1, 2), inflated.toByteArray());
        // a whole level, and single blocks (level, band block, row block, column block)
        assertArrayEquals(cells(0, 0, 5, 11, "BIP", 0, 1, 2), jr.getRasterData(0, null, null).getBytes());
        // The block comes back at its stored full size, including the zero rows past the edge.
        assertArrayEquals(block(1, 2), jr.getRasterBlock(0, 0, 1, 2, true, true));
        // getRasterBlockLocator takes (level, row block, column block, band block)
        assertArrayEquals(block(1, 2), jr.getRasterBlockLocator(0, 1, 2, 0, true, true).getBytes());
        assertArrayEquals(block(0, 1), jr.getRasterBlockLocator(0, 0, 1, 0, true, true).getBytes());
    }

    @Test
    void aWindowOutsideTheRasterGivesNoCells() throws Exception {
        long[] w = new long[4];
        // Rows 10 to 12 lie wholly below the 6 rows, so both the array and the BLOB forms give
        // null.
        assertNull(jr.getRasterSubset(0, 10, 20, 12, 30, null, 3, "8BIT_U", "NONE", "BIP", 0, w, null));
        assertNull(jr.getRasterSubsetBlob(0, 10, 20, 12, 30, null, "8BIT_U", "NONE", "BIP", 0, w, null));
    }

    @Test
    void cellValuesAreReadAndChanged() throws Exception {
        // (level, column, row, band)
        assertEquals(cell(2, 9, 1), jr.getCellValue(0, 9, 2, 1));
        // The point's coordinates are the row, then the column, the reverse of the argument order
        // above.
        assertEquals(cell(2, 9, 1), jr.getCellValue(new JGeometry(2001, 0, new double[] {2, 9, 0}, null, null), 0, 1));
        BigDecimal[] values = jr.getCellValues(0, 1, 5, "bandNumbers=0,2");
        // Row 5, column 1 gives (60 + 1) * 3 = 183 for band 0 and 185 for band 2, in the listed
        // order.
        assertEquals(cell(5, 1, 0) + " " + cell(5, 1, 2), values[0].intValue() + " " + values[1].intValue());
        assertEquals(cell(5, 1, 2), jr.getCellValues(new JGeometry(2001, 0, new double[] {5, 1, 0}, null, null), 0,
            "")[2].intValue());
        // the version check lets 12.1 through and stops 11.1
        gr.m_dbMajorVersion = 12;
        gr.m_dbMinorVersion = 1;
        // An empty band list gives all three bands.
        assertEquals(3, jr.getCellValues(0, 1, 5, "").length);
        gr.m_dbMajorVersion = 11;
        // Only the major version changes here, so 11.1 is what is refused.
        assertThrows(GeoRasterException.class, () -> jr.getCellValues(0, 1, 5, ""));

        // (column, row) of one cell, a window (rows, columns first) and a geometry, for bands
        jr.changeCellValue(9, 2, "1", 200, null);
        // Rows 0 to 1 and columns 0 to 1 of band 0 are set to 7; column 2 of row 0 lies outside
        // and keeps its value.
        jr.changeCellValue(0, 0, 1, 1, "0", 7, null);
        // Rows 4 to 5 and columns 10 to 11 of band 2 become 9; row 3 lies outside.
        jr.changeCellValue(new JGeometry(4, 10, 5, 11, 0), "2", 9, null);
        // The changes are committed before they are read back.
        conn.commit();
        assertEquals(200, jr.getCellValue(0, 9, 2, 1));
        assertEquals(cell(2, 9, 0), jr.getCellValue(0, 9, 2, 0));
        assertEquals(7, jr.getCellValue(0, 1, 1, 0));
        assertEquals(cell(1, 1, 1), jr.getCellValue(0, 1, 1, 1));
        assertEquals(cell(0, 2, 0), jr.getCellValue(0, 2, 0, 0));
        assertEquals(9, jr.getCellValue(0, 10, 5, 2));
        assertEquals(cell(3, 10, 2), jr.getCellValue(0, 10, 3, 2));
    }

    /** Raster 2: a 1-bit mask of raster 1's size, 1 where (row + column) % 3 == 0. */
    static JGeoRaster storeMask(Connection c) throws Exception {
        JGeoRaster mask = new JGeoRaster(c, "T_RDT", new NUMBER(2));
        mask.getMetadataObject().init(21001, "dimSize=(6,12,1) cellDepth=1BIT ultCoord=(0,0,0) compression=NONE "
            + "blocking=FALSE interleaving=BSQ rLevel=0 ");
        mask.storeToDB();
        // The mask is not blocked, so all 72 bits go into one block covering rows 0 to 5 and
        // columns 0 to 11.
        mask.getRasterObject().storeRasterBlock(maskBits(0, 0, 5, 11),
            mask.getRasterObject().initRasterBlock(0, 0, 0, 0, new JGeometry(0, 0, 5, 11, 0)));
        c.commit();
        return mask;
    }

    /** The mask bits of a window, packed most significant bit first. */
    static byte[] maskBits(int r0, int c0, int r1, int c1) {
        int cols = c1 - c0 + 1;
        // The bit count is rounded up to whole bytes: 6 * 12 = 72 bits gives 9 bytes, and a 4 x 8
        // window gives 4.
        byte[] b = new byte[((r1 - r0 + 1) * cols + 7) / 8];
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int i = (r - r0) * cols + c - c0;
                // The first cell of the window goes to the top bit of byte 0; cell (0, 0) is set
                // because 0 % 3 == 0.
                b[i / 8] |= ((r + c) % 3 == 0 ? 1 : 0) << (7 - i % 8);
            }
        }
        return b;
    }

    @Test
    void bitmapMasksAreSetAndRead() throws Exception {
        // Only layer 1 gets the mask, which is why layer 2 reports none.
        jr.setBitmapMask(1, storeMask(conn), null);
        conn.commit();
        // The metadata is reloaded so hasBitmapMask sees the mask recorded by the committed
        // change.
        gr.loadFromDB();
        assertTrue(gr.getMetadataObject().hasBitmapMask(1));
        assertFalse(gr.getMetadataObject().hasBitmapMask(2));

        long[] w = new long[4];
        assertArrayEquals(maskBits(0, 0, 5, 11), jr.getBitmapMaskSubset(1, 0, 0, 5, 11, 0, "1BIT", "NONE", w));
        assertArrayEquals(new long[] {0, 0, 5, 11}, w);
        assertArrayEquals(maskBits(1, 2, 4, 9), jr.getBitmapMaskSubsetBlob(1, 1, 2, 4, 9, 0, "1BIT", "NONE", w).getBytes());
        // by a geometry: the cells of level 0, whatever the layer number
        byte[] bytes = jr.getBitmapMaskSubset(1, new JGeometry(1, 2, 4, 9, 0), 0, "8BIT_U", "NONE", 0, w);
        // In 8BIT_U each cell takes one byte, so 4 rows by 8 columns give 32 bytes.
        assertEquals(32, bytes.length);
        // Row 1, columns 2 to 5 have sums 3, 4, 5, 6, so only the first and the fourth are
        // multiples of 3.
        assertEquals("1 0 0 1", bytes[0] + " " + bytes[1] + " " + bytes[2] + " " + bytes[3]);
        assertArrayEquals(maskBits(1, 2, 4, 9), jr.getBitmapMaskSubsetBlob(1, new JGeometry(1, 2, 4, 9, 0), 0, "1BIT",
            "NONE", w).getBytes());
        // before version 11 the window is clamped to the level's size on the client
        gr.m_dbMajorVersion = 10;
        // Rows 0 to 9 and columns 0 to 20 are cut to 6 by 12 cells, 72 bytes at one byte a cell.
        assertEquals(72, jr.getBitmapMaskSubset(1, 0, 0, 9, 20, 0, "8BIT_U", "NONE", w).length);
        assertArrayEquals(new long[] {0, 0, 5, 11}, w);
        // The version goes back to 11 so the remaining calls no longer take the client-side clamp.
        gr.m_dbMajorVersion = 11;
        // (level, column, row, layer) and (level, layer, point)
        assertEquals(1, jr.getBitmapMaskValue(0, 4, 2, 1));
        assertEquals(0, jr.getBitmapMaskValue(0, 5, 2, 1));
        // The point is row 2, column 4, the same cell as above.
        assertEquals(1, jr.getBitmapMaskValue(0, 1, new JGeometry(2001, 0, new double[] {2, 4, 0}, null, null)));
    }

    @Test
    void aLayerWithoutMaskGivesNoMask() throws Exception {
        long[] w = new long[4];
        // Layer 2 has no mask in this test, so the subset is null.
        assertNull(jr.getBitmapMaskSubset(2, 0, 0, 5, 11, 0, "1BIT", "NONE", w));
        assertNull(jr.getBitmapMaskSubsetBlob(0, 0, 0, 5, 11, 0, "1BIT", "NONE", w));
        // No mask was set in this test, so reading a single value fails with SQLException rather
        // than returning null.
        assertThrows(SQLException.class, () -> jr.getBitmapMaskValue(0, 4, 2, 1));
    }

    @Test
    void reprojectsAWindow() throws Exception {
        // 10 m cells from (500000, 5000000) in UTM zone 33N
        gr.getMetadataObject().getSpatialReferenceInfo().setWorldFile(10, 0, 500000, 0, -10, 5000000);
        gr.getMetadataObject().getSpatialReferenceInfo().setModelSRID(Integer.valueOf(32633));
        gr.getMetadataObject().getSpatialReferenceInfo().setReferenced(Boolean.TRUE);
        // The new georeference is written and committed before reprojecting the window.
        gr.storeToDB();
        conn.commit();

        long[] w = new long[4];
        byte[] bytes = jr.getReprojectedRasterSubset(0, 0, 0, 5, 11, "NN", "EPSG:4326", 3, "8BIT_U", "NONE", "BIP",
            0, 0, w, null);
        // Both start values are zero, so the output window begins at row 0, column 0.
        assertEquals(0, w[0] + w[1]);
        // Three bands at one byte a cell, uncompressed, give rows times columns times 3 bytes.
        assertEquals((w[2] + 1) * (w[3] + 1) * 3, bytes.length);
        double[] area = jr.getOutArea().getMBR();
        assertEquals(4326, jr.getOutArea().getSRID());
        // The 120 m by 60 m window lies at easting 500000, the zone's central meridian of 15
        // degrees east, near latitude 45.15, so its box must fall in these narrow bounds.
        assertTrue(area[0] > 14.999 && area[2] < 15.002 && area[1] > 45.14 && area[3] < 45.16, Arrays.toString(area));
        // the same, as a BLOB and from a geometry of the window in cell space
        assertArrayEquals(bytes, jr.getReprojectedRasterSubsetBlob(0, 0, 0, 5, 11, "NN", "EPSG:4326", "8BIT_U", "NONE",
            "BIP", 0, 0, w, null).getBytes());
        // This geometry is in model coordinates: 12 cells of 10 m east from 500000 and 6 cells of
        // 10 m south from 5000000 give the same window, and "4326" without the prefix gives the
        // same bytes.
        assertArrayEquals(bytes, jr.getReprojectedRasterSubset(0, new JGeometry(500000, 4999940, 500120, 5000000, 32633), "NN", "4326", 3,
            "8BIT_U", "NONE", "BIP", 0, 0, w, null));
    }
}
