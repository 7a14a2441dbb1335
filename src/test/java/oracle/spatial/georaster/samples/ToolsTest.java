package oracle.spatial.georaster.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** samples.Tools through its own menus and dialogs. */
class ToolsTest {

    private final Tools tools = new Tools("GeoRaster Sample Tools");

    @AfterEach
    void close() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /** Runs the action on the event thread and returns the message of the option pane it opens, closing it. */
    static String messageOf(Runnable action) throws Exception {
        SwingUtilities.invokeLater(action);
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((Container) w) : null;
                if (pane != null) {
                    SwingUtilities.invokeAndWait(w::dispose);
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message shown");
    }

    private static JOptionPane find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) {
                return (JOptionPane) child;
            }
            if (child instanceof Container) {
                JOptionPane found = find((Container) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static JMenuItem menuItem(Tools tools, String menu, String item) {
        for (int m = 0; m < tools.getJMenuBar().getMenuCount(); m++) {
            JMenu jmenu = tools.getJMenuBar().getMenu(m);
            for (int i = 0; jmenu.getText().equals(menu) && i < jmenu.getItemCount(); i++) {
                if (jmenu.getItem(i) != null && jmenu.getItem(i).getText().equals(item)) {
                    return jmenu.getItem(i);
                }
            }
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    @Test
    void aboutShowsItsMessage() throws Exception {
        JMenuItem about = menuItem(tools, "About", "About");
        // the About message ends with the program's title, as main gives it to the frame
        assertTrue(messageOf(about::doClick).endsWith(" GeoRaster Sample Tools."));
    }

    @Test
    void retrieveDialogReportsEmptyFields() throws Exception {
        Tools.GeoDBDialog dialog = tools.new GeoDBDialog(tools);
        dialog.m_hostName.setText(" ");
        dialog.m_userId.setText("scott");
        dialog.m_password.setText("");
        assertEquals("Missing values for : Host name, Password", messageOf(() -> dialog.okButton_actionPerformed(null)));
        assertEquals(false, dialog.m_ret);
    }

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
        assertEquals("Missing values for : Host name, rdt name", messageOf(ok::doClick));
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
}
