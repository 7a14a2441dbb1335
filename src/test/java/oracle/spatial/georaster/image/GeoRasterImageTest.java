/*
 * Stores synthetic rasters through JGeoRaster and checks the images that GeoRasterImage renders
 * from them, pixel by pixel, against the function that produced the cells. A Spec describes a
 * raster's size, bands, cell depth, interleaving, blocking, compression and metadata edits.
 * table() creates the GeoRaster table and its raster data table, and store() writes the metadata
 * and level-0 blocks, packing cells with pack() and compressing them with deflate() or jpeg().
 * Tests then request windows, band lists, masks, colormaps, nodata mappings or reprojections and
 * compare the results with assertRGB or assertSamples. Each test opens its own connection before
 * it runs and closes it afterwards.
 */
package oracle.spatial.georaster.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.StandInDatabase;
import oracle.spatial.georaster.SubLayerInfo;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Images drawn by GeoRasterImage from rasters stored through the library in the database stand-in. */
class GeoRasterImageTest {
    /**
     * Database name passed to StandInDatabase.connect for every test.
     */
    static final String DB = "GEORASTERIMAGETEST";

    /**
     * Per-test connection used by sql(), table(), store() and masked().
     */
    private Connection conn;

    /** The value of a cell: row, column and band (0-based). */
    interface Cell {
        /**
         * Returns a double, so one interface serves integer, signed and real cell depths. pack()
         * truncates the value for integer depths.
         */
        double at(int row, int col, int band);
    }

    /** A raster to store: size, cells, layout of its blocks and metadata changes. */
    static final class Spec {
        /**
         * Zero block rows or columns means one block covering the whole raster: store() writes it
         * with blocking=FALSE.
         */
        int rows;
        int cols;
        int bands = 1;
        /**
         * These defaults are replaced by the constructor for bands and depth. Interleaving and
         * compression change only through the setters.
         */
        String depth = "8BIT_U";
        String interleaving = "BSQ";
        String compression = "NONE";
        int blockRows;
        int blockCols;
        Cell cell;
        /**
         * Called on the metadata after init and before any block is stored. The default does
         * nothing.
         */
        Consumer<JGeoRasterMeta> meta = m -> { };

        Spec(int rows, int cols, int bands, String depth, Cell cell) {
            this.rows = rows;
            this.cols = cols;
            this.bands = bands;
            this.depth = depth;
            this.cell = cell;
        }

        /**
         * The setters return this so a Spec can be built in one chained expression.
         */
        Spec interleaving(String il) {
            interleaving = il;
            return this;
        }

        Spec blocks(int r, int c) {
            blockRows = r;
            blockCols = c;
            return this;
        }

        Spec compression(String c) {
            compression = c;
            return this;
        }

        Spec meta(Consumer<JGeoRasterMeta> m) {
            meta = m;
            return this;
        }
    }

    @BeforeEach
    void open() throws Exception {
        conn = StandInDatabase.connect(DB);
    }

    @AfterEach
    void close() throws Exception {
        conn.close();
    }

    private void sql(String s) throws SQLException {
        // Used for DDL, inserts and anonymous PL/SQL blocks alike.
        CallableStatement cs = conn.prepareCall(s);
        cs.execute();
        cs.close();
    }

    /** Table t (ID, GEOR) and its RDT t_RDT, with initialised GeoRaster objects of the ids. */
    private void table(String t, int... rids) throws SQLException {
        for (String name : new String[] {t, t + "_RDT"}) {
            // Dropping both tables first lets a test rerun against a database that still holds
            // them.
            try {
                sql("drop table " + name);
            } catch (SQLException e) {
                // not there yet
            }
        }
        sql("create table " + t + " (ID number, GEOR sdo_georaster)");
        sql("create table " + t + "_RDT of sdo_raster");
        for (int rid : rids) {
            // Each rid becomes both the row's ID and the raster ID inside t_RDT, which store() and
            // JGeoRaster rely on to find the object again.
            sql("insert into " + t + " values (" + rid + ", sdo_geor.init('" + t + "_RDT', " + rid + "))");
        }
        conn.commit();
    }

    /** Stores the metadata and the level-0 blocks of the spec as GeoRaster rid of table t. */
    private JGeoRaster store(String t, int rid, Spec s) throws Exception {
        // Refers to the raster by its data table and raster ID, which table() must already have
        // initialised.
        JGeoRaster gr = new JGeoRaster(conn, t + "_RDT", new NUMBER(rid));
        // Without blocking, the single block spans the whole raster.
        int br = s.blockRows > 0 ? s.blockRows : s.rows;
        int bc = s.blockCols > 0 ? s.blockCols : s.cols;
        String blocking = s.blockRows > 0 ? "blocking=TRUE blocksize=(" + br + "," + bc + "," + s.bands + ") "
            : "blocking=FALSE ";
        // The metadata string sets size, depth, compression, blocking and interleaving, all of
        // which must match the bytes pack() produces below.
        gr.getMetadataObject().init(21001, "dimSize=(" + s.rows + "," + s.cols + "," + s.bands + ") cellDepth="
            + s.depth + " ultCoord=(0,0,0) compression=" + s.compression + " " + blocking + "interleaving="
            + s.interleaving + " rLevel=0");
        s.meta.accept(gr.getMetadataObject());
        // The loop bound i*br < rows includes a partial last block. For 10 rows in blocks of 4, i
        // runs 0, 1, 2 and the last block holds rows 8 to 11, where pack() pads rows 10 and 11
        // with zeros.
        for (int i = 0; i * br < s.rows; i++) {
            for (int j = 0; j * bc < s.cols; j++) {
                byte[] cells = pack(s, i * br, j * bc, br, bc);
                if (s.compression.equals("DEFLATE")) {
                    // DEFLATE stores the zlib-compressed packed bytes. JPEG-F discards them and
                    // stores a JPEG file built from the cells instead. Any other compression name
                    // stores the packed bytes as they are.
                    cells = deflate(cells);
                } else if (s.compression.equals("JPEG-F")) {
                    cells = jpeg(s, i * br, j * bc, br, bc);
                }
                BLOB blob = gr.getRasterObject().initRasterBlock(0, 0, i, j,
                    new JGeometry(i * br, j * bc, i * br + br - 1, j * bc + bc - 1, 0));
                gr.getRasterObject().storeRasterBlock(cells, blob);
            }
        }
        // The metadata is written back only after all blocks are stored, and the commit makes both
        // visible to later reads.
        gr.storeToDB();
        conn.commit();
        return gr;
    }

