/*
 * Drives the GeoRasterTool viewer end to end through its Swing menus, tree and dialogs, against a
 * local database that StandInDatabase's setup script prepares, and checks what the panels paint
 * and which rows remain. Helpers post menu clicks to the event thread and wait for the dialog or
 * chooser each one opens. They then fill its fields and block on the event queue, and on the image
 * panel's fetch thread, before anything is asserted. Raster tests import a generated 1024 x 768
 * tiled TIFF whose cell colours are a fixed function of position, so cell() can predict every
 * painted pixel. After each test all windows are disposed, so a dialog left open by a failure does
 * not reach the next test.
 */
package oracle.spatial.georaster.tools;

import static oracle.spatial.georaster.Dialogs.button;
import static oracle.spatial.georaster.Dialogs.disposeAllWindows;
import static oracle.spatial.georaster.Dialogs.find;
import static oracle.spatial.georaster.Dialogs.menuItem;
import static oracle.spatial.georaster.Dialogs.messageOf;
import static oracle.spatial.georaster.Dialogs.messageOrNone;
import static oracle.spatial.georaster.Dialogs.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import oracle.spatial.georaster.StandInDatabase;
import standin.db.DbFunction;
import standin.db.Functions;
import standin.db.ScriptRunner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer through its own menus, tree and dialogs. */
class GeoRasterToolTest {
    /**
     * The database name that goes into the connect dialog's DB field, into direct connections and
     * into the expected instance label.
     */
    static final String DB = "GeoRasterToolTest";

    /**
     * JUnit makes a new test instance for each test method by default, so each test gets a fresh
     * viewer with an empty tree.
     */
    private final GeoRasterTool tool = new GeoRasterTool();

    /**
     * JUnit supplies a temporary directory for the generated images, masks and world files, and
     * removes it after the test.
     */
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception {
        // Closes the viewer and any dialog that is still up, including modal ones a failed test
        // left open.
        disposeAllWindows();
    }

