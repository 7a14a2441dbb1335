package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test support for the Swing programs: option pane messages, dialogs, buttons and menu items. */
public final class Dialogs {
    private Dialogs() {
    }

    /** Disposes every window, on the event thread. */
    public static void disposeAllWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Runs the action on the event thread and returns the message of the option pane it opens, closing it. */
    public static String messageOf(Runnable action) throws Exception {
        SwingUtilities.invokeLater(action);
        return nextMessage(null);
    }

    /**
     * Waits for the next option pane and returns its message. It is closed with the button of that
     * text, or with the window's X (a window-closing event) when button is "X", or else disposed.
     */
    public static String nextMessage(String button) throws Exception {
        JOptionPane pane = waitFor(JOptionPane.class);
        Window w = SwingUtilities.getWindowAncestor(pane);
        if ("X".equals(button)) {
            SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        } else if (button != null) {
            JButton b = button(pane, button);
            assertNotNull(b, "no " + button + " for the message " + pane.getMessage());
            SwingUtilities.invokeAndWait(b::doClick);
        } else {
            SwingUtilities.invokeAndWait(w::dispose);
        }
        return String.valueOf(pane.getMessage());
    }

    /**
     * Runs the action on the event thread, then waits until the event thread is idle again: returns
     * the message of an option pane it opened (closing it), or null when it ended without one.
     */
    public static String messageOrNone(Runnable action) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            action.run();
            SwingUtilities.invokeLater(() -> done.set(true));
        });
        for (int i = 0; i < 1200; i++) {
            JOptionPane pane = showing(JOptionPane.class);
            if (pane != null) {
                SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(pane)::dispose);
                return String.valueOf(pane.getMessage());
            }
            if (done.get()) {
                return null;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the action did not end");
    }

    /** The first component of the type in a showing dialog, waiting for one to appear. */
    public static <T> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 600; i++) {
            T found = showing(type);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The first component of the type in a showing dialog, or null. */
    private static <T> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            T found = w instanceof JDialog && w.isShowing() ? find(w, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The component itself or the first one of the type inside it, or null. */
    public static <T> T find(Component c, Class<T> type) {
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

    /** The showing dialog of that title (a modal dialog that a menu item opened). */
    public static JDialog dialog(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    public static JMenuItem menuItem(JFrame frame, String menu, String item) {
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu jmenu = frame.getJMenuBar().getMenu(m);
            for (int i = 0; jmenu.getText().equals(menu) && i < jmenu.getItemCount(); i++) {
                if (jmenu.getItem(i) != null && jmenu.getItem(i).getText().equals(item)) {
                    return jmenu.getItem(i);
                }
            }
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    public static JButton button(Container c, String text) {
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