    private GeoRasterImage image(String t, Spec s) throws Exception {
        table(t, 1);
        // Every single-raster test uses raster ID 1 in its own table.
        return store(t, 1, s).getGeoRasterImageObject();
    }

    static int bits(String depth) {
        // Depths of one digit, such as 1BIT, 2BIT and 4BIT, give that digit as the bit count.
        return depth.startsWith("64") ? 64 : depth.startsWith("32") ? 32 : depth.startsWith("16") ? 16
            : depth.startsWith("8") ? 8 : depth.charAt(0) - '0';
    }

    /** The cells of a block of br x bc cells at (r0, c0), in the spec's interleaving and cell depth. */
    static byte[] pack(Spec s, int r0, int c0, int br, int bc) {
        int bits = bits(s.depth);
        // Rounds up to whole bytes. Five 2-bit cells take 10 bits and so 2 bytes.
        byte[] out = new byte[(int) (((long) br * bc * s.bands * bits + 7) / 8)];
        for (int r = 0; r < br; r++) {
            for (int c = 0; c < bc; c++) {
                for (int b = 0; b < s.bands; b++) {
                    // BIP orders by row, column, band; BIL by row, band, column; BSQ, the
                    // fallback, by band, row, column. In BIL, for example, with 3 bands and 4
                    // columns, cell (r=1, c=2, b=0) is at index (1*3+0)*4+2 = 14.
                    long i = s.interleaving.equals("BIP") ? ((long) r * bc + c) * s.bands + b
                        : s.interleaving.equals("BIL") ? ((long) r * s.bands + b) * bc + c
                        : ((long) b * br + r) * bc + c;
                    // Cells outside the raster, in padded edge blocks, are stored as 0.
                    double v = r0 + r < s.rows && c0 + c < s.cols ? s.cell.at(r0 + r, c0 + c, b) : 0;
                    // Real depths store IEEE bit patterns. Integer depths truncate the value, and
                    // a negative value leaves two's-complement low bytes, so -100000 at 32 bits is
                    // stored as its four low-order bytes.
                    long raw = s.depth.equals("32BIT_REAL") ? Float.floatToIntBits((float) v)
                        : s.depth.equals("64BIT_REAL") ? Double.doubleToLongBits(v) : (long) v;
                    if (bits < 8) {
                        long bit = i * bits;
                        // Sub-byte cells are packed from the most significant bit down. For a
                        // 2-bit cell at index 1, bit is 2 and the value shifts left by 8-2-2 = 4,
                        // landing in bits 5 and 4 of byte 0. The OR keeps the neighbouring cells
                        // already written.
                        out[(int) (bit / 8)] |= (byte) (raw << (8 - bits - bit % 8));
                    } else {
                        // Multi-byte cells are written big-endian, filling the last byte first and
                        // shifting raw right each time. The 16-bit value 6000 (0x1770) becomes the
                        // bytes 0x17, 0x70.
                        for (int k = bits / 8 - 1; k >= 0; k--, raw >>= 8) {
                            out[(int) (i * (bits / 8) + k)] = (byte) raw;
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * A default Deflater writes the zlib format, header included.
     */
    static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Drains the compressor in 4 KB chunks until all input is consumed and the stream is
        // finished.
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        return out.toByteArray();
    }

    /** A block of 8-bit cells of one or three bands as a JPEG file, image band b being cell band b. */
    static byte[] jpeg(Spec s, int r0, int c0, int br, int bc) throws Exception {
        // Only 1 or 3 bands are supported. Any band count other than 1 gets a three-band image,
        // and the 8-bit sample type limits cells to 0-255.
        BufferedImage im = new BufferedImage(bc, br, s.bands == 1 ? BufferedImage.TYPE_BYTE_GRAY
            : BufferedImage.TYPE_3BYTE_BGR);
        for (int r = 0; r < br; r++) {
            for (int c = 0; c < bc; c++) {
                for (int b = 0; b < s.bands; b++) {
                    // As in pack(), cells beyond the raster edge are written as 0.
                    im.getRaster().setSample(c, r, b, r0 + r < s.rows && c0 + c < s.cols ? s.cell.at(r0 + r, c0 + c, b) : 0);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "jpeg", out);
        return out.toByteArray();
    }

    static int rgb(int r, int g, int b) {
        // Packs the values as opaque ARGB, matching what BufferedImage.getRGB returns.
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Bands of one cell differ by 50 modulo 256, so cell band b+1 is always band b plus 50.
     * reprojectedImage relies on this.
     */
    static Cell rgbCells = (r, c, b) -> (r * 16 + c * 3 + b * 50) & 0xFF;

    /** The colours of the image are the three bands of the cells of the window at (r0, c0). */
    static void assertRGB(RenderedImage im, int r0, int c0, Cell cell, int red, int green, int blue) {
        // Only BufferedImage offers getRGB, so the caller must pass one.
        BufferedImage bi = (BufferedImage) im;
        for (int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                int expected = rgb((int) cell.at(r0 + y, c0 + x, red), (int) cell.at(r0 + y, c0 + x, green),
                    (int) cell.at(r0 + y, c0 + x, blue));
                // The values are compared as hex strings, so a failure shows readable ARGB digits.
                assertEquals(Integer.toHexString(expected), Integer.toHexString(bi.getRGB(x, y)), "at " + x + "," + y);
            }
        }
    }

    /** The samples of band b of the image are band cb of the cells of the window at (r0, c0). */
    static void assertSamples(RenderedImage im, int b, int r0, int c0, Cell cell, int cb, double tolerance) {
        // getData copies the whole image into one Raster, so tiled images compare as well.
        Raster d = im.getData();
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                assertEquals(cell.at(r0 + y, c0 + x, cb), d.getSampleDouble(x, y, b), tolerance,
                    "band " + b + " at " + x + "," + y);
            }
        }
    }

    @Test
    void rgbWindowAcrossBlocksInEachInterleaving() throws Exception {
        for (String il : new String[] {"BSQ", "BIL", "BIP"}) {
            GeoRasterImage gri = image("RGB8_" + il, new Spec(10, 9, 3, "8BIT_U", rgbCells).interleaving(il).blocks(4, 4));
            // With no default bands in the metadata, red and blue are the first and third bands.
            // These getters count bands from 1, while assertRGB takes 0-based bands.
            assertEquals(1, gri.getRed());
            assertEquals(3, gri.getBlue());
            long[] window = new long[4];
            // The arguments are pyramid level, then the start row and column, then the end row and
            // column, all inclusive. Rows 2 to 7 and columns 3 to 8 give a 6x6 image that crosses
            // four of the 4x4 blocks.
            RenderedImage im = gri.getRasterImage(0, 2, 3, 7, 8, window);
            assertEquals(6, im.getWidth());
            assertEquals(6, im.getHeight());
            // The window array receives the cell window actually read, in the same order as the
            // arguments.
            assertArrayEquals(new long[] {2, 3, 7, 8}, window);
            assertRGB(im, 2, 3, rgbCells, 0, 1, 2);
            // a window past the edge is clipped to the raster
            im = gri.getRasterImage(0, 8, 7, 20, 20, window);
            // Rows 8 to 20 are cut to 8 to 9 and columns 7 to 20 to 7 to 8, leaving 2x2.
            assertEquals(2, im.getWidth());
            assertEquals(2, im.getHeight());
            assertRGB(im, 8, 7, rgbCells, 0, 1, 2);
        }
    }

    @Test
    void defaultAndChosenBands() throws Exception {
        GeoRasterImage gri = image("BANDS", new Spec(5, 6, 3, "8BIT_U", rgbCells).meta(m -> {
            // The default bands are 1-based, so red 3, green 1 and blue 2 render as cell bands 2,
            // 0 and 1 below.
            m.getObjectInfo().setDefaultRed(Long.valueOf(3));
            m.getObjectInfo().setDefaultGreen(Long.valueOf(1));
            m.getObjectInfo().setDefaultBlue(Long.valueOf(2));
        }));
        assertEquals(3, gri.getRed());
        assertEquals(1, gri.getGreen());
        assertEquals(2, gri.getBlue());
        assertRGB(gri.getRasterImage(0), 0, 0, rgbCells, 2, 0, 1);

        // The setters override the metadata defaults, again counting from 1.
        gri.setRed(2);
        gri.setGreen(3);
        gri.setBlue(1);
        assertRGB(gri.getRasterImage(0, 1, 1, 3, 4, new long[4]), 1, 1, rgbCells, 1, 2, 0);

        // one band for all three: a gray image of that band
        gri.setRed(2);
        gri.setGreen(2);
        gri.setBlue(2);
        RenderedImage im = gri.getRasterImage(0, 1, 1, 3, 4, new long[4]);
        // When all three choices name one band, the image has a single band rather than three
        // equal ones.
        assertEquals(1, im.getSampleModel().getNumBands());
        assertSamples(im, 0, 1, 1, rgbCells, 1, 0);
    }

    @Test
    void windowByGeometryAndWholeLevel() throws Exception {
        GeoRasterImage gri = image("GEOM", new Spec(10, 9, 3, "8BIT_U", rgbCells).blocks(4, 4));
        long[] window = new long[4];
        // The geometry is a rectangle in cell space, with the same corners as the numeric window
        // in the previous test.
        RenderedImage im = gri.getRasterImage(0, new JGeometry(2, 3, 7, 8, 0), window);
        assertArrayEquals(new long[] {2, 3, 7, 8}, window);
        assertRGB(im, 2, 3, rgbCells, 0, 1, 2);

        im = gri.getRasterImage(0);
        assertEquals(9, im.getWidth());
        // Requesting a whole level returns every cell: 9 columns wide and 10 rows high.
        assertEquals(10, im.getHeight());
        assertRGB(im, 0, 0, rgbCells, 0, 1, 2);
    }

    @Test
    void pyramidLevel() throws Exception {
        table("PYRAMID", 1);
        JGeoRaster gr = store("PYRAMID", 1, new Spec(10, 9, 3, "8BIT_U", rgbCells).blocks(4, 4));
        // The GeoRaster row is locked with for update, given a level-1 pyramid, and written back
        // to the same row.
        sql("declare gr sdo_georaster; begin select a.GEOR into gr from PYRAMID a where a.ID = 1 for update; "
            + "sdo_geor.generatePyramid(gr, 'rLevels=1'); update PYRAMID a set a.GEOR = gr where a.ID = 1; end;");
        conn.commit();
        // Reloads the metadata so the object knows about the new pyramid level.
        gr.loadFromDB();
        GeoRasterImage gri = gr.getGeoRasterImageObject();
        // level 1 cell (r, c) is level 0 cell (2r, 2c)
        Cell level1 = (r, c, b) -> rgbCells.at(2 * r, 2 * c, b);
        RenderedImage im = gri.getRasterImage(1);
        assertEquals(4, im.getWidth());
        // Level 1 of the 10x9 raster is 5 rows by 4 columns.
        assertEquals(5, im.getHeight());
        assertRGB(im, 0, 0, level1, 0, 1, 2);
        long[] window = new long[4];
        assertRGB(gri.getRasterImage(1, 1, 2, 9, 9, window), 1, 2, level1, 0, 1, 2);
        // Rows 1 to 9 and columns 2 to 9 are clipped to level 1's last row 4 and column 3.
        assertArrayEquals(new long[] {1, 2, 4, 3}, window);
    }

    @Test
    void gray16Window() throws Exception {
        // The largest cell, at row 9 and column 7, is 54000+9100 = 63100, which fits in unsigned
        // 16 bits.
        Cell cells = (r, c, b) -> r * 6000 + c * 1300;
        GeoRasterImage gri = image("GRAY16", new Spec(10, 8, 1, "16BIT_U", cells));
        RenderedImage im = gri.getRasterImage(0, 3, 2, 9, 7, new long[4]);
        assertEquals(DataBuffer.TYPE_USHORT, im.getSampleModel().getDataType());
        assertEquals(6, im.getWidth());
        assertEquals(7, im.getHeight());
        // Rows 3 to 9 and columns 2 to 7 give 7 rows by 6 columns, and the 16-bit values come back
        // exactly.
        assertSamples(im, 0, 3, 2, cells, 0, 0);
    }

    private static Consumer<JGeoRasterMeta> colormap(double[] values, int[] red, int[] green, int[] blue) {
        return m -> {
            GeorColormap cm = new GeorColormap();
            // Cell values are given with red, green and blue arrays of the same length. The fifth
            // argument is left null.
            cm.setColormapEntries(values, red, green, blue, null);
            SubLayerInfo layer = m.getLayerInfo().initSubLayer();
            // Sub-layer 1 belongs to the raster's single band, so its colour table applies to that
            // band.
            layer.setLayerNumber(Integer.valueOf(1));
            layer.setColormap(cm);
        };
    }

    @Test
    void colormappedWindow() throws Exception {
        // entries 0 red, 10 green, 20 blue; cells between entries take the colour of the entry below
        Cell cells = (r, c, b) -> (r * 5 + c) % 21;
        GeoRasterImage gri = image("CMAP8", new Spec(6, 5, 1, "8BIT_U", cells)
            .meta(colormap(new double[] {0, 10, 20}, new int[] {255, 0, 0}, new int[] {0, 255, 0}, new int[] {0, 0, 255})));
        assertTrue(gri.hasColormap());
        // Rows 1 to 5 and columns 0 to 4 give a 5x5 window.
        BufferedImage im = (BufferedImage) gri.getRasterImage(0, 1, 0, 5, 4, new long[4]);
        assertTrue(im.getColorModel() instanceof IndexColorModel);
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                double v = cells.at(1 + y, x, 0);
                // Cells 0 to 9 take entry 0 (red), 10 to 19 take entry 10 (green), and 20 takes
                // blue.
                int expected = v < 10 ? rgb(255, 0, 0) : v < 20 ? rgb(0, 255, 0) : rgb(0, 0, 255);
                assertEquals(expected, im.getRGB(x, y), "cell " + v);
            }
        }
    }

    @Test
    void colormapOfTheObjectLayer() throws Exception {
        Cell cells = (r, c, b) -> (r + c) % 2;
        GeoRasterImage gri = image("CMAPOBJ", new Spec(3, 3, 1, "8BIT_U", cells).meta(m -> {
            GeorColormap cm = new GeorColormap();
            cm.setColormapEntries(new double[] {0, 1}, new int[] {9, 200}, new int[] {8, 100}, new int[] {7, 0}, null);
            SubLayerInfo object = new SubLayerInfo();
            object.setLayerNumber(Integer.valueOf(0));
            object.setColormap(cm);
            // The object layer is numbered 0 and holds the colour table, while band 1's own
            // sub-layer has none.
            m.getLayerInfo().setObjectLayer(object);
            // band 1 has a layer of its own without a colour table
            m.getLayerInfo().initSubLayer().setLayerNumber(Integer.valueOf(1));
        }));
        BufferedImage im = (BufferedImage) gri.getRasterImage(0);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // Cells equal to 0 take the entry for 0, (9,8,7), and cells equal to 1 take the
                // entry for 1, (200,100,0).
                assertEquals((x + y) % 2 == 0 ? rgb(9, 8, 7) : rgb(200, 100, 0), im.getRGB(x, y));
            }
        }
        // no band chosen: no band layer, the object layer's table
        gri.setRed(0);
        gri.setGreen(0);
        gri.setBlue(0);
        // With no bands chosen, hasColormap still reports the object layer's table.
        assertTrue(gri.hasColormap());
    }

    @Test
    void colormapOf16BitCellsAbove32767() throws Exception {
        // 40000 and 65535 exceed Short.MAX_VALUE, so reading the cells as signed shorts would miss
        // their entries.
        double[] values = {1000, 30000, 40000, 65535};
        Cell cells = (r, c, b) -> values[(r + c) % 4];
        GeoRasterImage gri = image("CMAP16", new Spec(3, 4, 1, "16BIT_U", cells)
            .meta(colormap(values, new int[] {10, 20, 30, 40}, new int[] {1, 2, 3, 4}, new int[] {5, 6, 7, 8})));
        BufferedImage im = (BufferedImage) gri.getRasterImage(0);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                int k = (y + x) % 4;
                // Entry k has red 10*(k+1), green k+1 and blue k+5, matching the arrays given to
                // colormap().
                assertEquals(rgb(10 * (k + 1), k + 1, k + 5), im.getRGB(x, y));
            }
        }
    }

    @Test
    void colormapOf32BitCells() throws Exception {
        // With 32BIT_S, the negative value is stored as two's complement by pack() and must still
        // match its entry.
        double[] values = {-100000, 0, 100000};
        Cell cells = (r, c, b) -> values[(r + c) % 3];
        GeoRasterImage gri = image("CMAP32", new Spec(3, 3, 1, "32BIT_S", cells)
            .meta(colormap(values, new int[] {255, 0, 0}, new int[] {0, 255, 0}, new int[] {0, 0, 255})));
        BufferedImage im = (BufferedImage) gri.getRasterImage(0);
        int[] colours = {rgb(255, 0, 0), rgb(0, 255, 0), rgb(0, 0, 255)};
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // Cell (y, x) holds values[(y+x)%3], so it must take colour (y+x)%3.
                assertEquals(colours[(y + x) % 3], im.getRGB(x, y));
            }
        }
    }

    @Test
    void grayscaleLayer() throws Exception {
        // Cells run from 0 to 150 in steps of 10.
        Cell cells = (r, c, b) -> (r * 4 + c) * 10;
        GeoRasterImage gri = image("GRAYSCALE", new Spec(4, 4, 1, "8BIT_U", cells).meta(m -> {
            GeorGrayscale gs = new GeorGrayscale();
            gs.setGrayscaleEntries(new double[] {0, 50, 100}, new int[] {255, 128, 0});
            SubLayerInfo layer = m.getLayerInfo().initSubLayer();
            layer.setLayerNumber(Integer.valueOf(1));
            layer.setGrayscale(gs);
        }));
        assertTrue(gri.hasGrayscale());
        // Rows 0 to 2 and columns 0 to 3 give 3 rows by 4 columns.
        BufferedImage im = (BufferedImage) gri.getRasterImage(0, 0, 0, 2, 3, new long[4]);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                double v = cells.at(y, x, 0);
                // Like the colormap, each cell takes the gray of the highest entry not above it: 0
                // to 49 give 255, 50 to 99 give 128, and 100 and above give 0.
                int g = v < 50 ? 255 : v < 100 ? 128 : 0;
                assertEquals(rgb(g, g, g), im.getRGB(x, y), "cell " + v);
            }
        }
    }

    @Test
    void deflateRaster() throws Exception {
        GeoRasterImage gri = image("DEFLATE", new Spec(10, 9, 3, "8BIT_U", rgbCells).blocks(4, 4).compression("DEFLATE"));
        // decoded by the database
        assertRGB(gri.getRasterImage(0, 2, 3, 7, 8, new long[4]), 2, 3, rgbCells, 0, 1, 2);
        // fetched compressed and inflated here
        assertRGB(gri.getRasterImage(0, 2, 3, 7, 8, "DEFLATE", 75, new long[4]), 2, 3, rgbCells, 0, 1, 2);
        // Same as above for the whole level instead of a window.
        assertRGB(gri.getRasterImage(0, "DEFLATE", 75), 0, 0, rgbCells, 0, 1, 2);
    }

    @Test
    void jpegWindowsDecodedHere() throws Exception {
        // The largest value is 40+60+69+60 = 229, so all cells fit 8 bits. The smooth gradients
        // keep JPEG error within the tolerance of 12.
        Cell smooth = (r, c, b) -> 40 + r * 4 + c * 3 + b * 30;
        for (String il : new String[] {"BSQ", "BIP"}) {
            GeoRasterImage gri = image("JPEG_" + il, new Spec(16, 24, 3, "8BIT_U", smooth).interleaving(il));
            for (String mode : new String[] {"JPEG-F", "JPEG-B"}) {
                // The raster itself is stored uncompressed. Only the fetched window is
                // JPEG-encoded.
                RenderedImage im = gri.getRasterImage(0, 0, 0, 15, 23, mode, 90, new long[4]);
                assertNotNull(im, mode);
                for (int b = 0; b < 3; b++) {
                    assertSamples(im, b, 0, 0, smooth, b, 12);
                }
            }
        }
    }

    @Test
    void jpegBlocks() throws Exception {
        Cell smooth = (r, c, b) -> 40 + r * 4 + c * 3 + b * 30;
        for (int bands : new int[] {1, 3}) {
            // 16x16 cells in four 8x8 blocks, each stored as a JPEG file by store().
            GeoRasterImage gri = image("JPEGBLOCKS" + bands, new Spec(16, 16, bands, "8BIT_U", smooth).blocks(8, 8)
                .compression("JPEG-F"));
            // decoded by the database, and decoded here
            RenderedImage plain = gri.getRasterImage(0, 2, 3, 13, 14, new long[4]);
            RenderedImage jpegF = gri.getRasterImage(0, 2, 3, 13, 14, "JPEG-F", 90, new long[4]);
            RenderedImage jpegB = gri.getRasterImage(0, 2, 3, 13, 14, "JPEG-B", 90, new long[4]);
            for (int b = 0; b < bands; b++) {
                assertSamples(plain, b, 2, 3, smooth, b, 12);
                assertSamples(jpegF, b, 2, 3, smooth, b, 12);
                assertSamples(jpegB, b, 2, 3, smooth, b, 12);
            }
        }
    }

    @Test
    void jpegOfABandListHasItsBands() throws Exception {
        Cell smooth = (r, c, b) -> 40 + r * 4 + c * 3 + b * 30;
        GeoRasterImage gri = image("JPEG_LIST", new Spec(16, 16, 3, "8BIT_U", smooth));
        // All three colour choices name one band, which alone would give a gray image.
        gri.setRed(1);
        gri.setGreen(1);
        gri.setBlue(1);
        // The explicit band list overrides those choices and returns three bands in list order.
        RenderedImage im = gri.getRasterImage(0, 0, 0, 15, 15, "0,1,2", "JPEG-F", 90, new long[4]);
        assertEquals(3, im.getSampleModel().getNumBands());
        for (int b = 0; b < 3; b++) {
            assertSamples(im, b, 0, 0, smooth, b, 12);
        }
    }

    /** Raster 1 of table t with the 1-bit raster 2 of that table as bitmap mask of the layer. */
    private GeoRasterImage masked(String t, Spec s, Cell mask, int layer) throws Exception {
        table(t, 1, 2);
        JGeoRaster gr = store(t, 1, s);
        // The mask is a 1-bit single-band raster of the same size, stored as raster 2 of the same
        // table.
        JGeoRaster m = store(t, 2, new Spec(s.rows, s.cols, 1, "1BIT", mask));
        gr.getRasterObject().setBitmapMask(layer, m, null);
        conn.commit();
        // Reloads the metadata so the new bitmap mask is visible before the assertion.
        gr.loadFromDB();
        assertTrue(gr.getMetadataObject().hasBitmapMask(layer));
        return gr.getGeoRasterImageObject();
    }

    /**
     * 1 on and below the diagonal (row >= col), 0 above it.
     */
    static Cell diagonalMask = (r, c, b) -> r >= c ? 1 : 0;

    @Test
    void maskImageAndMaskedImage() throws Exception {
        // the mask of band 2 (layer 2)
        GeoRasterImage gri = masked("MASKED", new Spec(8, 8, 3, "8BIT_U", rgbCells), diagonalMask, 2);
        // Masks are requested for layer 2, the layer that received the mask.
        Vector<Integer> layers = new Vector<>();
        layers.add(Integer.valueOf(2));
        for (String compression : new String[] {"NONE", "DEFLATE"}) {
            BufferedImage mask = (BufferedImage) (compression.equals("NONE")
                ? gri.getMaskImage(0, 1, 2, 6, 7, layers, 20, 230, new long[4])
                : gri.getMaskImage(0, 1, 2, 6, 7, layers, 20, 230, compression, new long[4]));
            // Rows 1 to 6 and columns 2 to 7 make a 6x6 mask image.
            assertEquals(6, mask.getWidth());
            for (int y = 0; y < 6; y++) {
                for (int x = 0; x < 6; x++) {
                    int in = (int) diagonalMask.at(1 + y, 2 + x, 0);
                    assertEquals(in, mask.getRaster().getSample(x, y, 0));
                    int g = in == 1 ? 230 : 20;
                    // The two numbers passed after the layers colour mask 0 cells (20) and mask 1
                    // cells (230) as grays.
                    assertEquals(rgb(g, g, g), mask.getRGB(x, y));
                }
            }

            // the raster with the mask's colours as alpha
            RenderedImage im = compression.equals("NONE")
                ? gri.getRasterImageWithMask(0, 1, 2, 6, 7, null, 0, 255, new long[4])
                : gri.getRasterImageWithMask(0, 1, 2, 6, 7, null, 0, 200, compression, 75, new long[4]);
            assertNotNull(im, compression);
            // The image has three colour bands followed by an alpha band.
            assertEquals(4, im.getSampleModel().getNumBands());
            for (int b = 0; b < 3; b++) {
                assertSamples(im, b, 1, 2, rgbCells, b, 0);
            }
            int inside = compression.equals("NONE") ? 255 : 200;
            // Alpha is the mask value times the number passed after 0: 255 uncompressed and 200
            // with DEFLATE.
            assertSamples(im, 3, 1, 2, (r, c, b) -> diagonalMask.at(r, c, b) * inside, 0, 0);
        }
    }

    @Test
    void maskedImageOf16BitCells() throws Exception {
        Cell cells = (r, c, b) -> r * 4000 + c * 100;
        GeoRasterImage gri = masked("MASKED16", new Spec(6, 6, 1, "16BIT_U", cells), diagonalMask, 0);
        // Passes 0 as the mask layer when calling masked(), so the bitmap mask belongs to layer 0,
        // the whole raster object.
        RenderedImage im = gri.getRasterImageWithMask(0, 0, 0, 5, 5, null, 0, 255, new long[4]);
        assertNotNull(im);
        assertSamples(im, 0, 0, 0, cells, 0, 0);
        // For 16-bit cells, an opaque alpha is 65535, the full range of the band.
        assertSamples(im, 1, 0, 0, (r, c, b) -> diagonalMask.at(r, c, b) * 65535, 0, 0);
    }

    @Test
    void nodataReplacedAndTransparent() throws Exception {
        // Cells run from 0 to 5.
        Cell cells = (r, c, b) -> (r + c) % 6;
        GeoRasterImage gri = image("NODATA8", new Spec(5, 5, 1, "8BIT_U", cells));
        // Value 5 becomes 99 and is made transparent.
        assertTrue(gri.addNodataMapping(5, Double.valueOf(99), true));
        // Values from 1 up to, but not including, 3 become 77 and stay opaque, as the expected
        // values below show.
        assertTrue(gri.addNodataMapping(1, 3, Double.valueOf(77), false));
        // The alpha band added for transparency brings the total to two bands.
        assertEquals(2, gri.getTotalBandNumber());
        RenderedImage im = gri.getRasterImage(0);
        assertSamples(im, 0, 0, 0, (r, c, b) -> {
            double v = cells.at(r, c, b);
            return v == 5 ? 99 : v >= 1 && v < 3 ? 77 : v;
        }, 0, 0);
        // Alpha is 0 only where the original cell was 5, not where a replaced value happens to
        // equal 5.
        assertSamples(im, 1, 0, 0, (r, c, b) -> cells.at(r, c, b) == 5 ? 0 : 255, 0, 0);
    }

    @Test
    void nodataOfSigned16BitCellsKeepsOtherCellsOpaque() throws Exception {
        // Cells run from -3000 to 3000, so the zero diagonal is nodata while negative cells must
        // stay opaque.
        Cell cells = (r, c, b) -> (r - c) * 1000;
        GeoRasterImage gri = image("NODATA16S", new Spec(4, 4, 1, "16BIT_S", cells));
        // A null replacement keeps the cell value and only makes it transparent.
        gri.addNodataMapping(0, null, true);
        BufferedImage im = (BufferedImage) gri.getRasterImage(0);
        assertSamples(im, 0, 0, 0, cells, 0, 0);
        // opaque is the largest signed 16-bit value, which the colour model takes as alpha 255
        assertSamples(im, 1, 0, 0, (r, c, b) -> r == c ? 0 : Short.MAX_VALUE, 0, 0);
        assertEquals(255, im.getColorModel().getAlpha(new short[] {0, Short.MAX_VALUE}));
    }

    @Test
    void nodataOf2And4BitCells() throws Exception {
        // A width of 5 makes rows of 10 bits, so rows do not start on byte boundaries. A width of
        // 8 keeps them aligned.
        for (int width : new int[] {8, 5}) {
            Cell two = (r, c, b) -> (r + c) % 4;
            GeoRasterImage gri = image("NODATA2_" + width, new Spec(3, width, 1, "2BIT", two));
            // 2-bit cells of value 3 become 0.
            gri.addNodataMapping(3, Double.valueOf(0), false);
            // The band list "0" requests the single band directly.
            RenderedImage im = gri.getRasterImage(0, 0, 0, 2, width - 1, "0", new long[4]);
            assertSamples(im, 0, 0, 0, (r, c, b) -> two.at(r, c, b) == 3 ? 0 : two.at(r, c, b), 0, 0);

            // the image of the red, green and blue bands gets its cells as bytes
            im = gri.getRasterImage(0);
            assertSamples(im, 0, 0, 0, (r, c, b) -> two.at(r, c, b) == 3 ? 0 : two.at(r, c, b), 0, 0);

            Cell four = (r, c, b) -> (r * 5 + c) % 16;
            gri = image("NODATA4_" + width, new Spec(3, width, 1, "4BIT", four));
            // 4-bit cells from 12 up to 16 become 1.
            gri.addNodataMapping(12, 16, Double.valueOf(1), false);
            im = gri.getRasterImage(0, 0, 0, 2, width - 1, "0", new long[4]);
            assertSamples(im, 0, 0, 0, (r, c, b) -> four.at(r, c, b) >= 12 ? 1 : four.at(r, c, b), 0, 0);
        }
    }

    @Test
    void oneBitBandIsABinaryImage() throws Exception {
        // 11 columns give rows that do not end on a byte boundary.
        Cell bits = (r, c, b) -> (r * 3 + c) % 2;
        GeoRasterImage gri = image("ONEBIT", new Spec(4, 11, 1, "1BIT", bits));
        BufferedImage im = (BufferedImage) gri.getRasterImage(0, 0, 0, 3, 10, "0", new long[4]);
        assertEquals(BufferedImage.TYPE_BYTE_BINARY, im.getType());
        assertSamples(im, 0, 0, 0, bits, 0, 0);
        // Cell (row 0, col 1) is 1, drawn white; cell (0,0) is 0, drawn black.
        assertEquals(rgb(255, 255, 255), im.getRGB(1, 0));
        assertEquals(rgb(0, 0, 0), im.getRGB(0, 0));
    }

    @Test
    void oneBandOfASubByteRasterStaysPacked() throws Exception {
        Cell four = (r, c, b) -> (r * 3 + c + b * 7) % 16;
        GeoRasterImage gri = image("PACKED4", new Spec(3, 5, 2, "4BIT", four));
        BufferedImage im = (BufferedImage) gri.getRasterImage(0, 0, 0, 2, 4, "1", new long[4]);
        assertEquals(BufferedImage.TYPE_BYTE_BINARY, im.getType());
        // Image band 0 holds cell band 1, still packed as 4-bit samples.
        assertSamples(im, 0, 0, 0, four, 1, 0);
    }

    @Test
    void signed8BitBufferHoldsEveryCell() throws Exception {
        // Cells run from -80 to 30, so many are negative.
        Cell cells = (r, c, b) -> r * 10 - c * 20;
        BufferedImage im = (BufferedImage) image("SIGNED8", new Spec(4, 5, 1, "8BIT_S", cells)).getRasterImage(0);
        // One buffer element per cell: 4*5 = 20.
        assertEquals(20, im.getRaster().getDataBuffer().getSize());
        // Samples are read back as unsigned bytes, so -20 becomes 236.
        assertSamples(im, 0, 0, 0, (r, c, b) -> ((int) cells.at(r, c, b)) & 0xFF, 0, 0);
    }

    @Test
    void reprojectedImage() throws Exception {
        GeoRasterImage gri = image("REPROJECT", new Spec(20, 30, 3, "8BIT_U", rgbCells).meta(m -> {
            // Cells are 0.01 degrees from longitude 10 and latitude 50, with rows going south.
            m.getSpatialReferenceInfo().setModelSRID(Integer.valueOf(4326));
            m.getSpatialReferenceInfo().setWorldFile(0.01, 0, 10, 0, -0.01, 50);
        }));
        // Red is cell band 2, green band 1 and blue band 0, so by rgbCells green is blue+50 and
        // red is blue+100, modulo 256.
        gri.setRed(3);
        gri.setGreen(2);
        gri.setBlue(1);
        long[] window = new long[4];
        // The output window starts at row 0, and its ends give the image height and width, as the
        // asserts below check.
        RenderedImage im = gri.getReprojectedRasterImage(0, 2, 3, 17, 26, "EPSG:3857", 0, window, null);
        assertNotNull(im);
        assertEquals(0, window[0]);
        assertEquals(window[3] + 1, im.getWidth());
        assertEquals(window[2] + 1, im.getHeight());
        assertEquals(3857, gri.getOutArea().getSRID());
        // each pixel is a cell of the window with its bands in the chosen order (or background)
        Raster d = im.getData();
        int cells = 0;
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                int red = d.getSample(x, y, 0);
                int green = d.getSample(x, y, 1);
                int blue = d.getSample(x, y, 2);
                // Because the bands of a cell differ by 50, no cell is all zero, so only
                // background pixels are skipped.
                if (red != 0 || green != 0 || blue != 0) {
                    assertEquals((blue + 50) & 0xFF, green);
                    assertEquals((blue + 100) & 0xFF, red);
                    cells++;
                }
            }
        }
        // More than half the image must hold cells rather than background.
        assertTrue(cells > im.getWidth() * im.getHeight() / 2, cells + " cells");
    }

    @Test
    void subByteCellsSpanTheirColourRange() throws Exception {
        Cell bits = (r, c, b) -> (r * 3 + c) % 2;
        BufferedImage im = (BufferedImage) image("ONEBITRGB", new Spec(2, 3, 1, "1BIT", bits)).getRasterImage(0);
        assertSamples(im, 0, 0, 0, bits, 0, 0);
        assertEquals(rgb(0, 0, 0), im.getRGB(0, 0));
        assertEquals(rgb(255, 255, 255), im.getRGB(1, 0));

        Cell two = (r, c, b) -> (r + c + b) % 4;
        im = (BufferedImage) image("TWOBITRGB", new Spec(3, 4, 3, "2BIT", two)).getRasterImage(0);
        // 2-bit values 0 to 3 are scaled by 85 to 0, 85, 170 and 255, covering the full 8-bit
        // colour range.
        assertRGB(im, 0, 0, (r, c, b) -> two.at(r, c, b) * 85, 0, 1, 2);
    }

    @Test
    void twoBandList() throws Exception {
        GeoRasterImage gri = image("TWOBANDS", new Spec(5, 6, 3, "8BIT_U", rgbCells));
        // Requests cell bands 0 and 2 for rows 1 to 4 and columns 1 to 5.
        RenderedImage im = gri.getRasterImage(0, 1, 1, 4, 5, "0,2", new long[4]);
        assertEquals(2, im.getSampleModel().getNumBands());
        assertSamples(im, 0, 1, 1, rgbCells, 0, 0);
        assertSamples(im, 1, 1, 1, rgbCells, 2, 0);
    }

    @Test
    void widenedBandListIsNotDecoded() throws Exception {
        Cell two = (r, c, b) -> (r + c + b) % 4;
        GeoRasterImage gri = image("WIDENED", new Spec(4, 5, 2, "2BIT", two));
        // Two 2-bit bands are requested with DEFLATE. Both must come back with their exact cell
        // values.
        RenderedImage im = gri.getRasterImage(0, 0, 0, 3, 4, "0,1", "DEFLATE", 75, new long[4]);
        assertNotNull(im);
        assertSamples(im, 0, 0, 0, two, 0, 0);
        assertSamples(im, 1, 0, 0, two, 1, 0);
    }

    @Test
    void real64Cells() throws Exception {
        // Cell values reach about -3e10 and carry fractions, so only a double buffer keeps them
        // exactly.
        Cell cells = (r, c, b) -> r * 0.25 - c * 1.5e10 + 0.1;
        GeoRasterImage gri = image("REAL64", new Spec(4, 3, 1, "64BIT_REAL", cells));
        RenderedImage im = gri.getRasterImage(0);
        assertEquals(DataBuffer.TYPE_DOUBLE, im.getSampleModel().getDataType());
        assertSamples(im, 0, 0, 0, cells, 0, 0);

        // Only cell (1,1) has this value, so only that cell becomes 0.3.
        gri.addNodataMapping(cells.at(1, 1, 0), Double.valueOf(0.3), false);
        im = gri.getRasterImage(0);
        assertSamples(im, 0, 0, 0, (r, c, b) -> r == 1 && c == 1 ? 0.3 : cells.at(r, c, b), 0, 0);
    }
}
