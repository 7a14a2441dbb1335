/*
 * Exercises the sample Tools program through its own menus and dialogs against the TOOLSTEST
 * database: the About box, importing image files into rows of IMAGES, retrieving and viewing a
 * raster, exporting it to a TIFF, and ending the program. Import tests write an image with
 * ImageIO, fill the importer dialog, click OK, then read the RDT blocks and the metadata back over
 * a connection and compare them cell by cell with the decoded file. View and export tests first
 * import a tiled RGB TIFF and show the frame, then drive Retrieve from DB and Export and read back
 * the painted panel or the written file. Each test disposes all windows afterwards. The exit test
 * runs this class's main in child processes, so System.exit never ends the test JVM.
 */
package oracle.spatial.georaster.samples;

import static oracle.spatial.georaster.Dialogs.button;
import static oracle.spatial.georaster.Dialogs.dialog;
import static oracle.spatial.georaster.Dialogs.disposeAllWindows;
import static oracle.spatial.georaster.Dialogs.menuItem;
import static oracle.spatial.georaster.Dialogs.messageOf;
import static oracle.spatial.georaster.Dialogs.messageOrNone;
import static oracle.spatial.georaster.Dialogs.nextMessage;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.StandInDatabase;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import standin.db.DbFunction;
import standin.db.Functions;
import standin.db.Values;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/** samples.Tools through its own menus and dialogs, against its own stand-in database TOOLSTEST. */
class ToolsTest {
    static final String DB = "TOOLSTEST";
    static final String RDT = "IMAGES_RDT";
    /**
     * Name of the TIFF plug-in's native metadata format; tiffField searches the tree returned in
     * this format.
     */
    static final String TIFF_METADATA = "javax_imageio_tiff_image_1.0";

    /**
     * JUnit creates a new test instance for each test by default, so each test gets its own frame.
     */
    private final Tools tools = new Tools("GeoRaster Sample Tools");

    @AfterEach
    void close() throws Exception {
        disposeAllWindows();
    }

    // ---- helpers: database, images ----