    /** Answers the input dialog that is showing with the text. */
    static void answer(String text) throws Exception {
        // The input value is set before the value because setting the value to OK ends the input
        // dialog, and the dialog then reads whatever input value is present.
        JOptionPane pane = waitFor(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> {
            pane.setInputValue(text);
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    /** File > Open image file... through its file chooser. */
    void open(File file) throws Exception {
        // invokeLater and not invokeAndWait: the menu action opens a modal chooser, so a blocking
        // call would not return until the chooser closed, and the test thread could never approve
        // it.
        SwingUtilities.invokeLater(menuItem(tool, "File", "Open image file...")::doClick);
        JFileChooser chooser = waitFor(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // The empty task runs only after the events queued by the approval, so the opened image is
        // in place before the caller inspects it.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The panel the image panel scrolls: its pixels are those of the shown level. */
    JComponent view() {
        // The viewport's view is the component that paints the fetched window, in image
        // coordinates of the current level.
        return (JComponent) tool.m_imagePanel.m_scrollPane.getViewport().getView();
    }

    /** The colour the image panel shows at pixel (x, y) of its image. */
    int shownAt(int x, int y) throws Exception {
        // The shot only needs to reach (x, y). Painting the view itself, not the viewport, keeps
        // view coordinates no matter where it is scrolled. The mask drops the alpha byte so
        // results compare with plain RGB values.
        BufferedImage shot = new BufferedImage(x + 1, y + 1, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> view().paint(shot.getGraphics()));
        return shot.getRGB(x, y) & 0xffffff;
    }

    void show() throws Exception {
        // pack before setVisible gives components their sizes, which layout, scroll bars and
        // painting depend on.
        SwingUtilities.invokeAndWait(() -> {
            tool.pack();
            tool.setVisible(true);
        });
    }

    /** Waits until the condition holds on the event thread. */
    static void waitUntil(BooleanSupplier condition) throws Exception {
        // 200 tries with 50 ms sleeps give about ten seconds. The condition is read on the event
        // thread, and the one-element array carries its result out of the lambda.
        for (int i = 0; i < 200; i++) {
            boolean[] done = new boolean[1];
            SwingUtilities.invokeAndWait(() -> done[0] = condition.getAsBoolean());
            if (done[0]) {
                return;
            }
            Thread.sleep(50);
        }
        // Reached only when every try found the condition false.
        throw new AssertionError("condition not reached");
    }

    /** Database > Connect... with the fields of the set-up database. */
    void connect() throws Exception {
        // invokeLater because the connect dialog is modal and would block the event thread call
        // until it closed.
        SwingUtilities.invokeLater(menuItem(tool, "Database", "Connect...")::doClick);
        // The dialog is taken as the window of the first showing button waitFor finds, so this
        // relies on the connect dialog being the only window with buttons at that moment.
        GeoDBDialog dialog = (GeoDBDialog) SwingUtilities.getWindowAncestor(waitFor(JButton.class));
        SwingUtilities.invokeAndWait(() -> {
            dialog.m_hostName.setText("localhost");
            dialog.m_port.setText("1521");
            dialog.m_DBName.setText(DB);
            dialog.m_userId.setText("scott");
            dialog.m_password.setText("tiger");
            // The OK label's spaces are part of its text, and button matches on that text.
            button(dialog, "  OK   ").doClick();
        });
        // A child under the database node means the connection succeeded and the instance was
        // listed.
        waitUntil(() -> tool.m_model.m_database.getChildCount() > 0);
    }

    @Test
    void connectListsTheSetUpRasters() throws Exception {
        show();
        StandInDatabase.runSetupScript(DB);
        connect();
        // The tree nests instance, user, schema, table, column and then one node per GeoRaster
        // object.
        GeoRasterTreeNode instance = (GeoRasterTreeNode) tool.m_model.m_database.getChildAt(0);
        GeoRasterTreeNode user = (GeoRasterTreeNode) instance.getChildAt(0);
        GeoRasterTreeNode column = (GeoRasterTreeNode) user.getChildAt(0).getChildAt(0).getChildAt(0);
        assertEquals("DATABASE INSTANCE@localhost::1521::" + DB + "|USER: scott|SCHEMA: SCOTT|TABLE: IMAGES|COLUMN: GEOR",
            label(instance) + "|" + label(user) + "|" + label(user.getChildAt(0)) + "|"
            + label(user.getChildAt(0).getChildAt(0)) + "|" + label(column));
        // The setup script leaves three objects in the GEOR column, listed as raster ids 1, 2 and
        // 3.
        assertEquals(3, column.getChildCount());
        assertEquals("RDT=IMAGES_RDT RasterID=2  ", label(column.getChildAt(1)));
        // The connect dialog's fields are stored in GeoRasterTool.properties in the working
        // directory. A key that is absent makes getProperty return null, which the concatenation
        // prints as "null".
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("GeoRasterTool.properties")) {
            props.load(in);
        }
        // the fields the connect dialog reads next time; never the password
        assertEquals("localhost 1521 " + DB + " scott null", props.getProperty("m_hostName") + " "
            + props.getProperty("m_port") + " " + props.getProperty("m_DBName") + " " + props.getProperty("m_userId")
            + " " + props.getProperty("m_password"));
    }

    @Test
    void deleteRemovesTheRowAndRefreshRebuildsTheTree() throws Exception {
        show();
        StandInDatabase.runSetupScript(DB);
        connect();
        GeoRasterTreeNode user = (GeoRasterTreeNode) tool.m_model.m_database.getChildAt(0).getChildAt(0);
        GeoRasterTreeNode table = (GeoRasterTreeNode) user.getChildAt(0).getChildAt(0);
        GeoRasterTreeNode column = (GeoRasterTreeNode) table.getChildAt(0);
        // the set-up rows hold no raster data yet, so opening one reports it
        GeoRasterTreeNode object2 = (GeoRasterTreeNode) column.getChildAt(1);
        // The setup rows have no raster data, so the selection raises this message, yet object 2
        // stays selected and Delete acts on it.
        assertEquals("Can't retrieve GeoRaster object from DB",
            messageOf(() -> tool.m_tree.setSelectionPath(new TreePath(object2.getPath()))));
        // invokeAndWait is used here because no modal dialog is expected. If one opened, this call
        // would block.
        SwingUtilities.invokeAndWait(menuItem(tool, "Database", "Delete from database")::doClick);
        // With row 2 gone, the remaining objects move up to indexes 0 and 1.
        assertEquals("RDT=IMAGES_RDT RasterID=1  |RDT=IMAGES_RDT RasterID=3  ",
            label(column.getChildAt(0)) + "|" + label(column.getChildAt(1)));
        assertEquals(2, column.getChildCount());
        // Counted by direct SQL, so the row is gone from the table and not only from the tree.
        assertEquals(2, rowsOfImages());

        // Selecting the table node makes Remove from tree take the whole table away from its
        // schema.
        SwingUtilities.invokeAndWait(() -> tool.m_tree.setSelectionPath(new TreePath(table.getPath())));
        SwingUtilities.invokeAndWait(menuItem(tool, "Database", "Remove from tree")::doClick);
        assertEquals(0, user.getChildAt(0).getChildCount());
        SwingUtilities.invokeAndWait(menuItem(tool, "Database", "Refresh")::doClick);
        // Refresh reads the database again and rebuilds schema, table and column, now with the two
        // remaining objects.
        assertEquals(2, user.getChildAt(0).getChildAt(0).getChildAt(0).getChildCount());
    }

    @Test
    void deleteTakesTheRowFromTheTableOfItsOwner() throws Exception {
        show();
        StandInDatabase.runSetupScript(DB);
        // the same set-up as user alice: her own IMAGES, listed to scott as schema ALICE
        ScriptRunner.main(new String[] {"localhost", "1521", DB, "alice", "secret",
            new File(System.getProperty("basedir", "../.."), "stubs/sql/setup.sql").getPath()});
        try {
            connect();
            // Instance, user, then the first schema, which the assertion shows is ALICE, listed
            // before SCOTT.
            GeoRasterTreeNode alice = (GeoRasterTreeNode) tool.m_model.m_database.getChildAt(0).getChildAt(0).getChildAt(0);
            assertEquals("SCHEMA: ALICE", label(alice));
            GeoRasterTreeNode object2 = (GeoRasterTreeNode) alice.getChildAt(0).getChildAt(0).getChildAt(1);
            // messageOrNone is used and its result ignored, because whether the selection reports
            // the missing raster data does not matter to this test.
            messageOrNone(() -> tool.m_tree.setSelectionPath(new TreePath(object2.getPath())));
            assertNull(messageOrNone(menuItem(tool, "Database", "Delete from database")::doClick));
            // The delete must hit ALICE.IMAGES, leaving 2 of her 3 rows, while scott's own IMAGES
            // keeps all 3.
            assertEquals(List.of(2, 3), List.of(rowsOfImages("ALICE.IMAGES"), rowsOfImages("IMAGES")));
        } finally {
            // In finally so alice's tables are dropped even when an assertion above fails.
            sql("drop table ALICE.IMAGES;\ndrop table ALICE.IMAGES_RDT;\n");
        }
    }

    @Test
    void failedDeleteAndRefreshAreReported() throws Exception {
        show();
        StandInDatabase.runSetupScript(DB);
        connect();
        GeoRasterTreeNode user = (GeoRasterTreeNode) tool.m_model.m_database.getChildAt(0).getChildAt(0);
        GeoRasterTreeNode column = (GeoRasterTreeNode) user.getChildAt(0).getChildAt(0).getChildAt(0);
        // Object 2 is selected and the tree is fully read before the table is dropped below.
        messageOrNone(() -> tool.m_tree.setSelectionPath(new TreePath(((GeoRasterTreeNode) column.getChildAt(1)).getPath())));
        // the table is gone since the tree was read: the delete fails and the object stays listed
        sql("drop table IMAGES;\n");
        String message = messageOrNone(menuItem(tool, "Database", "Delete from database")::doClick);
        // String.valueOf turns a missing message into "null", so the assertion fails with a
        // message instead of a NullPointerException.
        assertTrue(String.valueOf(message).startsWith("Can't delete the GeoRaster object from DB: ORA-00942"), message);
        // A failed delete leaves all three objects in the tree.
        assertEquals(3, column.getChildCount());
        // a refresh whose id query fails midway
        StandInDatabase.runSetupScript(DB);
        // The registered function is kept so the finally block can put it back, and later tests
        // see the real getId.
        DbFunction getId = Functions.find("sdo_geor.getId");
        // Every getId call now throws, which makes the refresh fail partway through listing
        // objects.
        Functions.register("sdo_geor.getId", (s, args) -> {
            throw new SQLException("ORA-03113: end-of-file on communication channel");
        });
        try {
            message = messageOrNone(menuItem(tool, "Database", "Refresh")::doClick);
        } finally {
            Functions.register("sdo_geor.getId", getId);
        }
        assertTrue(String.valueOf(message).startsWith("Can't refresh the GeoRaster objects from DB: ORA-03113"), message);
    }

    static int rowsOfImages() throws Exception {
        return rowsOfImages("IMAGES");
    }

    /**
     * The table name is concatenated into the SQL, so callers pass only fixed names.
     */
    static int rowsOfImages(String table) throws Exception {
        try (Connection conn = StandInDatabase.connect(DB);
             ResultSet rs = conn.prepareStatement("select count(*) from " + table).executeQuery()) {
            // A count query always returns one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    /** The text the tree shows for the node. */
    String label(Object node) throws Exception {
        // on the event thread, where the tree paints with the same renderer
        String[] text = new String[1];
        // Asks the tree's own renderer for the node's component as unselected, collapsed, not a
        // leaf, row 0 and without focus. The cast relies on that component being a JLabel.
        SwingUtilities.invokeAndWait(() -> text[0] = ((JLabel) tool.m_tree.getCellRenderer()
            .getTreeCellRendererComponent(tool.m_tree, node, false, false, false, 0, false)).getText());
        return text[0];
    }

    @Test
    void connectDialogReportsEmptyFields() throws Exception {
        // No show() is needed: the menu item works on the unshown frame, and the dialog still
        // opens modally.
        SwingUtilities.invokeLater(menuItem(tool, "Database", "Connect...")::doClick);
        GeoDBDialog dialog = (GeoDBDialog) SwingUtilities.getWindowAncestor(waitFor(JButton.class));
        SwingUtilities.invokeAndWait(() -> {
            // A blank host and an empty password are both reported, in field order, in a single
            // message.
            dialog.m_hostName.setText(" ");
            dialog.m_userId.setText("scott");
            dialog.m_password.setText("");
        });
        assertEquals("Missing values for : Host name, Password", messageOf(button(dialog, "  OK   ")::doClick));
        SwingUtilities.invokeAndWait(button(dialog, "Cancel")::doClick);
        // Cancel leaves m_ret false and no connection is made, so the database node stays empty.
        assertFalse(dialog.m_ret);
        assertEquals(0, tool.m_model.m_database.getChildCount());
    }

    @Test
    void exportNeedsARasterAndAFileName() throws Exception {
        // With nothing opened, Export stops at this message before any dialog opens.
        assertEquals("No GeoRaster object is displayed.", messageOf(menuItem(tool, "File", "Export...")::doClick));
        // the dialog as export opens it for a selection from (1,2) to (30,40) at level 1
        GeoExporterDialog dialog = new GeoExporterDialog(tool, 1, 2, 30, 40, 1);
        assertEquals("Missing values for : File name", messageOf(button(dialog, "  OK   ")::doClick));
        // cropArea lists rows before columns: start row 2, start column 1, end row 40, end column
        // 30.
        assertEquals("pLevel=1 cropArea=(2,1,40,30)", dialog.getStorageParameter());
        SwingUtilities.invokeAndWait(() -> dialog.m_fileName.setText("x.png"));
        SwingUtilities.invokeAndWait(() -> dialog.m_endY.setText("1"));
        // End row 1 is below start row 2, so OK is refused before anything is written.
        assertEquals("Error:startY >= endY", messageOf(button(dialog, "  OK   ")::doClick));
        SwingUtilities.invokeAndWait(dialog.m_para::doClick);
        // After m_para is clicked, the dialog contributes no storage parameter at all.
        assertEquals("", dialog.getStorageParameter());
    }

    @Test
    void openShowsAnImageFile() throws Exception {
        // A single flat colour means any pixel checked shows the same value.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 200, 100);
        File file = dir.resolve("orange.png").toFile();
        ImageIO.write(image, "png", file);
        show();
        open(file);
        GeoRasterTreeNode node = (GeoRasterTreeNode) tool.m_model.m_filesystem.getChildAt(0);
        // The first child under the file-system node keeps the file's absolute path.
        assertEquals(file.getAbsolutePath(), node.getFilePath());
        assertEquals(Color.ORANGE.getRGB() & 0xffffff, shownAt(20, 20));
    }

    @Test
    void brightnessChangesTheShownFileAndResetRestoresIt() throws Exception {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // 40 added to each channel keeps every channel under 255, so nothing clips: (100, 150,
        // 200) becomes (140, 190, 240).
        g.setColor(new Color(100, 150, 200));
        g.fillRect(0, 0, 200, 100);
        File file = dir.resolve("blue.png").toFile();
        ImageIO.write(image, "png", file);
        show();
        open(file);
        SwingUtilities.invokeLater(menuItem(tool, "Image", "Brightness...")::doClick);
        answer("40");
        // The input dialog's answer is applied asynchronously, so the test waits for the panel's
        // brightness before painting.
        waitUntil(() -> tool.m_imagePanel.getBrightness() == 40);
        assertEquals(new Color(140, 190, 240).getRGB() & 0xffffff, shownAt(20, 20));
        SwingUtilities.invokeAndWait(menuItem(tool, "Image", "Reset")::doClick);
        // Reset brings back the file's original colours.
        assertEquals(new Color(100, 150, 200).getRGB() & 0xffffff, shownAt(20, 20));
    }

    @Test
    void pseudocolorImagesRefuseEnhancement() throws Exception {
        File file = dir.resolve("palette.png").toFile();
        // TYPE_BYTE_INDEXED is written as a palette PNG, which the viewer opens as a pseudocolor
        // layer.
        ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_BYTE_INDEXED), "png", file);
        show();
        open(file);
        String warning = "This operation can't be applied to the pseudocolor layer!";
        assertEquals(warning, messageOf(menuItem(tool, "Image", "Normalize")::doClick));
        SwingUtilities.invokeLater(menuItem(tool, "Image", "Threshold...")::doClick);
        answer("10");
        // The empty action only collects the warning that the threshold raised after its input
        // dialog closed.
        assertEquals(warning, messageOf(() -> { }));
        // The refused threshold leaves the panel's threshold at 0.
        assertEquals(0, tool.m_imagePanel.getThreshold());
    }

    // ---- rasters: imported through File > Import... (the samples Loader dialog) ----

    static final String LOADED = "The GeoRaster object is loaded into DB successfully,\n Raster id is ";

    /** The colour of cell (x, y) of the imported image: red x / 4, green y / 3, blue 100. */
    static int cell(int x, int y) {
        // Each channel stays within 0 to 255 for x < 1024 and y < 768. For example, cell(300, 200)
        // has red 75, green 66 and blue 100.
        return (x / 4) << 16 | (y / 3) << 8 | 100;
    }

    /** A 1024 x 768 RGB TIFF of the cells, in tiles of 256 x 256. */
    File tiff() throws Exception {
        // 3-byte BGR stores 8-bit components exactly, so setRGB and later reads return the cell
        // values unchanged.
        BufferedImage image = new BufferedImage(1024, 768, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 768; y++) {
            for (int x = 0; x < 1024; x++) {
                image.setRGB(x, y, cell(x, y));
            }
        }
        File file = dir.resolve("cells.tif").toFile();
        // Takes the first TIFF writer ImageIO offers. next() throws if there is none.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
        // Tiles of 256 x 256 starting at offset (0, 0).
        param.setTiling(256, 256, 0, 0);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return file;
    }

    /** Its world file: 2 m cells, the centre of the upper-left cell at (1000, 5000). */
    File worldFile() throws Exception {
        File file = dir.resolve("cells.tfw").toFile();
        // The six lines are x size, two rotation terms, negative y size (rows go south) and the x
        // and y of the upper-left cell's centre. Cell (10, 20) is then at x = 1000 + 2 * 10 = 1020
        // and y = 5000 - 2 * 20 = 4960.
        Files.writeString(file.toPath(), "2.0\n0.0\n0.0\n-2.0\n1000.0\n5000.0\n");
        return file;
    }

    /** File > Import...: the Loader dialog's fields for row rid of IMAGES, then OK. */
    void importFile(File image, File world, int rid) throws Exception {
        SwingUtilities.invokeLater(menuItem(tool, "File", "Import...")::doClick);
        // The Loader dialog's class is not referenced directly here, so the dialog is found as the
        // window of its password field, and its fields are reached by reflection through their
        // private names.
        JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(waitFor(JPasswordField.class));
        String[][] fields = {{"m_hostName", "localhost"}, {"m_port", "1521"}, {"m_DBName", DB}, {"m_userId", "scott"},
            {"m_password", "tiger"}, {"m_imageTable", "IMAGES"}, {"m_columnName", "GEOR"}, {"m_rasterID", "" + rid},
            {"m_rdtName", "IMAGES_RDT"}, {"m_rfileName", image.getPath()},
            {"m_wfileName", world == null ? "" : world.getPath()}};
        for (String[] field : fields) {
            Field f = dialog.getClass().getDeclaredField(field[0]);
            f.setAccessible(true);
            // Each text is set on the event thread. IllegalAccessException is checked and cannot
            // leave the lambda, so it is wrapped.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ((JTextField) f.get(dialog)).setText(field[1]);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        assertEquals(LOADED + rid, messageOf(button(dialog, "  OK   ")::doClick));
        // The Loader closes after its message, and the next step must not start while it is still
        // showing.
        waitUntil(() -> !dialog.isShowing());
    }

    /** Runs a script (statements and PL/SQL blocks) as the script runner does; each must succeed. */
    static void sql(String script) throws Exception {
        try (Connection conn = StandInDatabase.connect(DB)) {
            // ScriptRunner.run returns 0 here only when every statement succeeded, so any failing
            // statement fails the test.
            assertEquals(0, ScriptRunner.run(conn, script));
        }
    }

    /**
     * Locks row 1 with for update, builds a pyramid with rLevels=2 (levels 1 and 2 above level 0),
     * writes the object back and commits. The closing slash ends the PL/SQL block for the script
     * runner.
     */
    static final String PYRAMID = "declare gr sdo_georaster;\nbegin\n"
        + "select geor into gr from IMAGES where id = 1 for update;\n"
        + "sdo_geor.generatePyramid(gr, 'rLevels=2');\n"
        + "update IMAGES set geor = gr where id = 1;\ncommit;\nend;\n/\n";

    /** The set-up database with the cells and their world file imported into row 1, then the viewer connected. */
    void setUpRaster(String script) throws Exception {
        // Connect comes last so the tree lists the rows as the import and the optional script left
        // them.
        show();
        StandInDatabase.runSetupScript(DB);
        importFile(tiff(), worldFile(), 1);
        if (script != null) {
            sql(script);
        }
        connect();
    }

    /** Selects the object node of raster rid in the tree and waits for its first window. */
    void openRaster(int rid) throws Exception {
        GeoRasterTreeNode column = (GeoRasterTreeNode) tool.m_model.m_database.getChildAt(0).getChildAt(0)
            .getChildAt(0).getChildAt(0).getChildAt(0);
        // Objects are listed in raster id order, as the labels in the tests above show, so raster
        // rid is child rid - 1.
        GeoRasterTreeNode object = (GeoRasterTreeNode) column.getChildAt(rid - 1);
        SwingUtilities.invokeAndWait(() -> tool.m_tree.setSelectionPath(new TreePath(object.getPath())));
        // Selecting the object starts a fetch thread, and nothing shown can be checked until it
        // ends.
        fetched();
    }

    /** Waits for the image panel's fetch thread to end and the event queue to settle. */
    void fetched() throws Exception {
        // t_thread is a private field of the view's class. It is null when no fetch was started.
        Field f = view().getClass().getDeclaredField("t_thread");
        f.setAccessible(true);
        Thread thread = (Thread) f.get(view());
        if (thread != null) {
            // Waits at most 20 seconds. If the thread is still running after that, the assertions
            // that follow fail instead of hanging.
            thread.join(20000);
        }
        // The first empty task runs after the events the fetch thread posted. The second runs
        // after any events those handlers posted in turn, such as repaints.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** A mouse event of the type on the image at (x, y). */
    void mouse(int id, int x, int y, int clicks, int modifiers) throws Exception {
        // The event goes straight to the view with button 1 and no popup trigger, so the tool's
        // mouse listeners see it as if it were a real pointer action.
        SwingUtilities.invokeAndWait(() -> view().dispatchEvent(new MouseEvent(view(), id, System.currentTimeMillis(),
            modifiers, x, y, clicks, false, MouseEvent.BUTTON1)));
    }

    @Test
    void openingARasterShowsLevelZeroWithScrollBarsAndBindsThePanels() throws Exception {
        setUpRaster(null);
        openRaster(1);
        // All three points lie within the first window shown at level 0.
        for (int[] p : new int[][] {{10, 20}, {300, 200}, {630, 470}}) {
            assertEquals(cell(p[0], p[1]), shownAt(p[0], p[1]));
        }
        // At level 0 the scroll ranges equal the full 1024 x 768 raster.
        assertEquals(1024, tool.m_imagePanel.m_scrollPane.getHorizontalScrollBar().getMaximum());
        assertEquals(768, tool.m_imagePanel.m_scrollPane.getVerticalScrollBar().getMaximum());
        // scrolling right fetches the window at the new offset
        SwingUtilities.invokeAndWait(() -> tool.m_imagePanel.m_scrollPane.getHorizontalScrollBar().setValue(300));
        fetched();
        assertEquals(cell(950, 100), shownAt(950, 100));
        // the layer mapping lists the three bands, red, green and blue chosen
        JList<?> red = find(tool.m_layerMappingPanel, JList.class);
        assertEquals(3, red.getModel().getSize());
        // Index 0 is band 1, the red layer's default.
        assertEquals(0, red.getSelectedIndex());
        mouse(MouseEvent.MOUSE_MOVED, 10, 20, 0, 0);
        // Col 10 and row 20 map through the world file to x 1020 and y 4960.
        assertEquals("    [pyramid level = 0]\t[col = 10, row = 20]\t[x = 1020.0, y = 4960.0]", tool.m_statusArea.getText());
    }

    /** Runs the menu item and waits for the fetch it starts. */
    void choose(String menu, String item) throws Exception {
        // invokeAndWait because zoom and view items open no dialog, and the fetch they start is
        // waited for afterwards.
        SwingUtilities.invokeAndWait(menuItem(tool, menu, item)::doClick);
        fetched();
    }

    /** Checks that the shown image is the level's cells, by nearest neighbour from level 0. */
    void assertLevel(int level) throws Exception {
        assertEquals(level, tool.m_imagePanel.getPLevel());
        // Each level halves the width: 1024, 512, 256.
        assertEquals(1024 >> level, view().getPreferredSize().width);
        // points of the view port
        Point at = tool.m_imagePanel.m_scrollPane.getViewport().getViewPosition();
        for (int[] p : new int[][] {{10, 20}, {100, 150}, {250, 190}}) {
            // The points are offset by the view position so they fall inside the window that was
            // fetched.
            int x = at.x + p[0];
            int y = at.y + p[1];
            // Level cell (x, y) is level-0 cell (x << level, y << level). At level 1, (10, 20)
            // must show cell(20, 40).
            assertEquals(cell(x << level, y << level), shownAt(x, y), "level " + level);
        }
    }

    @Test
    void zoomsAndOverviewFetchThePyramidLevels() throws Exception {
        setUpRaster(PYRAMID);
        openRaster(1);
        assertLevel(0);
        // Zoom out goes from level 0 to 1. Overview jumps to the top level, 2, which is as far as
        // rLevels=2 builds. Zoom in goes from level 2 back to 1.
        choose("View", "Zoom out");
        assertLevel(1);
        choose("View", "Overview");
        assertLevel(2);
        choose("View", "Zoom in");
        assertLevel(1);
        // the tool's mouse adapter: a double click zooms in at the point, with Shift out
        mouse(MouseEvent.MOUSE_CLICKED, 100, 150, 2, 0);
        fetched();
        assertLevel(0);
        Rectangle port = tool.m_imagePanel.m_scrollPane.getViewport().getViewRect();
        // the clicked point (level-1 row 150) at the centre, give or take the scroll bar that appears
        assertEquals(300, port.y + port.height / 2, 10);
        // Shift turns the same double click into a zoom out.
        mouse(MouseEvent.MOUSE_CLICKED, 100, 150, 2, MouseEvent.SHIFT_DOWN_MASK);
        fetched();
        assertLevel(1);
    }

    /** The cell value panel's "Value" column, bands 1 to 3. */
    String values() {
        JTable table = find(tool.m_cellValuePanel, JTable.class);
        // Row i of the Value column holds band i, for i from 1 to 3.
        return table.getValueAt(1, 1) + " " + table.getValueAt(2, 1) + " " + table.getValueAt(3, 1);
    }

    @Test
    void cellValuesFollowTheMouse() throws Exception {
        setUpRaster(PYRAMID);
        openRaster(1);
        mouse(MouseEvent.MOUSE_MOVED, 200, 400, 0, 0);
        // At level 0, (200, 400) reads its own cell: 50, 133, 100.
        assertEquals((200 / 4) + " " + (400 / 3) + " 100", values());
        // at level 1 the cell under the mouse is level-0 cell (2x, 2y)
        choose("View", "Zoom out");
        mouse(MouseEvent.MOUSE_MOVED, 100, 150, 0, 0);
        // At level 1, (100, 150) reads level-0 cell (200, 300): 50, 100, 100.
        assertEquals((200 / 4) + " " + (300 / 3) + " 100", values());
        assertTrue(tool.m_statusArea.getText().startsWith("    [pyramid level = 1]\t[col = 100, row = 150]"),
            tool.m_statusArea.getText());
    }

    @Test
    void layerMappingShowsTheChosenBands() throws Exception {
        setUpRaster(null);
        openRaster(1);
        JTabbedPane tabs = find(tool.getContentPane(), JTabbedPane.class);
        // The tab is selected so the mapping panel is laid out and its lists can be found.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedComponent(tool.m_layerMappingPanel));
        JList<?>[] lists = new JList<?>[3];
        // The first component holds the red, green and blue lanes in order, each with a list of
        // bands.
        Container lanes = (Container) tool.m_layerMappingPanel.getComponent(0);
        for (int i = 0; i < 3; i++) {
            lists[i] = find((Container) lanes.getComponent(i), JList.class);
        }
        // red from band 3, green from band 2, blue from band 1
        SwingUtilities.invokeAndWait(() -> {
            // Red takes index 2 (band 3) and blue takes index 0 (band 1). Green keeps index 1
            // (band 2).
            lists[0].setSelectedIndex(2);
            lists[2].setSelectedIndex(0);
            button(tool.m_layerMappingPanel, " Refresh ").doClick();
        });
        fetched();
        // At (300, 150) band 3 is 100, band 2 is 50 and band 1 is 75, which become red, green and
        // blue.
        assertEquals(100 << 16 | (150 / 3) << 8 | 300 / 4, shownAt(300, 150));
    }

    @Test
    void gridAndBitmapMask() throws Exception {
        show();
        StandInDatabase.runSetupScript(DB);
        importFile(tiff(), worldFile(), 1);
        // the mask: row 2 holds an image whose right half is 255, made the bitmap mask of the object layer
        BufferedImage mask = new BufferedImage(1024, 768, BufferedImage.TYPE_BYTE_GRAY);
        Graphics g = mask.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(512, 0, 512, 768);
        File file = dir.resolve("mask.png").toFile();
        ImageIO.write(mask, "png", file);
        importFile(file, null, 2);
        // Row 1 is locked for update, row 2's object is set as the bitmap mask of layer 0, the
        // object layer, and row 1 is written back and committed.
        sql("declare gr sdo_georaster; mk sdo_georaster;\nbegin\n"
            + "select geor into gr from IMAGES where id = 1 for update;\n"
            + "select geor into mk from IMAGES where id = 2;\n"
            + "sdo_geor.setBitmapMask(gr, 0, mk);\n"
            + "update IMAGES set geor = gr where id = 1;\ncommit;\nend;\n/\n");
        connect();
        openRaster(1);

        // block boundaries every 256 cells
        choose("View", "Grid on/off");
        // With the grid on, column 256 is a block boundary and is drawn white by default, while
        // column 250 keeps its cell.
        assertEquals(0xffffff, shownAt(256, 100));
        assertEquals(cell(250, 100), shownAt(250, 100));
        SwingUtilities.invokeLater(menuItem(tool, "View", "Grid color...")::doClick);
        // The answer is parsed as red, green and blue components, giving Color.RED.
        answer("255,0,0");
        waitUntil(() -> tool.m_imagePanel.getGridColor().equals(Color.RED));
        assertEquals(0xff0000, shownAt(256, 100));
        choose("View", "Grid on/off");
        // Turning the grid off again brings the cell back at column 256.
        assertEquals(cell(256, 100), shownAt(256, 100));

        // cells outside the mask are transparent (the panel's grey shows), inside opaque
        SwingUtilities.invokeLater(menuItem(tool, "Mask", "Mask layers...")::doClick);
        // Applies the bitmap mask of layer 0 to the shown image.
        answer("0");
        waitUntil(() -> tool.m_imagePanel.getMask() != null);
        // Column 500 is outside the mask, so the panel's grey shows through. Column 520 is inside,
        // so it shows its cell.
        assertEquals(0x464646, shownAt(500, 100));
        assertEquals(cell(520, 100), shownAt(520, 100));
        // gray 255 for the cells outside: opaque too
        SwingUtilities.invokeLater(menuItem(tool, "Mask", "Mask 0 gray...")::doClick);
        answer("255");
        waitUntil(() -> tool.m_imagePanel.getMask0Mapping() == 255);
        // Mapping the mask's 0 cells to gray 255 makes the cells outside opaque too.
        assertEquals(cell(500, 100), shownAt(500, 100));
    }

    @Test
    void exportWritesTheSelectionWithItsWorldFile() throws Exception {
        setUpRaster(PYRAMID);
        openRaster(1);
        choose("View", "Zoom out");
        // drag a rectangle from (50, 25) to (150, 125) of level 1
        mouse(MouseEvent.MOUSE_PRESSED, 50, 25, 1, MouseEvent.BUTTON1_DOWN_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, 150, 125, 0, MouseEvent.BUTTON1_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, 150, 125, 1, 0);
        SwingUtilities.invokeLater(menuItem(tool, "File", "Export...")::doClick);
        GeoExporterDialog dialog = waitFor(GeoExporterDialog.class);
        // The rectangle becomes rows 25 to 125 and columns 50 to 150, rows first.
        assertEquals("pLevel=1 cropArea=(25,50,125,150)", dialog.getStorageParameter());
        File png = dir.resolve("part.png").toFile();
        File world = dir.resolve("part.pgw").toFile();
        SwingUtilities.invokeAndWait(() -> {
            dialog.m_fileType.setSelectedItem("PNG");
            dialog.m_fileName.setText(png.getPath());
            dialog.m_wfileName.setText(world.getPath());
            // Layers 3, 2 and 1 go to the PNG's red, green and blue.
            dialog.m_lNumber.setText("3,2,1");
            button(dialog, "  OK   ").doClick();
        });
        // The export ends on its own thread. The status line is the sign that it has finished.
        waitUntil(() -> tool.m_statusArea.getText().equals("    Exported to " + png.getPath()));
        BufferedImage image = ImageIO.read(png);
        // Both ends are inclusive, so 150 - 50 + 1 = 101 columns and 125 - 25 + 1 = 101 rows.
        assertEquals(101, image.getWidth());
        assertEquals(101, image.getHeight());
        // level-1 cell (col 50 + x, row 25 + y) is level-0 cell (100 + 2x, 50 + 2y); bands 3, 2, 1
        for (int[] p : new int[][] {{0, 0}, {60, 30}, {100, 100}}) {
            int c = cell(100 + 2 * p[0], 50 + 2 * p[1]);
            // Swaps the cell's red and blue bytes to match the 3, 2, 1 band order.
            assertEquals((c & 0xff) << 16 | (c & 0xff00) | c >> 16, image.getRGB(p[0], p[1]) & 0xffffff);
        }
        // 4 m cells; the centre of the first: level-0 cell (50.5, 100.5)
        assertEquals(List.of("4.0", "0.0", "0.0", "-4.0", "1201.0", "4899.0"), Files.readAllLines(world.toPath()));
        // the bands shown stay as they were
        assertEquals(cell(120, 140), shownAt(60, 70));
        // The export's band order does not change the viewer's own red, green and blue bands.
        assertEquals(List.of(1, 2, 3), List.of(tool.m_jgeor.getGeoRasterImageObject().getRed(),
            tool.m_jgeor.getGeoRasterImageObject().getGreen(), tool.m_jgeor.getGeoRasterImageObject().getBlue()));

        // a level the raster lacks
        SwingUtilities.invokeLater(menuItem(tool, "File", "Export...")::doClick);
        GeoExporterDialog again = waitFor(GeoExporterDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            again.m_fileName.setText(png.getPath());
            // The pyramid has levels 0 to 2 only, so level 3 is refused.
            again.m_pLevel.setText("3");
        });
        assertEquals("Can't export the GeoRaster object: Pyramid level Value is invalid",
            messageOf(button(again, "  OK   ")::doClick));
    }

    @Test
    void importedRasterIsListedAfterRefreshAndOpens() throws Exception {
        show();
        StandInDatabase.runSetupScript(DB);
        connect();
        // File > Import... into row 3, which the setup script left empty
        importFile(tiff(), worldFile(), 3);
        SwingUtilities.invokeAndWait(menuItem(tool, "Database", "Refresh")::doClick);
        GeoRasterTreeNode column = (GeoRasterTreeNode) tool.m_model.m_database.getChildAt(0).getChildAt(0)
            .getChildAt(0).getChildAt(0).getChildAt(0);
        // The third object now carries raster id 3 in its label.
        assertEquals("RDT=IMAGES_RDT RasterID=3  ", label(column.getChildAt(2)));
        openRaster(3);
        // Selecting it fetches the imported cells as at level 0.
        assertEquals(cell(300, 200), shownAt(300, 200));
    }
}
