/*
 * Exercises raster functions through JRaster and GeoRasterImage, and by direct PL/SQL sdo_geor
 * calls, on rasters the test writes itself. setUp recreates the table GRF and the raster data
 * table GRF_RDT with three empty objects, raster ids 1 to 3. store writes metadata from a
 * descriptor, fills every block with cells from a Cell function, packs them in BIP or
 * band-sequential order at the given bit depth, optionally encodes them, then commits and reopens
 * the object. The tests read windows, single cells, whole blocks, masks, pyramid levels,
 * compressed and reprojected data. They compare the results with the value, smooth or patches
 * formulas. tearDown rolls back anything a test left uncommitted and closes the connection.
 */
package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * The GeoRaster functions of the database stand-in (sdo_geor.getRasterSubset, getCellValue,
 * changeCellValue, setBitmapMask, generatePyramid, reproject, ...) called through JRaster and
 * GeoRasterImage on rasters the test stores like samples.Loader does: metadata through
 * JGeoRasterMeta.init and JGeoRaster.storeToDB, blocks through JRaster.initRasterBlock and
 * storeRasterBlock.
 */
class JRasterFunctionsTest {
    /**
     * Name of the database passed to StandInDatabase.connect in setUp.
     */
    static final String DB = "JRASTERFUNCTIONS";

    /** The test raster: 20 x 24 cells, 3 bands, blocks of 8 x 10 x 3, upper-left cell (100, 200). */
    static final int ROWS = 20, COLS = 24, BANDS = 3, BR = 8, BC = 10, ULT_ROW = 100, ULT_COL = 200;

    /**
     * One connection per test, used by store and by every PL/SQL call.
     */
    private Connection conn;

    /**
     * JUnit gives each test its own directory; jp2 writes its block.ppm and block.jp2 files there.
     */
    @TempDir
    File tmp;

    /** Cell value of the test raster at relative row r, column c, band b. */
    static int value(int r, int c, int b) {
        // The modulo keeps every cell within 8 bits but leaves sharp jumps where the sum wraps,
        // e.g. value(13, 17, 2) = (91 + 51 + 100) % 256 = 242.
        return (r * 7 + c * 3 + b * 50) % 256;
    }

    /**
     * Closes the statement in finally, so a failing statement, such as a drop of a missing table,
     * does not leak it.
     */
    private void sql(String text) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(text);
        try {
            ps.execute();
        } finally {
            ps.close();
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        conn = StandInDatabase.connect(DB);
        for (String t : new String[] {"GRF", "GRF_RDT"}) {
            // On the first run the tables do not exist, so a failing drop is ignored.
            try {
                sql("drop table " + t);
            } catch (SQLException e) {
                // not there yet
            }
        }
        sql("create table GRF (ID number, GEOR sdo_georaster)");
        sql("create table GRF_RDT of sdo_raster");
        // Raster id 1 holds the test raster, id 2 the mask and compressed rasters, and id 3 the
        // georeferenced raster.
        for (int rid = 1; rid <= 3; rid++) {
            sql("insert into GRF values (" + rid + ", sdo_geor.init('GRF_RDT', " + rid + "))");
        }
        // Committed, so the rollback in tearDown keeps the empty objects.
        sql("commit");
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.rollback();
        conn.close();
    }

    /** Stores metadata (descriptor for JGeoRasterMeta.init) and blocks of rows x cols cells. */
    private JGeoRaster store(int rid, String descriptor, int rows, int cols, int bands, int br, int bc, int ultRow,
            int ultCol, int bits, String interleaving, double[] worldFile, Integer srid, Cell cell) throws Exception {
        // The identity encoder stores the packed cells uncompressed.
        return store(rid, descriptor, rows, cols, bands, br, bc, ultRow, ultCol, bits, interleaving, worldFile, srid, cell,
            (data, h, w, nb) -> data);
    }

    /**
     * Turns one block of packed cells into the bytes stored in its BLOB; rows, cols and bands are
     * the block's sizes, not the raster's.
     */
    interface BlockEncoder {
        byte[] encode(byte[] cells, int rows, int cols, int bands) throws Exception;
    }