    static BufferedImage grey(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Cells follow (7x + 13y) mod 256, so neighbouring cells differ and a misplaced
                // block shows up; e.g. cell (3, 2) holds 21 + 26 = 47.
                img.getRaster().setSample(x, y, 0, (7 * x + 13 * y) & 255);
            }
        }
        return img;
    }

    static BufferedImage rgb(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red is x, green is y and blue is x + 2y, each mod 256, so each band carries
                // different values; e.g. pixel (300, 5) gives red 44, green 5 and blue 54.
                img.setRGB(x, y, ((x & 255) << 16) | ((y & 255) << 8) | ((x + 2 * y) & 255));
            }
        }
        return img;
    }

    /** Writes the image; a TIFF is tiled tile x tile when tile > 0, else striped (the writer's strips). */
    static File write(BufferedImage img, String format, int tile) throws Exception {
        // The file goes in the working directory; only its unique name is needed, and it is
        // removed when the JVM exits.
        File f = File.createTempFile("tools", "." + format, new File("."));
        f.deleteOnExit();
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (tile > 0) {
            param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
            param.setTiling(tile, tile, 0, 0);
        }
        // The empty file from createTempFile is deleted before the writer opens its own stream on
        // that name.
        f.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        writer.dispose();
        return f;
    }

    /** The importer's dialog with every field set for row rid of IMAGES in TOOLSTEST. */
    Loader.ImporterDialog importer(File image, String rid, String worldFile) {
        Loader.ImporterDialog d = new Loader(tools).new ImporterDialog(tools);
        d.m_rfileName.setText(image.getPath());
        d.m_wfileName.setText(worldFile);
        d.m_hostName.setText("localhost");
        d.m_port.setText("1521");
        d.m_DBName.setText(DB);
        d.m_userId.setText("scott");
        d.m_password.setText("tiger");
        d.m_imageTable.setText("IMAGES");
        d.m_columnName.setText("GEOR");
        d.m_rasterID.setText(rid);
        d.m_rdtName.setText("images_rdt");
        return d;
    }

    /**
     * Finds OK by its padded label and returns the message raised by the click.
     */
    static String ok(Loader.ImporterDialog d) throws Exception {
        return messageOf(button(d, "  OK   ")::doClick);
    }

    /**
     * The raster id follows this prefix directly, as in LOADED + "1".
     */
    static final String LOADED = "The GeoRaster object is loaded into DB successfully,\n Raster id is ";

    /** Block (row, col) of the raster as stored in the RDT, or null. */
    static byte[] block(Connection c, int rid, int row, int col) throws Exception {
        // Only pyramid level 0 is read; the null return tells a missing block apart from an empty
        // one.
        PreparedStatement ps = c.prepareStatement("select rasterblock from IMAGES_RDT where rasterid = ? and "
            + "pyramidlevel = 0 and rowblocknumber = ? and columnblocknumber = ?");
        ps.setInt(1, rid);
        ps.setInt(2, row);
        ps.setInt(3, col);
        ResultSet rs = ps.executeQuery();
        return rs.next() ? ((BLOB) rs.getBlob(1)).getBytes() : null;
    }

    static int blocks(Connection c, int rid) throws Exception {
        // Counts the rows of every pyramid level, so stored pyramid levels would change the
        // expected counts.
        ResultSet rs = c.createStatement().executeQuery("select count(*) from IMAGES_RDT where rasterid = " + rid);
        rs.next();
        return rs.getInt(1);
    }

    /**
     * The cells of the tile th x tw at (row, col) in BIP order, zero outside the image; the bands of
     * a pixel in the order the file's decoder keeps them (e.g. blue, green, red for an RGB PNG).
     */
    static byte[] cells(Raster src, int row, int col, int th, int tw) {
        int bands = src.getNumBands();
        // getBandOffsets gives each band's position within a pixel, so band b lands at k +
        // order[b]; for a 3-byte BGR image the offsets are 2, 1, 0, which puts blue first.
        int[] order = ((ComponentSampleModel) src.getSampleModel()).getBandOffsets();
        // Always the full th x tw tile, even at the right and bottom edges.
        byte[] b = new byte[th * tw * bands];
        int k = 0;
        for (int y = row; y < row + th; y++) {
            for (int x = col; x < col + tw; x++, k += bands) {
                for (int band = 0; band < bands; band++) {
                    // Cells beyond the width or height stay 0, which matches the padding of the
                    // last blocks; e.g. a 300-wide image in 128-wide tiles leaves 84 zero columns
                    // in the third column of blocks.
                    b[k + order[band]] = (byte) (x < src.getWidth() && y < src.getHeight() ? src.getSample(x, y, band) : 0);
                }
            }
        }
        return b;
    }

    /**
     * Imports the file into row rid (success expected) and checks one block per tile th x tw holding
     * the cells, and the metadata; returns the metadata.
     */
    JGeoRasterMeta importAndCheck(File file, int rid, int th, int tw, String world) throws Exception {
        BufferedImage src = ImageIO.read(file);
        assertEquals(LOADED + rid, ok(importer(file, String.valueOf(rid), world)));
        // Ceiling division: 200 rows in 128-row tiles give (200 + 127) / 128 = 2 block rows, and
        // 300 columns give 427 / 128 = 3 block columns.
        int rows = (src.getHeight() + th - 1) / th;
        int cols = (src.getWidth() + tw - 1) / tw;
        try (Connection c = StandInDatabase.connect(DB)) {
            // Exactly one stored block per tile, with no pyramid levels.
            assertEquals(rows * cols, blocks(c, rid));
            for (int r = 0; r < rows; r++) {
                for (int k = 0; k < cols; k++) {
                    // Each stored block must equal the source tile in BIP order, with its padding
                    // included.
                    assertArrayEquals(cells(src.getRaster(), r * th, k * tw, th, tw), block(c, rid, r, k), "block " + r + "," + k);
                }
            }
            STRUCT geor = geor(c, rid);
            assertEquals(21001, Values.num(geor.getOracleAttributes()[0]).intValue());
            // The metadata is read through JGeoRaster by RDT name and raster id.
            JGeoRasterMeta meta = new JGeoRaster(c, RDT, new NUMBER(rid)).getMetadataObject();
            // Dimension 0 is rows and dimension 1 is columns.
            assertEquals(src.getHeight(), meta.getRasterInfo().getDimensionSize(0).intValue());
            assertEquals(src.getWidth(), meta.getRasterInfo().getDimensionSize(1).intValue());
            assertEquals("8BIT_U", meta.getRasterInfo().getCellDepth());
            // A single tile is stored as unblocked, and then no block size is checked.
            assertEquals(rows * cols == 1 ? "NONE" : "REGULAR", meta.getRasterInfo().getBlockingType());
            if (rows * cols > 1) {
                assertEquals(th, meta.getRasterInfo().getBlockSize(0).intValue());
                assertEquals(tw, meta.getRasterInfo().getBlockSize(1).intValue());
            }
            return meta;
        }
    }

    static STRUCT geor(Connection c, int rid) throws Exception {
        ResultSet rs = c.createStatement().executeQuery("select a.GEOR from IMAGES a where a.GEOR.rasterid = " + rid);
        // Fails the test when no row of IMAGES holds raster id rid.
        assertTrue(rs.next());
        return (STRUCT) rs.getObject(1);
    }

    // ---- T4 About ----

    @Test
    void aboutShowsItsMessage() throws Exception {
        JMenuItem about = menuItem(tools, "About", "About");
        // the About message ends with the program's title, as main gives it to the frame
        assertTrue(messageOf(about::doClick).endsWith(" GeoRaster Sample Tools."));
    }

    // ---- T2 Import ----

    @Test
    void importDialogReportsEmptyFields() throws Exception {
        Loader.ImporterDialog dialog = new Loader(tools).new ImporterDialog(tools);
        dialog.m_rfileName.setText("image.tif");
        dialog.m_hostName.setText("");
        dialog.m_port.setText("1521");
        dialog.m_DBName.setText("ORCL");
        dialog.m_userId.setText("scott");
        dialog.m_password.setText("tiger");
        dialog.m_imageTable.setText("IMAGES");
        dialog.m_columnName.setText("GEOR");
        dialog.m_rasterID.setText("1");
        dialog.m_rdtName.setText("");
        JButton ok = button(dialog, "  OK   ");
        // Only the empty host and RDT fields are named, in the order of the form, after the fixed
        // prefix.
        assertEquals("Missing values for : Host name, rdt name", messageOf(ok::doClick));
    }

    @Test
    void importReportsAMissingRow() throws Exception {
        StandInDatabase.runSetupScript(DB);
        File png = write(grey(20, 10), "png", 0);
        // Row 7 is not among the rows that the setup script creates, so the existence check
        // reports it.
        assertEquals("No existing GeoRaster Object with specified RDT name and RID", ok(importer(png, "7", "")));
    }

    @Test
    void importsAStripedGreyTiff() throws Exception {
        StandInDatabase.runSetupScript(DB);
        File tiff = write(grey(300, 200), "tiff", 0);
        // the file's strips (300 x RowsPerStrip, 27 rows from the JDK's writer) are the tiles: the last block padded
        int rows;
        try (ImageInputStream in = ImageIO.createImageInputStream(tiff)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // The first value of TIFF field 278 in the reader's native metadata gives the strip
            // height.
            rows = Integer.parseInt(tiffField(reader.getImageMetadata(0).getAsTree(TIFF_METADATA), "278"));
        }
        // A single strip of all 200 rows would make one unblocked block and would not test
        // blocking.
        assertTrue(rows < 200, "not striped: " + rows);
        // With 27-row strips this expects (200 + 26) / 27 = 8 full-width blocks; the last one
        // holds 11 image rows and 16 zero rows.
        importAndCheck(tiff, 1, rows, 300, "");
    }

    @Test
    void importsATiledRgbTiffWithAWorldFile() throws Exception {
        StandInDatabase.runSetupScript(DB);
        File world = File.createTempFile("tools", ".tfw", new File("."));
        world.deleteOnExit();
        try (PrintWriter w = new PrintWriter(world)) {
            // 2 m cells, no rotation, upper-left cell centre at (1000, 5000)
            w.print("2.0\n0.0\n0.0\n-2.0\n1000.0\n5000.0\n");
        }
        // Blanks around the world file path must be trimmed; 128-pixel tiles on 300 x 200 give 2 x
        // 3 blocks.
        JGeoRasterMeta meta = importAndCheck(write(rgb(300, 200), "tiff", 128), 2, 128, 128, " " + world.getPath() + " ");
        assertEquals(3, meta.getRasterInfo().getDimensionSize(2).intValue());
        assertEquals("BIP", meta.getRasterInfo().getInterleaving());
        // Red, green and blue default to bands 1, 2 and 3.
        assertEquals(List.of(1L, 2L, 3L), List.of(meta.getObjectInfo().getDefaultRed(),
            meta.getObjectInfo().getDefaultGreen(), meta.getObjectInfo().getDefaultBlue()));
        // Cell (0, 0) maps to the upper-left centre given in the world file.
        assertArrayEquals(new double[] {1000, 5000}, meta.getSpatialReferenceInfo().getModelCoordinate(0, 0, 0), 1e-9);
        // Arguments are row, column, band: column 5 moves x by 2 x 5 to 1010, and row 3 moves y by
        // -2 x 3 to 4994.
        assertArrayEquals(new double[] {1010, 4994}, meta.getSpatialReferenceInfo().getModelCoordinate(3, 5, 0), 1e-9);
    }

    @Test
    void importsAPngAndAJpeg() throws Exception {
        StandInDatabase.runSetupScript(DB);
        // one tile each: a single block, not blocked
        importAndCheck(write(grey(64, 48), "png", 0), 1, 48, 64, "");
        // importAndCheck decodes the JPEG again with ImageIO.read, so lossy compression does not
        // affect the cell comparison.
        JGeoRasterMeta meta = importAndCheck(write(rgb(64, 48), "jpeg", 0), 3, 48, 64, "");
        assertEquals(3, meta.getRasterInfo().getDimensionSize(2).intValue());
    }

    @Test
    void importAsksBeforeOverwritingALoadedRow() throws Exception {
        StandInDatabase.runSetupScript(DB);
        File first = write(grey(64, 48), "png", 0);
        File second = write(rgb(40, 30), "png", 0);
        assertEquals(LOADED + "1", ok(importer(first, "1", "")));
        byte[] loaded;
        try (Connection c = StandInDatabase.connect(DB)) {
            loaded = block(c, 1, 0, 0);
        }
        String question = "An existing georaster object with specified RDT name and RID will be overwrited?";
        // closing the question with the window's X keeps the loaded raster, as Cancel does
        Loader.ImporterDialog d = importer(second, "1", "");
        // The click is queued on the event thread, so this thread stays free to answer the modal
        // question through nextMessage.
        SwingUtilities.invokeLater(button(d, "  OK   ")::doClick);
        assertEquals(question, nextMessage("X"));
        SwingUtilities.invokeLater(button(d, "  OK   ")::doClick);
        assertEquals(question, nextMessage("Cancel"));
        try (Connection c = StandInDatabase.connect(DB)) {
            // Still one block, holding the first image's bytes, after both refusals.
            assertEquals(1, blocks(c, 1));
            assertArrayEquals(loaded, block(c, 1, 0, 0));
        }
        // OK overwrites
        SwingUtilities.invokeLater(button(d, "  OK   ")::doClick);
        assertEquals(question, nextMessage("OK"));
        assertEquals(LOADED + "1", nextMessage(null));
        try (Connection c = StandInDatabase.connect(DB)) {
            // Dimension 1 is columns, so 40 shows that the second image replaced the first.
            assertEquals(40, new JGeoRaster(c, RDT, new NUMBER(1)).getMetadataObject().getRasterInfo().getDimensionSize(1).intValue());
            assertArrayEquals(cells(ImageIO.read(second).getRaster(), 0, 0, 30, 40), block(c, 1, 0, 0));
        }
    }

    @Test
    void aFailedImportIsRolledBackAndItsConnectionClosed() throws Exception {
        StandInDatabase.runSetupScript(DB);
        assertEquals(LOADED + "1", ok(importer(write(grey(64, 48), "png", 0), "1", "")));
        // A .tif file of plain text fails to decode only after the database block has run.
        File notAnImage = File.createTempFile("tools", ".tif", new File("."));
        notAnImage.deleteOnExit();
        try (PrintWriter w = new PrintWriter(notAnImage)) {
            w.print("not an image");
        }
        // the connection the importer works with, caught where its block calls sdo_geor.init
        AtomicReference<Connection> used = new AtomicReference<>();
        DbFunction init = Functions.find("sdo_geor.init");
        Functions.register("sdo_geor.init", (s, args) -> {
            used.set(s.connection());
            return init.call(s, args);
        });
        String message;
        try {
            Loader.ImporterDialog d = importer(notAnImage, "1", "");
            SwingUtilities.invokeLater(button(d, "  OK   ")::doClick);
            // Accepting the overwrite question for the loaded row 1 lets the import reach the
            // block before it fails.
            nextMessage("OK");
            message = nextMessage(null);
            // the importer's OK ends once its message is closed
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            // Restored in finally, so a failure above cannot leave the wrapper in place for later
            // tests.
            Functions.register("sdo_geor.init", init);
        }
        assertFalse(message.startsWith(LOADED), message);
        assertNotNull(used.get());
        // The connection the block ran on is closed even though the import failed.
        assertTrue(used.get().isClosed());
        try (Connection c = StandInDatabase.connect(DB)) {
            // the reset of the row and the delete of its blocks are undone
            assertEquals(1, blocks(c, 1));
            assertNotNull(geor(c, 1).getOracleAttributes()[4]);
        }
    }

    @Test
    void theRasterFileNameIsTrimmed() throws Exception {
        StandInDatabase.runSetupScript(DB);
        File png = write(grey(20, 10), "png", 0);
        // The path is given with blanks around it; the import must trim it to find the file.
        assertEquals(LOADED + "2", ok(importer(new File("  " + png.getPath() + "  "), "2", "")));
    }

    @Test
    void writeRasterDataCopiesThreeBanksOnce() throws Exception {
        // three banks of half a buffer and one: the middle one ends on a buffer boundary after the fill
        int half = new BLOB().getBufferSize() / 2;
        // One row, half a buffer wide, with three bands, so each bank holds half a buffer.
        WritableRaster tile = Raster.createWritableRaster(new BandedSampleModel(DataBuffer.TYPE_BYTE, half, 1, 3), new Point(0, 0));
        byte[] expected = new byte[3 * half];
        for (int b = 0; b < 3; b++) {
            for (int x = 0; x < half; x++) {
                tile.setSample(x, 0, b, (x + 100 * b) & 255);
                // The expected bytes are bank after bank; e.g. band 2 at x = 0 holds 200.
                expected[b * half + x] = (byte) (x + 100 * b);
            }
        }
        BLOB blob = new BLOB();
        // writeRasterData is private, so it is called by reflection on a fresh dialog.
        Method write = Loader.ImporterDialog.class.getDeclaredMethod("writeRasterData", BLOB.class, Raster.class);
        write.setAccessible(true);
        write.invoke(new Loader(tools).new ImporterDialog(tools), blob, tile);
        // Each bank must appear exactly once, with no byte repeated or lost at the buffer
        // boundary.
        assertArrayEquals(expected, blob.getBytes());
    }

    // ---- T1 Retrieve from DB and view ----

    /** Rasters > Retrieve from DB with these fields, OK; the message shown, or null. */
    String retrieve(String host, String rdt, String rid) throws Exception {
        // The menu item opens a modal dialog, so its click is queued and the dialog is then found
        // by its title.
        SwingUtilities.invokeLater(menuItem(tools, "Rasters", "Retrieve from DB")::doClick);
        Tools.GeoDBDialog dialog = (Tools.GeoDBDialog) dialog("Retrieve Raster from DB Dialog");
        return messageOrNone(() -> {
            dialog.m_hostName.setText(host);
            dialog.m_port.setText("1521");
            dialog.m_DBName.setText(DB);
            dialog.m_userId.setText("scott");
            dialog.m_password.setText("tiger");
            dialog.m_rdt.setText(rdt);
            dialog.m_rid.setText(rid);
            button(dialog, "  OK   ").doClick();
        });
    }

    Viewer viewer() {
        // The viewer is the frame's first content component.
        return (Viewer) tools.getContentPane().getComponent(0);
    }

    /** The viewer's panel painted: the shown cells at their place in the raster. */
    BufferedImage painted() throws Exception {
        // The panel is painted on the event thread into an off-screen image of its preferred size.
        Viewer.ImagePanel panel = (Viewer.ImagePanel) viewer().m_scrollPane.getViewport().getView();
        BufferedImage out = new BufferedImage(panel.getPreferredSize().width, panel.getPreferredSize().height,
            BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> panel.paint(out.getGraphics()));
        return out;
    }

    static void assertShows(BufferedImage src, BufferedImage shown, int x0, int y0) {
        // Samples every 37th row and 41st column inside 800 x 600 from (x0, y0) and ignores alpha;
        // from (200, 96) on the 1000 x 700 raster that is rows 96 to 688 and columns 200 to 979.
        for (int y = y0; y < Math.min(y0 + 600, src.getHeight()); y += 37) {
            for (int x = x0; x < Math.min(x0 + 800, src.getWidth()); x += 41) {
                assertEquals(src.getRGB(x, y) & 0xffffff, shown.getRGB(x, y) & 0xffffff, "cell " + x + "," + y);
            }
        }
    }

    /** A loaded 1000 x 700 RGB raster in row 2 (tiled 256 x 256), and the frame shown as main shows it. */
    BufferedImage loadedAndShown() throws Exception {
        StandInDatabase.runSetupScript(DB);
        File tiff = write(rgb(1000, 700), "tiff", 256);
        assertEquals(LOADED + "2", ok(importer(tiff, "2", "")));
        SwingUtilities.invokeAndWait(() -> {
            tools.setLocation(100, 100);
            tools.setResizable(false);
            tools.pack();
            tools.setVisible(true);
        });
        // The decoded file is the reference for the painted cells.
        return ImageIO.read(tiff);
    }

    @Test
    void retrieveDialogReportsEmptyFields() throws Exception {
        Tools.GeoDBDialog dialog = tools.new GeoDBDialog(tools);
        // A host of one blank counts as missing, so the check trims before testing.
        dialog.m_hostName.setText(" ");
        dialog.m_userId.setText("scott");
        dialog.m_password.setText("");
        // okButton_actionPerformed is called directly on the test thread, without the menu.
        assertEquals("Missing values for : Host name, Password", messageOf(() -> dialog.okButton_actionPerformed(null)));
        // m_ret stays false after a failed check.
        assertEquals(false, dialog.m_ret);
    }

    @Test
    void retrieveReportsAnEmptyHostAndAnUnknownRaster() throws Exception {
        StandInDatabase.runSetupScript(DB);
        SwingUtilities.invokeLater(menuItem(tools, "Rasters", "Retrieve from DB")::doClick);
        Tools.GeoDBDialog dialog = (Tools.GeoDBDialog) dialog("Retrieve Raster from DB Dialog");
        SwingUtilities.invokeAndWait(() -> {
            dialog.m_hostName.setText("");
            dialog.m_port.setText("1521");
            dialog.m_DBName.setText(DB);
            dialog.m_userId.setText("scott");
            dialog.m_password.setText("tiger");
        });
        // The dialog stays open after the message and is disposed explicitly before the next
        // retrieve.
        assertEquals("Missing values for : Host name", messageOf(button(dialog, "  OK   ")::doClick));
        SwingUtilities.invokeAndWait(dialog::dispose);
        // An unknown raster id and an unknown RDT both end in the connection message.
        assertEquals("Can't make a connection to DB", retrieve("localhost", RDT, "7"));
        assertEquals("Can't make a connection to DB", retrieve("localhost", "NO_SUCH_RDT", "1"));
        // No raster is attached to the viewer after these failures.
        assertNull(viewer().m_jgeor);
    }

    @Test
    void retrieveDrawsTheRasterAndScrollingFetchesTheNewWindow() throws Exception {
        BufferedImage src = loadedAndShown();
        // No message means success; the RDT name is given in lower case.
        assertNull(retrieve("localhost", "images_rdt", "2"));
        assertNotNull(viewer().m_jgeor);
        assertShows(src, painted(), 0, 0);
        // the fields are remembered, without the password
        Properties props = new Properties();
        // Viewer.properties in the working directory holds the fields of the last successful
        // retrieve.
        try (FileInputStream in = new FileInputStream("Viewer.properties")) {
            props.load(in);
        }
        // The password is never written to the file, so its lookup gives null.
        assertEquals(List.of("localhost", "1521", DB, "scott", "images_rdt", "2", "null"), List.of(props.getProperty("m_hostName"),
            props.getProperty("m_port"), props.getProperty("m_DBName"), props.getProperty("m_userId"), props.getProperty("m_rdt"),
            props.getProperty("m_rid"), String.valueOf(props.getProperty("m_password"))));
        Tools.GeoDBDialog next = tools.new GeoDBDialog(tools);
        // A new dialog fills its fields from the file and leaves the password empty.
        assertEquals(List.of("localhost", "1521", DB, "scott", "", "images_rdt", "2"), List.of(next.m_hostName.getText(),
            next.m_port.getText(), next.m_DBName.getText(), next.m_userId.getText(), next.m_password.getText(),
            next.m_rdt.getText(), next.m_rid.getText()));
        // scrolling fetches the window at the new offset
        SwingUtilities.invokeAndWait(() -> {
            // Scrolling 200 columns right and 96 rows down moves the panel's origin, and the
            // repaint must show the window fetched at that offset.
            viewer().m_scrollPane.getHorizontalScrollBar().setValue(200);
            viewer().m_scrollPane.getVerticalScrollBar().setValue(96);
        });
        Viewer.ImagePanel panel = (Viewer.ImagePanel) viewer().m_scrollPane.getViewport().getView();
        assertEquals(List.of(200, 96), List.of(panel.m_oriPixX, panel.m_oriPixY));
        assertShows(src, painted(), 200, 96);
    }

    // ---- T3 Export ----

    @Test
    void exportBeforeRetrieveAndWithoutAName() throws Exception {
        // Export is refused while no raster is retrieved; Exporter(null) builds the dialog alone,
        // for the name check.
        assertEquals("No GeoRaster object is displayed.", messageOf(menuItem(tools, "I/O", "Export")::doClick));
        Exporter.GeoExporterDialog dialog = new Exporter(null).new GeoExporterDialog();
        // A name made only of blanks counts as missing.
        dialog.m_fileName.setText("  ");
        assertEquals("Missing values for : File name", messageOf(button(dialog, "  OK   ")::doClick));
    }

    @Test
    void exportWritesTheShownRasterAsAnUncompressedTiff() throws Exception {
        BufferedImage src = loadedAndShown();
        assertNull(retrieve("localhost", RDT, "2"));
        // The typed name " exported " is trimmed and given the .tif extension, so the file is
        // looked for as exported.tif.
        File out = new File("exported.tif");
        out.delete();
        SwingUtilities.invokeLater(menuItem(tools, "I/O", "Export")::doClick);
        JDialog d = dialog("Export to a file");
        assertNull(messageOrNone(() -> {
            ((Exporter.GeoExporterDialog) d).m_fileName.setText(" exported ");
            button(d, "  OK   ").doClick();
        }));
        assertTrue(out.isFile());
        try (ImageInputStream in = ImageIO.createImageInputStream(out)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // TIFF field 259 is Compression, and its value 1 means no compression.
            assertEquals("1", tiffField(reader.getImageMetadata(0).getAsTree(TIFF_METADATA), "259"));
            Raster back = reader.read(0).getRaster();
            assertEquals(List.of(src.getWidth(), src.getHeight(), 3), List.of(back.getWidth(), back.getHeight(), back.getNumBands()));
            // Both rasters are read through cells as one tile covering the whole image, in the
            // same band order.
            assertArrayEquals(cells(src.getRaster(), 0, 0, src.getHeight(), src.getWidth()),
                cells(back, 0, 0, src.getHeight(), src.getWidth()));
        }
    }

    @Test
    void anExportThatCannotBeWrittenIsReported() throws Exception {
        loadedAndShown();
        assertNull(retrieve("localhost", RDT, "2"));
        SwingUtilities.invokeLater(menuItem(tools, "I/O", "Export")::doClick);
        JDialog d = dialog("Export to a file");
        String message = messageOrNone(() -> {
            ((Exporter.GeoExporterDialog) d).m_fileName.setText("no such folder/exported");
            button(d, "  OK   ").doClick();
        });
        // String.valueOf turns a missing message into "null", so the assertion fails instead of
        // throwing a NullPointerException.
        assertTrue(String.valueOf(message).startsWith("Can't export the GeoRaster object: java.io.FileNotFoundException"), message);
        // the dialog stays open for another name
        assertTrue(d.isShowing());
    }

    /** The first value of a TIFF field in the native metadata tree. */
    static String tiffField(Node node, String number) {
        // A TIFFField node with the wanted number: its first child holds the values, and that
        // child's first child carries the value attribute.
        if ("TIFFField".equals(node.getNodeName()) && number.equals(node.getAttributes().getNamedItem("number").getNodeValue())) {
            Node value = node.getFirstChild().getFirstChild();
            return value.getAttributes().getNamedItem("value").getNodeValue();
        }
        // Depth-first over the children; the first match wins, and null means the field is absent.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            String v = tiffField(child, number);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    // ---- T5 Exit ----

    /** Tools started as its main starts it, in this JVM, then ended by Exit or by closing the window. */
    public static void main(String[] args) throws Exception {
        // Starts the program through its main; each showing Tools frame is then ended by the Exit
        // menu item or by a window-closing event, as args[0] selects.
        Tools.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Tools && w.isShowing()) {
                    if (args[0].equals("menu")) {
                        SwingUtilities.invokeLater(menuItem((Tools) w, "Rasters", "Exit")::doClick);
                    } else {
                        w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                    }
                }
            }
        });
        // Exit code 3 after 20 seconds would fail the test, but the test stops waiting after 15
        // seconds anyway.
        Thread.sleep(20000);
        System.exit(3);
    }

    @Test
    void exitAndClosingTheWindowEndTheProgram() throws Exception {
        // Under Maven Surefire the full test class path is in this property; otherwise
        // java.class.path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        for (String how : new String[] {"menu", "window"}) {
            // inheritIO sends the child's output to this test's console.
            Process p = new ProcessBuilder(java, "-cp", cp, ToolsTest.class.getName(), how).inheritIO().start();
            // Each way of ending must finish the child within 15 seconds and with exit code 0.
            assertTrue(p.waitFor(15, TimeUnit.SECONDS), how);
            assertEquals(0, p.exitValue(), how);
        }
    }
}
