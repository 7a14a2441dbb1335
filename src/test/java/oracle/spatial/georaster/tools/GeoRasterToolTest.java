package oracle.spatial.georaster.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import oracle.jdbc.pool.OracleDataSource;
import standin.db.ScriptRunner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer through its own menus, tree and dialogs. */
class GeoRasterToolTest {
    static final String DB = "GeoRasterToolTest";

    private final GeoRasterTool tool = new GeoRasterTool();

    @TempDir
    Path dir;

    @AfterEach
    void close() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /** Runs the action on the event thread and returns the message of the option pane it opens, closing it. */
    static String messageOf(Runnable action) throws Exception {
        SwingUtilities.invokeLater(action);
        JOptionPane pane = waitFor(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return String.valueOf(pane.getMessage());
    }

    /** Answers the input dialog that is showing with the text. */
    static void answer(String text) throws Exception {
        JOptionPane pane = waitFor(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> {
            pane.setInputValue(text);
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    /** The first component of the type in a showing dialog, waiting for one to appear. */
    static <T> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                T found = w instanceof JDialog && w.isShowing() ? find(w, type) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T found = find(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    JMenuItem menuItem(String menu, String item) {
        for (int m = 0; m < tool.getJMenuBar().getMenuCount(); m++) {
            JMenu jmenu = tool.getJMenuBar().getMenu(m);
            for (int i = 0; jmenu.getText().equals(menu) && i < jmenu.getItemCount(); i++) {
                if (jmenu.getItem(i) != null && jmenu.getItem(i).getText().equals(item)) {
                    return jmenu.getItem(i);
                }
            }
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            JButton found = child instanceof Container ? button((Container) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** File > Open image file... through its file chooser. */
    void open(File file) throws Exception {
        SwingUtilities.invokeLater(menuItem("File", "Open image file...")::doClick);
        JFileChooser chooser = waitFor(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The colour the image panel shows at (x, y) of its view. */
    int shownAt(int x, int y) throws Exception {
        BufferedImage shot = new BufferedImage(tool.m_imagePanel.getWidth(), tool.m_imagePanel.getHeight(),
            BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> tool.m_imagePanel.paint(shot.getGraphics()));
        return shot.getRGB(x, y) & 0xffffff;
    }

    void show() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            tool.pack();
            tool.setVisible(true);
        });
    }

    /** Waits until the condition holds on the event thread. */
    static void waitUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            boolean[] done = new boolean[1];
            SwingUtilities.invokeAndWait(() -> done[0] = condition.getAsBoolean());
            if (done[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached");
    }

    /** Database > Connect... with the fields of the set-up database. */
    void connect() throws Exception {
        File script = new File(System.getProperty("basedir", "../.."), "stubs/sql/setup.sql");
        ScriptRunner.main(new String[] {"localhost", "1521", DB, "scott", "tiger", script.getPath()});
        SwingUtilities.invokeLater(menuItem("Database", "Connect...")::doClick);
        GeoDBDialog dialog = (GeoDBDialog) SwingUtilities.getWindowAncestor(waitFor(JButton.class));
        SwingUtilities.invokeAndWait(() -> {
            dialog.m_hostName.setText("localhost");
            dialog.m_port.setText("1521");
            dialog.m_DBName.setText(DB);
            dialog.m_userId.setText("scott");
            dialog.m_password.setText("tiger");
            button(dialog, "  OK   ").doClick();
        });
        waitUntil(() -> tool.m_model.m_database.getChildCount() > 0);
    }

    @Test
    void connectListsTheSetUpRasters() throws Exception {
        show();
        connect();
        GeoRasterTreeNode instance = (GeoRasterTreeNode) tool.m_model.m_database.getChildAt(0);
        GeoRasterTreeNode user = (GeoRasterTreeNode) instance.getChildAt(0);
        GeoRasterTreeNode column = (GeoRasterTreeNode) user.getChildAt(0).getChildAt(0).getChildAt(0);
        assertEquals("DATABASE INSTANCE@localhost::1521::" + DB + "|USER: scott|SCHEMA: SCOTT|TABLE: IMAGES|COLUMN: GEOR",
            label(instance) + "|" + label(user) + "|" + label(user.getChildAt(0)) + "|"
            + label(user.getChildAt(0).getChildAt(0)) + "|" + label(column));
        assertEquals(3, column.getChildCount());
        assertEquals("RDT=IMAGES_RDT RasterID=2  ", label(column.getChildAt(1)));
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
        connect();
        GeoRasterTreeNode user = (GeoRasterTreeNode) tool.m_model.m_database.getChildAt(0).getChildAt(0);
        GeoRasterTreeNode table = (GeoRasterTreeNode) user.getChildAt(0).getChildAt(0);
        GeoRasterTreeNode column = (GeoRasterTreeNode) table.getChildAt(0);
        // the set-up rows hold no raster data yet, so opening one reports it
        GeoRasterTreeNode object2 = (GeoRasterTreeNode) column.getChildAt(1);
        assertEquals("Can't retrieve GeoRaster object from DB",
            messageOf(() -> tool.m_tree.setSelectionPath(new TreePath(object2.getPath()))));
        SwingUtilities.invokeAndWait(menuItem("Database", "Delete from database")::doClick);
        assertEquals("RDT=IMAGES_RDT RasterID=1  |RDT=IMAGES_RDT RasterID=3  ",
            label(column.getChildAt(0)) + "|" + label(column.getChildAt(1)));
        assertEquals(2, column.getChildCount());
        assertEquals(2, rowsOfImages());

        SwingUtilities.invokeAndWait(() -> tool.m_tree.setSelectionPath(new TreePath(table.getPath())));
        SwingUtilities.invokeAndWait(menuItem("Database", "Remove from tree")::doClick);
        assertEquals(0, user.getChildAt(0).getChildCount());
        SwingUtilities.invokeAndWait(menuItem("Database", "Refresh")::doClick);
        assertEquals(2, user.getChildAt(0).getChildAt(0).getChildAt(0).getChildCount());
    }

    static int rowsOfImages() throws Exception {
        OracleDataSource ds = new OracleDataSource();
        ds.setDriverType("thin");
        ds.setServerName("localhost");
        ds.setPortNumber(1521);
        ds.setDatabaseName(DB);
        ds.setUser("scott");
        ds.setPassword("tiger");
        try (Connection conn = ds.getConnection();
             ResultSet rs = conn.prepareStatement("select count(*) from IMAGES").executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** The text the tree shows for the node. */
    String label(Object node) {
        return ((JLabel) tool.m_tree.getCellRenderer()
            .getTreeCellRendererComponent(tool.m_tree, node, false, false, false, 0, false)).getText();
    }

    @Test
    void connectDialogReportsEmptyFields() throws Exception {
        SwingUtilities.invokeLater(menuItem("Database", "Connect...")::doClick);
        GeoDBDialog dialog = (GeoDBDialog) SwingUtilities.getWindowAncestor(waitFor(JButton.class));
        SwingUtilities.invokeAndWait(() -> {
            dialog.m_hostName.setText(" ");
            dialog.m_userId.setText("scott");
            dialog.m_password.setText("");
        });
        assertEquals("Missing values for : Host name, Password", messageOf(button(dialog, "  OK   ")::doClick));
        SwingUtilities.invokeAndWait(button(dialog, "Cancel")::doClick);
        assertFalse(dialog.m_ret);
        assertEquals(0, tool.m_model.m_database.getChildCount());
    }

    @Test
    void exportNeedsARasterAndAFileName() throws Exception {
        assertEquals("No GeoRaster object is displayed.", messageOf(menuItem("File", "Export...")::doClick));
        // the dialog as export opens it for a selection from (1,2) to (30,40) at level 1
        GeoExporterDialog dialog = new GeoExporterDialog(tool, 1, 2, 30, 40, 1);
        assertEquals("Missing values for : File name", messageOf(button(dialog, "  OK   ")::doClick));
        assertEquals("pLevel=1 cropArea=(2,1,40,30)", dialog.getStorageParameter());
        SwingUtilities.invokeAndWait(dialog.m_para::doClick);
        assertEquals("", dialog.getStorageParameter());
    }

    @Test
    void openShowsAnImageFile() throws Exception {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 200, 100);
        File file = dir.resolve("orange.png").toFile();
        ImageIO.write(image, "png", file);
        show();
        open(file);
        GeoRasterTreeNode node = (GeoRasterTreeNode) tool.m_model.m_filesystem.getChildAt(0);
        assertEquals(file.getAbsolutePath(), node.getFilePath());
        assertEquals(Color.ORANGE.getRGB() & 0xffffff, shownAt(20, 20));
    }

    @Test
    void brightnessChangesTheShownFileAndResetRestoresIt() throws Exception {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(100, 150, 200));
        g.fillRect(0, 0, 200, 100);
        File file = dir.resolve("blue.png").toFile();
        ImageIO.write(image, "png", file);
        show();
        open(file);
        SwingUtilities.invokeLater(menuItem("Image", "Brightness...")::doClick);
        answer("40");
        waitUntil(() -> tool.m_imagePanel.getBrightness() == 40);
        assertEquals(new Color(140, 190, 240).getRGB() & 0xffffff, shownAt(20, 20));
        SwingUtilities.invokeAndWait(menuItem("Image", "Reset")::doClick);
        assertEquals(new Color(100, 150, 200).getRGB() & 0xffffff, shownAt(20, 20));
    }

    @Test
    void pseudocolorImagesRefuseEnhancement() throws Exception {
        File file = dir.resolve("palette.png").toFile();
        ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_BYTE_INDEXED), "png", file);
        show();
        open(file);
        String warning = "This operation can't be applied to the pseudocolor layer!";
        assertEquals(warning, messageOf(menuItem("Image", "Normalize")::doClick));
        SwingUtilities.invokeLater(menuItem("Image", "Threshold...")::doClick);
        answer("10");
        assertEquals(warning, messageOf(() -> { }));
        assertEquals(0, tool.m_imagePanel.getThreshold());
    }
}