    private JGeoRaster store(int rid, String descriptor, int rows, int cols, int bands, int br, int bc, int ultRow,
            int ultCol, int bits, String interleaving, double[] worldFile, Integer srid, Cell cell, BlockEncoder encoder)
            throws Exception {
        JGeoRaster gr = new JGeoRaster(conn, "GRF_RDT", new NUMBER(rid));
        // init replaces the whole metadata, so each call of store starts from the descriptor
        // alone.
        gr.getMetadataObject().init(21001, descriptor);
        // Georeferencing is set only when a world file is given, with its six numbers in
        // setWorldFile's argument order and srid as the model SRID.
        if (worldFile != null) {
            SpatialReferenceInfo sr = gr.getMetadataObject().getSpatialReferenceInfo();
            sr.setWorldFile(worldFile[0], worldFile[1], worldFile[2], worldFile[3], worldFile[4], worldFile[5]);
            sr.setModelSRID(srid);
        }
        // The metadata is stored before any block is written, and blocks are then written per row
        // block and column block.
        gr.storeToDB();
        // Loops until the block start passes the raster edge: for 20 rows in blocks of 8, rb runs
        // 0, 1, 2, and for 24 columns in blocks of 10, cb runs 0, 1, 2, giving 9 blocks.
        for (int rb = 0; rb * br < rows; rb++) {
            for (int cb = 0; cb * bc < cols; cb++) {
                // Rounds the bit count up to whole bytes: 8 x 10 x 3 cells of 8 bits give 240
                // bytes, and a 20 x 24 block of 1-bit cells gives 480 bits, or 60 bytes. The array
                // starts at zero, which put relies on.
                byte[] data = new byte[(br * bc * bands * bits + 7) / 8];
                for (int r = 0; r < br; r++) {
                    for (int c = 0; c < bc; c++) {
                        for (int b = 0; b < bands; b++) {
                            int row = rb * br + r;
                            int col = cb * bc + c;
                            // Cells of the last blocks that lie past the raster edge are padded
                            // with 0.
                            int v = row < rows && col < cols ? cell.at(row, col, b) : 0;
                            // BIP puts the bands of one cell together; any other interleaving
                            // string is packed band-sequentially. For r = 1, c = 2, b = 1 in an 8
                            // x 10 x 3 block, BIP gives (10 + 2) * 3 + 1 = 37 and band-sequential
                            // gives (8 + 1) * 10 + 2 = 92.
                            long i = interleaving.equals("BIP") ? (r * bc + c) * bands + b : (b * br + r) * bc + c;
                            put(data, i, bits, v);
                        }
                    }
                }
                // Block MBR in absolute cell space, including the upper-left offset and any
                // padding. Block (1, 2) of the test raster spans rows 108..115 and columns
                // 220..229.
                JGeometry mbr = new JGeometry(ultRow + rb * br, ultCol + cb * bc, ultRow + rb * br + br - 1,
                    ultCol + cb * bc + bc - 1, 0);
                // Creates the row for block (rb, cb) with its MBR and returns its BLOB, into which
                // the encoded bytes are then written.
                BLOB blob = gr.getRasterObject().initRasterBlock(0, 0, rb, cb, mbr);
                gr.getRasterObject().storeRasterBlock(encoder.encode(data, br, bc, bands), blob);
            }
        }
        // Commits the blocks, then returns a freshly opened object, so callers see the metadata
        // and blocks exactly as stored.
        conn.commit();
        return new JGeoRaster(conn, "GRF_RDT", new NUMBER(rid));
    }

    /**
     * Source of cell values for store, addressed by row and column relative to the raster and by
     * band.
     */
    interface Cell {
        int at(int r, int c, int b);
    }

    /**
     * For depths below 8 bits, cells are packed most significant bit first and ORed into the
     * zeroed array. For 1-bit cells, i = 10 is bit 10, so byte 1 shifted by 8 - 1 - 2 = 5, giving
     * 0x20. For 8 and 16 bits, bytes are written big-endian: 0x0102 becomes 0x01 then 0x02.
     */
    private static void put(byte[] data, long i, int bits, int v) {
        if (bits < 8) {
            long bit = i * bits;
            data[(int) (bit / 8)] |= (byte) (v << (8 - bits - bit % 8));
        } else {
            for (int k = 0; k < bits / 8; k++) {
                data[(int) (i * bits / 8) + k] = (byte) (v >> (bits - 8 - 8 * k));
            }
        }
    }

    /** The test raster, stored pixel-interleaved (BIP) as samples.Loader stores tiles. */
    private JGeoRaster testRaster() throws Exception {
        // Descriptor read by JGeoRasterMeta.init: 3 bands, 8-bit unsigned, upper-left (100, 200),
        // blocked 8 x 10 x 3, pixel-interleaved, no compression.
        String d = "dimSize=(" + ROWS + "," + COLS + "," + BANDS + ") cellDepth=8BIT_U ultCoord=(" + ULT_ROW + "," + ULT_COL
            + ",0) compression=NONE blocking=TRUE blocksize=(" + BR + "," + BC + "," + BANDS + ") interleaving=BIP rLevel=0 ";
        return store(1, d, ROWS, COLS, BANDS, BR, BC, ULT_ROW, ULT_COL, 8, "BIP", null, null, JRasterFunctionsTest::value);
    }

    @Test
    void windowAcrossFourBlocksInBipAndBsq() throws Exception {
        JGeoRaster gr = testRaster();
        // rows 5..12 and columns 7..15 touch blocks (0,0), (0,1), (1,0) and (1,1)
        int r0 = 5, c0 = 7, r1 = 12, c1 = 15, h = r1 - r0 + 1, w = c1 - c0 + 1;
        for (String il : new String[] {"BIP", "BSQ"}) {
            // Filled by the call with the returned window in absolute cell coordinates.
            long[] window = new long[4];
            byte[] bytes = gr.getRasterObject().getRasterSubset(0, r0, c0, r1, c1, "0,1,2", BANDS, "8BIT_U", "NONE", il, 75,
                window, null);
            assertNotNull(bytes, il);
            // The requested relative window 5..12 x 7..15 comes back offset by the upper-left
            // cell, as (105, 207, 112, 215).
            assertArrayEquals(new long[] {ULT_ROW + r0, ULT_COL + c0, ULT_ROW + r1, ULT_COL + c1}, window);
            // Eight rows, nine columns and three bands make 216 bytes.
            assertEquals(h * w * BANDS, bytes.length);
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) {
                    for (int b = 0; b < BANDS; b++) {
                        // Index of a cell in the returned layout, pixel-interleaved or
                        // band-sequential, which is the layout requested, not the stored one.
                        int i = il.equals("BIP") ? (r * w + c) * BANDS + b : (b * h + r) * w + c;
                        assertEquals(value(r0 + r, c0 + c, b), bytes[i] & 0xFF, il + " cell " + r + "," + c + "," + b);
                    }
                }
            }
        }
    }

    @Test
    void windowIsClippedAtTheEdge() throws Exception {
        JGeoRaster gr = testRaster();
        // Asks for absolute rows 115..130 and columns 218..240 of band 1, while the raster ends at
        // row 119 and column 223. The window is therefore clipped to 5 x 6 cells, and the storage
        // parameter asks for 16-bit cells, band-sequential, deflated.
        CallableStatement cs = conn.prepareCall("declare gr sdo_georaster; lb blob; oWin sdo_number_array; begin "
            + "dbms_lob.createtemporary(lb, true); select a.GEOR into gr from GRF a where a.GEOR.rasterid = 1; "
            + "sdo_geor.getRasterSubset(gr, 0, sdo_number_array(115, 218, 130, 240), '1', lb, oWin, "
            + "'compression=DEFLATE,cellDepth=16BIT_U,interleaving=BSQ'); ?:=lb; ?:=oWin(1); ?:=oWin(2); ?:=oWin(3); "
            + "?:=oWin(4); end;");
        // Output 1 is the subset BLOB and outputs 2 to 5 are the four corners of the clipped
        // window.
        cs.registerOutParameter(1, Types.BLOB);
        for (int i = 2; i <= 5; i++) {
            cs.registerOutParameter(i, Types.NUMERIC);
        }
        cs.execute();
        assertArrayEquals(new long[] {115, 218, 119, 223}, new long[] {cs.getLong(2), cs.getLong(3), cs.getLong(4), cs.getLong(5)});
        byte[] zipped = ((BLOB) cs.getBlob(1)).getBytes();
        cs.close();
        // The BLOB is a deflate stream; 5 x 6 cells of 2 bytes must inflate to exactly 60 bytes.
        Inflater inf = new Inflater();
        inf.setInput(zipped);
        byte[] cells = new byte[5 * 6 * 2];
        assertEquals(cells.length, inf.inflate(cells));
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 6; c++) {
                int i = (r * 6 + c) * 2;
                // Absolute row 115 and column 218 are relative cell (15, 18); each 16-bit cell is
                // read big-endian and equals the 8-bit value widened.
                assertEquals(value(15 + r, 18 + c, 1), ((cells[i] & 0xFF) << 8) | (cells[i + 1] & 0xFF));
            }
        }
        assertNotNull(gr);
    }

    @Test
    void bandSubset() throws Exception {
        JGeoRaster gr = testRaster();
        long[] window = new long[4];
        // Bands are asked for in the order 2 then 0, with line interleaving, so each row holds a
        // line of band 2 followed by a line of band 0. The window 2..9 x 3..12 is 8 x 10 cells,
        // and cell (r, c) of band 0 is at (r * 2 + 1) * 10 + c.
        byte[] bytes = gr.getRasterObject().getRasterSubset(0, 2, 3, 9, 12, "2,0", 2, "8BIT_U", "NONE", "BIL", 75, window,
            null);
        assertNotNull(bytes);
        assertEquals(8 * 10 * 2, bytes.length);
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 10; c++) {
                assertEquals(value(2 + r, 3 + c, 2), bytes[(r * 2) * 10 + c] & 0xFF);
                assertEquals(value(2 + r, 3 + c, 0), bytes[(r * 2 + 1) * 10 + c] & 0xFF);
            }
        }
    }

    @Test
    void imagesThroughGeoRasterImageWithCompression() throws Exception {
        JGeoRaster gr = testRaster();
        GeoRasterImage image = new GeoRasterImage(gr);
        for (String compression : new String[] {"NONE", "DEFLATE", "JPEG-F", "JPEG-B"}) {
            long[] levelInfo = new long[4];
            // Rows 4..15 and columns 6..19 give an image 14 wide and 12 high, with x as the column
            // and y as the row.
            RenderedImage img = image.getRasterImage(0, 4, 6, 15, 19, compression, 90, levelInfo);
            assertNotNull(img, compression);
            Raster r = img.getData();
            assertEquals(14, r.getWidth());
            assertEquals(12, r.getHeight());
            // JPEG is lossy (the test values wrap at 256, sharp edges): close on average
            double error = 0;
            for (int y = 0; y < 12; y++) {
                for (int x = 0; x < 14; x++) {
                    for (int b = 0; b < 3; b++) {
                        int want = value(4 + y, 6 + x, b);
                        int got = r.getSample(x, y, b);
                        error += Math.abs(want - got);
                        // NONE and DEFLATE must match exactly; the JPEG kinds are held only to a
                        // mean absolute error below 6 over all 504 samples.
                        if (!compression.startsWith("JPEG")) {
                            assertEquals(want, got, compression + " " + x + "," + y + "," + b);
                        }
                    }
                }
            }
            assertTrue(error / (12 * 14 * 3) < 6, compression + " mean error " + error / (12 * 14 * 3));
        }
    }

    @Test
    void cellValuesAndAChangedCell() throws Exception {
        JGeoRaster gr = testRaster();
        JRaster raster = gr.getRasterObject();
        // a point in cell space: x is the row, y the column (absolute, ULT included)
        JGeometry point = new JGeometry(2001, 0, new double[] {ULT_ROW + 13, ULT_COL + 17}, null, null);
        // Band 2 at relative (13, 17) is value(13, 17, 2) = 242.
        assertEquals(value(13, 17, 2), raster.getCellValue(point, 0, 2), 0);
        // The band range 0-2 returns one value per band, in band order.
        BigDecimal[] all = raster.getCellValues(point, 0, "bandNumbers=0-2");
        assertEquals(3, all.length);
        for (int b = 0; b < 3; b++) {
            assertEquals(value(13, 17, b), all[b].intValue());
        }
        // as the cell value panel asks: level, row, column, band
        CallableStatement ps = conn.prepareCall("select sdo_geor.getCellValue(a.GEOR,?,?,?,?) from SCOTT.GRF a "
            + "where a.GEOR.rasterid = ? and a.GEOR.rasterdatatable = ?");
        ps.setInt(1, 0);
        ps.setLong(2, ULT_ROW + 3);
        ps.setLong(3, ULT_COL + 21);
        ps.setInt(4, 1);
        ((OracleCallableStatement) ps).setNUMBER(5, new NUMBER(1));
        ps.setString(6, "GRF_RDT");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals(value(3, 21, 1), rs.getInt(1));
        ps.close();

        // change band 1 of rows 12..13, columns 9..10 (across two blocks) to 250
        raster.changeCellValue(new JGeometry(ULT_ROW + 12, ULT_COL + 9, ULT_ROW + 13, ULT_COL + 10, 0), "1", 250, null);
        long[] window = new long[4];
        // A null band list returns all three bands; the 4 x 4 window 11..14 x 8..11 surrounds the
        // changed cells by one cell on each side.
        byte[] bytes = raster.getRasterSubset(0, 11, 8, 14, 11, null, 3, "8BIT_U", "NONE", "BIP", 75, window, null);
        for (int r = 11; r <= 14; r++) {
            for (int c = 8; c <= 11; c++) {
                for (int b = 0; b < 3; b++) {
                    // Only band 1 inside the rectangle changes; the other bands and the border
                    // cells keep their pattern values.
                    boolean changed = b == 1 && r >= 12 && r <= 13 && c >= 9 && c <= 10;
                    assertEquals(changed ? 250 : value(r, c, b), bytes[((r - 11) * 4 + c - 8) * 3 + b] & 0xFF);
                }
            }
        }
        assertEquals(250, raster.getCellValue(new JGeometry(2001, 0, new double[] {ULT_ROW + 13, ULT_COL + 10}, null, null),
            0, 1), 0);
    }

    @Test
    void blockLocatorAndBlockMBRs() throws Exception {
        JGeoRaster gr = testRaster();
        JRaster raster = gr.getRasterObject();
        // Asks for level 0, band block 0, row block 1 and column block 2, the block of rows 8..15
        // and columns 20..29, whose columns 24..29 are padding.
        CallableStatement cs = conn.prepareCall("declare gr sdo_georaster; begin select a.GEOR into gr from GRF a "
            + "where a.GEOR.rasterid = 1; sdo_geor.getRasterBlockLocator(gr, 0, 0, 1, 2, ?, 'TRUE', 'TRUE'); end;");
        cs.registerOutParameter(1, Types.BLOB);
        cs.execute();
        byte[] block = ((BLOB) cs.getBlob(1)).getBytes();
        cs.close();
        assertEquals(BR * BC * BANDS, block.length);
        // Cell (2, 3) inside that block is raster row 10 and column 23. In the stored BIP layout
        // its band 1 is at (2 * 10 + 3) * 3 + 1 = 70.
        assertEquals(value(BR + 2, 2 * BC + 3, 1), block[(2 * BC + 3) * BANDS + 1] & 0xFF);

        // a whole level as one BLOB, in the stored interleaving
        byte[] level = raster.getRasterData(0, null, null).getBytes();
        assertEquals(ROWS * COLS * BANDS, level.length);
        assertEquals(value(17, 22, 2), level[(17 * COLS + 22) * BANDS + 2] & 0xFF);
        // with a storage parameter, here band-sequential
        byte[] bsq = raster.getRasterData(0, "interleaving=BSQ", null).getBytes();
        // Band-sequential layout puts band 2 after two full 20 x 24 planes.
        assertEquals(value(17, 22, 2), bsq[(2 * ROWS + 17) * COLS + 22] & 0xFF);

        assertTrue(raster.validateBlockMBR());
        // Clears the MBRs of row block 1, that is blocks (1, 0), (1, 1) and (1, 2), so validation
        // fails until generateBlockMBR rebuilds them.
        sql("update GRF_RDT set blockmbr = null where rasterid = 1 and rowblocknumber = 1");
        assertFalse(raster.validateBlockMBR());
        raster.generateBlockMBR();
        assertTrue(raster.validateBlockMBR());

        PreparedStatement ps = conn.prepareStatement("select sdo_geor.generateSpatialExtent(a.GEOR) from GRF a "
            + "where a.GEOR.rasterid = 1");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        // With no world file, the extent is in cell space, from the upper-left cell to (119, 223).
        assertArrayEquals(new double[] {ULT_ROW, ULT_COL, ULT_ROW + ROWS - 1, ULT_COL + COLS - 1},
            JGeometry.load((STRUCT) rs.getObject(1)).getMBR(), 0);
        ps.close();
    }

    @Test
    void bitmapMaskRoundTrip() throws Exception {
        JGeoRaster gr = testRaster();
        // A mask cell is 1 where (row + column) is divisible by 3 and on the whole of row 0; for
        // example, row 5, column 7 gives 12, which is 1.
        Cell mask = (r, c, b) -> (r + c) % 3 == 0 || r == 0 ? 1 : 0;
        String d = "dimSize=(" + ROWS + "," + COLS + ",1) cellDepth=1BIT ultCoord=(0,0,0) compression=NONE "
            + "blocking=FALSE interleaving=BSQ ";
        // The mask goes to raster id 2 as a single 20 x 24 block of 1-bit cells, 60 bytes packed
        // by put.
        JGeoRaster m = store(2, d, ROWS, COLS, 1, ROWS, COLS, 0, 0, 1, "BSQ", null, null, mask);
        assertFalse(gr.getMetadataObject().hasBitmapMask(0));
        // Attaches the cells of m as the mask that hasBitmapMask(0) then reports; reloading is
        // needed before the metadata shows it.
        gr.getRasterObject().setBitmapMask(0, m, "");
        gr.loadFromDB();
        assertTrue(gr.getMetadataObject().hasBitmapMask(0));

        // the object layer's mask at level 0, as 1-bit cells packed most significant bit first
        long[] window = new long[4];
        // The window is given and reported in the masked raster's cell space, including its
        // upper-left offset, not in the mask's (0, 0) origin. Its 10 x 14 = 140 cells come back as
        // bits.
        byte[] bits = gr.getRasterObject().getBitmapMaskSubset(0, 3, 4, 12, 17, 0, "1BIT", "NONE", window);
        assertArrayEquals(new long[] {ULT_ROW + 3, ULT_COL + 4, ULT_ROW + 12, ULT_COL + 17}, window);
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 14; c++) {
                int i = r * 14 + c;
                // Bit i sits in byte i / 8 at position 7 - i % 8; for r = 1, c = 2, i = 16 is the
                // top bit of byte 2.
                assertEquals(mask.at(3 + r, 4 + c, 0), (bits[i / 8] >> (7 - i % 8)) & 1, r + "," + c);
            }
        }
        // widened to bytes by GeoRasterImage's mask image
        Vector<Integer> layers = new Vector<>();
        layers.add(0);
        // Samples of the mask image are 0 or 1, the same as the mask cells, read with x as the
        // column and y as the row.
        Raster img = new GeoRasterImage(gr).getMaskImage(0, 3, 4, 12, 17, layers, 0, 255, new long[4]).getData();
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 14; c++) {
                assertEquals(mask.at(3 + r, 4 + c, 0), img.getSample(c, r, 0));
            }
        }
        JGeometry point = new JGeometry(2001, 0, new double[] {ULT_ROW + 5, ULT_COL + 7}, null, null);
        assertEquals(mask.at(5, 7, 0), gr.getRasterObject().getBitmapMaskValue(0, 0, point));
    }

    @Test
    void levelOneWindowAfterGeneratePyramid() throws Exception {
        // Only the stored raster is needed; the object is reopened after the pyramid is built.
        testRaster();
        // The object is locked for update, its pyramid is generated, and it is written back to
        // GRF, since the change is made on a PL/SQL variable. The commit that follows makes it
        // visible to the new JGeoRaster.
        sql("declare gr sdo_georaster; begin select a.GEOR into gr from GRF a where a.GEOR.rasterid = 1 for update; "
            + "sdo_geor.generatePyramid(gr, 'rLevels=2'); update GRF a set a.GEOR = gr where a.GEOR.rasterid = 1; end;");
        conn.commit();
        JGeoRaster gr = new JGeoRaster(conn, "GRF_RDT", new NUMBER(1));
        assertEquals("DECREASE", gr.getMetadataObject().getRasterInfo().getPyramidType());
        assertEquals(2L, gr.getMetadataObject().getRasterInfo().getPyramidMaxLevel().longValue());
        // level 1 is 10 x 12 cells: blocks of 8 x 10 make four of them
        long[] window = new long[4];
        // The level-1 window is reported with the level-0 upper-left cell, (100, 200) to (109,
        // 211), not with a halved offset.
        byte[] bytes = gr.getRasterObject().getRasterSubset(1, 0, 0, 9, 11, "0,1,2", 3, "8BIT_U", "NONE", "BSQ", 75, window,
            null);
        assertArrayEquals(new long[] {ULT_ROW, ULT_COL, ULT_ROW + 9, ULT_COL + 11}, window);
        for (int b = 0; b < 3; b++) {
            for (int r = 0; r < 10; r++) {
                for (int c = 0; c < 12; c++) {
                    // Each level-1 cell must equal the level-0 cell at twice its row and column,
                    // for all three bands.
                    assertEquals(value(2 * r, 2 * c, b), bytes[(b * 10 + r) * 12 + c] & 0xFF);
                }
            }
        }
        // a geometry over level-0 cells 4..11 x 6..13 (cell space) covers level-1 cells 2..5 x 3..6
        bytes = gr.getRasterObject().getRasterSubset(1, new JGeometry(ULT_ROW + 4, ULT_COL + 6, ULT_ROW + 11,
            ULT_COL + 13, 0), "0", 1, "8BIT_U", "NONE", "BIP", 75, window, null);
        // Rows 4..11 halve to 2..5 and columns 6..13 to 3..6, reported again with the upper-left
        // offset.
        assertArrayEquals(new long[] {ULT_ROW + 2, ULT_COL + 3, ULT_ROW + 5, ULT_COL + 6}, window);
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                assertEquals(value(2 * (2 + r), 2 * (3 + c), 0), bytes[r * 4 + c] & 0xFF);
            }
        }
        // The blocks written for the pyramid levels must have MBRs that validate as well.
        assertTrue(gr.getRasterObject().validateBlockMBR());
    }

    /** Blocks of 8-bit BIP cells as a JPEG image (band b is image band b). */
    private static byte[] jpeg(byte[] cells, int rows, int cols, int bands) throws Exception {
        // Bands of this image's raster are read as red, green and blue whatever the byte order, so
        // cell band b becomes image band b.
        BufferedImage img = new BufferedImage(cols, rows, BufferedImage.TYPE_3BYTE_BGR);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                for (int b = 0; b < bands; b++) {
                    img.getRaster().setSample(c, r, b, cells[(r * cols + c) * bands + b] & 0xFF);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written at ImageIO's default JPEG quality, so decoded cells differ slightly from the
        // input.
        ImageIO.write(img, "jpeg", out);
        return out.toByteArray();
    }

    /** Blocks of 8-bit BIP cells (3 bands) as a lossless JPEG 2000 file, encoded with jj2000. */
    private byte[] jp2(byte[] cells, int rows, int cols, int bands) throws Exception {
        // A binary PPM holds 8-bit RGB pixels row by row, the same layout as 3-band BIP cells, so
        // the block is written unchanged after its header. Both files are overwritten for every
        // block.
        File ppm = new File(tmp, "block.ppm");
        try (OutputStream o = new FileOutputStream(ppm)) {
            o.write(("P6\n" + cols + " " + rows + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            o.write(cells);
        }
        File out = new File(tmp, "block.jp2");
        LosslessJpeg2000.encode(ppm, out);
        return Files.readAllBytes(out.toPath());
    }

    @Test
    void compressedBlocksAreDecoded() throws Exception {
        // Kinds and encoders are paired by index, and each kind is stored in turn as raster id 2,
        // with its compression named in the descriptor.
        String[] kinds = {"DEFLATE", "JPEG-F", "JP2-F"};
        BlockEncoder[] encoders = {(d, h, w, nb) -> deflate(d), JRasterFunctionsTest::jpeg, this::jp2};
        for (int k = 0; k < kinds.length; k++) {
            String d = "dimSize=(" + ROWS + "," + COLS + ",3) cellDepth=8BIT_U ultCoord=(0,0,0) compression=" + kinds[k]
                + " blocking=TRUE blocksize=(" + BR + "," + BC + ",3) interleaving=BIP ";
            JGeoRaster gr = store(2, d, ROWS, COLS, 3, BR, BC, 0, 0, 8, "BIP", null, null, JRasterFunctionsTest::smooth,
                encoders[k]);
            assertEquals(kinds[k], gr.getMetadataObject().getRasterInfo().getCompressionType());
            long[] window = new long[4];
            // Rows 3..17 and columns 4..21 span 15 x 18 cells and cross several compressed blocks.
            byte[] bytes = gr.getRasterObject().getRasterSubset(0, 3, 4, 17, 21, null, 3, "8BIT_U", "NONE", "BIP", 75,
                window, null);
            assertNotNull(bytes, kinds[k]);
            assertEquals(15 * 18 * 3, bytes.length);
            double error = 0;
            for (int r = 0; r < 15; r++) {
                for (int c = 0; c < 18; c++) {
                    for (int b = 0; b < 3; b++) {
                        int want = smooth(3 + r, 4 + c, b);
                        int got = bytes[(r * 18 + c) * 3 + b] & 0xFF;
                        error += Math.abs(want - got);
                        // DEFLATE and JP2-F are lossless and must match cell for cell; the JPEG
                        // kind must keep the mean error below 4.
                        if (!kinds[k].startsWith("JPEG")) {
                            assertEquals(want, got, kinds[k] + " " + r + "," + c + "," + b);
                        }
                    }
                }
            }
            assertTrue(error / (15 * 18 * 3) < 4, kinds[k] + " mean error " + error / (15 * 18 * 3));
        }
    }

    /** A smooth test pattern for lossy compression. */
    static int smooth(int r, int c, int b) {
        // No wrap-around here: the largest cell, at row 19, column 23, band 2, is 40 + 76 + 69 +
        // 60 = 245, which still fits in 8 bits.
        return 40 + r * 4 + c * 3 + b * 30;
    }

    /**
     * One deflate call writes into a buffer 64 bytes larger than the input, and the result is
     * trimmed to the n bytes written.
     */
    private static byte[] deflate(byte[] data) {
        java.util.zip.Deflater d = new java.util.zip.Deflater();
        d.setInput(data);
        d.finish();
        byte[] buf = new byte[data.length + 64];
        int n = d.deflate(buf);
        d.end();
        return java.util.Arrays.copyOf(buf, n);
    }

    @Test
    void reprojectionPutsAKnownPointWhereProj4jSays() throws Exception {
        // 60 x 80 cells of 0.01 degrees in EPSG:4326 from (10.0 E, 46.0 N), cell centres addressed;
        // values in 3 x 3 patches so that nearest neighbour keeps a point's patch
        Cell patches = (r, c, b) -> (r / 3) * 100 + c / 3;
        String d = "dimSize=(60,80,1) cellDepth=16BIT_U ultCoord=(0,0,0) compression=NONE blocking=TRUE "
            + "blocksize=(32,32,1) interleaving=BSQ ";
        // The first cell centre is at 10.005 E, 45.995 N, with steps of 0.01 and -0.01, so cell
        // (25, 40) has its centre at 10.0 + 0.01 * 40.5 = 10.405 and 46.0 - 0.01 * 25.5 = 45.745.
        double[] wf = {0.01, 0, 10.005, 0, -0.01, 45.995};
        // 60 x 80 cells of 16 bits in 32 x 32 blocks make two row blocks and three column blocks,
        // padded at the edges.
        JGeoRaster gr = store(3, d, 60, 80, 1, 32, 32, 0, 0, 16, "BSQ", wf, 4326, patches);
        GeoRasterImage image = new GeoRasterImage(gr);
        long[] outWindow = new long[4];
        // Reprojects all of level 0 to EPSG:3857; outWindow receives the output cell window, and
        // getOutArea its envelope in the target SRS.
        RenderedImage img = image.getReprojectedRasterImage(0, 0, 0, 59, 79, "EPSG:3857", 0, outWindow, null);
        assertNotNull(img);
        JGeometry area = image.getOutArea();
        assertEquals(3857, area.getSRID());
        double[] box = area.getMBR();
        long rows = outWindow[2] - outWindow[0] + 1;
        long cols = outWindow[3] - outWindow[1] + 1;
        assertEquals(rows, img.getHeight());
        assertEquals(cols, img.getWidth());
        // Output cell size in metres, from the envelope width and height divided by the output
        // columns and rows.
        double resX = (box[2] - box[0]) / cols;
        double resY = (box[3] - box[1]) / rows;

        ProjCoordinate p = new ProjCoordinate();
        new CoordinateTransformFactory().createTransform(new CRSFactory().createFromName("EPSG:4326"),
            new CRSFactory().createFromName("EPSG:3857")).transform(new ProjCoordinate(10.0 + 0.01 * 40.5, 46.0 - 0.01 * 25.5), p);
        // Output rows count down from the top of the envelope and columns from its left.
        int i = (int) Math.floor((box[3] - p.y) / resY);
        int j = (int) Math.floor((p.x - box[0]) / resX);
        // Cell (25, 40) is the centre of the 3 x 3 patch of rows 24..26 and columns 39..41, whose
        // value is 8 * 100 + 13 = 813. Nearest neighbour keeps that value even if the point moves
        // by one cell.
        assertEquals(patches.at(25, 40, 0), img.getData().getSample(j, i, 0));

        // the same through JRaster with the target SRS as srsName: 16-bit cells of the output window
        long[] window = new long[4];
        // The same reprojection through JRaster, as 16-bit cells, band-sequential, with NN
        // resampling, must give the same window as the image.
        byte[] bytes = gr.getRasterObject().getReprojectedRasterSubset(0, 0, 0, 59, 79, "NN", "EPSG:3857", 1, "16BIT_U",
            "NONE", "BSQ", 75, 0, window, null);
        assertArrayEquals(outWindow, window);
        assertEquals(rows * cols * 2, bytes.length);
        // The output cell is found at the same row and column as in the image and read big-endian
        // from its 2 bytes.
        int at = (int) (i * cols + j) * 2;
        assertEquals(patches.at(25, 40, 0), ((bytes[at] & 0xFF) << 8) | (bytes[at + 1] & 0xFF));
        assertEquals(3857, gr.getRasterObject().getOutArea().getSRID());

        // cell values at points in model space, in the raster's SRS and in another one
        JGeometry lonLat = new JGeometry(2001, 4326, new double[] {10.0 + 0.01 * 40.5, 46.0 - 0.01 * 25.5}, null, null);
        assertEquals(patches.at(25, 40, 0), gr.getRasterObject().getCellValue(lonLat, 0, 0), 0);
        JGeometry mercator = new JGeometry(2001, 3857, new double[] {p.x, p.y}, null, null);
        // The point in 3857 must be transformed back into the raster's 4326 to land on the same
        // cell.
        assertEquals(patches.at(25, 40, 0), gr.getRasterObject().getCellValue(mercator, 0, 0), 0);

        // the footprint in model coordinates
        PreparedStatement ps = conn.prepareStatement("select sdo_geor.generateSpatialExtent(a.GEOR) from GRF a "
            + "where a.GEOR.rasterid = 3");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        JGeometry extent = JGeometry.load((STRUCT) rs.getObject(1));
        ps.close();
        assertEquals(4326, extent.getSRID());
        // The extent runs from cell edges, half a cell beyond the centres: 80 columns of 0.01 give
        // 10.0 to 10.8, and 60 rows give 45.4 to 46.0.
        assertArrayEquals(new double[] {10.0, 45.4, 10.8, 46.0}, extent.getMBR(), 1e-9);
    }
}
