/*
 * Starts the program once on a daemon thread and finds its main frame and text area, then each
 * test clicks menu items and buttons as a user would and checks the area text, written files,
 * dialogs and painted pixels. `run` and `edt` execute code on the event thread and wait for it.
 * `waitFor` polls `edt` until an answer is ready. `all` walks the component tree, and `frame`,
 * `shown`, `button` and `item` search it. The static `main` and `area` are shared by every test,
 * so each test sets the area's text itself before acting.
 */
package solvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the running program through its own windows, as its user does
public class SolvivioTest {
    /**
     * Gives each test fresh files and folders that are deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static JFrame main;
    private static JTextArea area;

    @BeforeClass
    public static void start() throws Exception {
        // The daemon flag lets the test JVM exit even while this thread is still alive.
        Thread t = new Thread(() -> {
            try {
                Solvivio.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        // The frame appears asynchronously, so it is polled for by a title substring.
        main = (JFrame) waitFor(() -> frame("Source CFG Editor"));
        // The first text area in depth-first order is taken as the editor.
        area = edt(() -> all(main, JTextArea.class).get(0));
    }

    @Test
    public void openFileShowsItsLines() throws Exception {
        File f = tmp.newFile("in.cfg");
        Files.write(f.toPath(), Arrays.asList("sv_cheats 1", "noclip"));
        // Cancelling, or a file that cannot be read, keeps the text
        run(() -> area.setText("keep"));
        // Clicked with invokeLater because the modal chooser blocks inside doClick; invokeAndWait
        // would never return.
        SwingUtilities.invokeLater(() -> item("Open a file").doClick());
        JFileChooser cancel = waitFor(() -> shown(JFileChooser.class));
        run(() -> cancel.cancelSelection());
        // Waiting for the old chooser to close keeps `shown` from returning it on the next open.
        waitFor(() -> shown(JFileChooser.class) == null);
        SwingUtilities.invokeLater(() -> item("Open a file").doClick());
        JFileChooser missing = waitFor(() -> shown(JFileChooser.class));
        run(() -> {
            missing.setSelectedFile(new File(tmp.getRoot(), "none.cfg"));
            missing.approveSelection();
        });
        waitFor(() -> shown(JFileChooser.class) == null);
        assertEquals("keep", edt(() -> area.getText()));
        SwingUtilities.invokeLater(() -> item("Open a file").doClick());
        JFileChooser fc = waitFor(() -> shown(JFileChooser.class));
        run(() -> {
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
        // The expected value shows each line read arriving after a newline, so the area starts
        // with an empty line.
        assertEquals("\nsv_cheats 1\nnoclip", waitFor(() -> area.getText().contains("noclip") ? area.getText() : null));
    }

    @Test
    public void saveFileWritesNamedCfgAndRefusesEmptyName() throws Exception {
        File dir = tmp.newFolder();
        run(() -> {
            area.setText("a\nb");
            // The save form is a separate frame, not a modal dialog, so doClick returns here.
            item("Save File").doClick();
        });
        Frame save = waitFor(() -> frame("Save your CFG"));
        JTextField name = edt(() -> all(save, JTextField.class).get(0));
        AbstractButton go = edt(() -> button(save, "Save File"));

        run(() -> name.setText(""));
        // invokeLater again, since the error is a modal option pane.
        SwingUtilities.invokeLater(() -> go.doClick());
        JOptionPane msg = waitFor(() -> shown(JOptionPane.class));
        assertEquals("You must enter in a valid file-name.", msg.getMessage());
        // Disposing the pane's window closes the modal dialog and lets the pending click finish.
        run(() -> SwingUtilities.getWindowAncestor(msg).dispose());
        // Leaves time for a chooser that should not open, then checks none did and nothing was
        // written.
        Thread.sleep(500);
        assertNull(edt(() -> shown(JFileChooser.class)));
        assertEquals(0, dir.list().length);

        run(() -> name.setText("out"));
        SwingUtilities.invokeLater(() -> go.doClick());
        JFileChooser fc = waitFor(() -> shown(JFileChooser.class));
        run(() -> {
            // Only the folder is chosen; the name comes from the field with ".cfg" added, so "out"
            // gives out.cfg.
            fc.setSelectedFile(dir);
            fc.approveSelection();
        });
        waitFor(() -> !save.isShowing());
        assertEquals(Arrays.asList("a", "b"), Files.readAllLines(new File(dir, "out.cfg").toPath()));
    }

    @Test
    public void insertAliasAddsRowsInOrderAtCaret() throws Exception {
        run(() -> {
            area.setText("end");
            area.setCaretPosition(0);
            // Caret at 0, so the rows land before "end".
            item("Insert Alias").doClick();
        });
        Frame alias = waitFor(() -> frame("Alias Insertion"));
        // Depth-first order is taken as name 1, command 1, name 2, command 2.
        List<JTextField> f = edt(() -> all(alias, JTextField.class));
        String text = edt(() -> {
            f.get(0).setText("n1");
            f.get(1).setText("c1");
            f.get(2).setText("n2");
            f.get(3).setText("c2");
            button(alias, "Insert").doClick();
            return area.getText();
        });
        // Each row becomes alias "name" "command" plus a newline, and all four fields are cleared
        // afterwards.
        assertEquals("alias \"n1\" \"c1\"\nalias \"n2\" \"c2\"\nend", text);
        for (JTextField field : f) {
            assertEquals("", field.getText());
        }
        // A row with no name is left out
        assertEquals(text, edt(() -> {
            f.get(1).setText("c3");
            button(alias, "Insert").doClick();
            return area.getText();
        }));
    }

    @Test
    public void noclipReplacesSelection() throws Exception {
        assertEquals("noclip 1", edt(() -> {
            area.setText("sv_cheats 1");
            area.select(0, 9);
            item("Noclip").doClick();
            return area.getText();
        }));
    }

    @Test
    public void gravityModifierInsertsIncrementvar() throws Exception {
        run(() -> {
            area.setText("");
            item("Gravity Modifier").doClick();
        });
        Frame grav = waitFor(() -> frame("Gravity Insertion"));
        // Fields in order 100, 800, 50 come out in the same order after "incrementvar sv_gravity".
        assertEquals("incrementvar sv_gravity 100 800 50", edt(() -> {
            List<JTextField> f = all(grav, JTextField.class);
            f.get(0).setText("100");
            f.get(1).setText("800");
            f.get(2).setText("50");
            button(grav, "Insert").doClick();
            return area.getText();
        }));
    }

    @Test
    public void incrementalVarFormInsertsChosenOrCustomProperty() throws Exception {
        run(() -> {
            area.setText("");
            item("Insert Incremental Var").doClick();
        });
        Frame form = waitFor(() -> frame("Set Server Property"));
        // The numbers come back as decimals in minimum, maximum, increment order: 1, 8 and 0.5
        // give "1.0 8.0 0.5".
        assertEquals("incrementvar sv_friction 1.0 8.0 0.5", edt(() -> {
            all(form, JComboBox.class).get(0).setSelectedItem("sv_friction");
            // The empty Minimum, Incrementer and Maximum stand left to right
            List<JTextField> f = all(form, JTextField.class);
            // Discards prefilled fields, such as the custom property name, so only the three empty
            // value fields remain.
            f.removeIf(t -> !t.getText().isEmpty());
            f.sort((a, b) -> a.getX() - b.getX());
            f.get(0).setText("1");
            f.get(1).setText("0.5");
            f.get(2).setText("8");
            // An AWT Button has no doClick, so `insert` dispatches an action event to it.
            insert(form);
            return area.getText();
        }));
        assertEquals("incrementvar my_prop 1.0 8.0 0.5", edt(() -> {
            area.setText("");
            // The value fields still hold 1, 0.5 and 8 from above; only the property name is
            // changed.
            all(form, JComboBox.class).get(0).setSelectedItem("Custom Property");
            for (JTextField t : all(form, JTextField.class)) {
                if (t.getText().equals("custom_property")) {
                    t.setText("my_prop");
                }
            }
            insert(form);
            return area.getText();
        }));
    }

    @Test
    public void clearEmptiesArea() throws Exception {
        assertEquals("", edt(() -> {
            area.setText("abc");
            // Clear is a button on the main frame, not a menu item.
            button(main, "Clear").doClick();
            return area.getText();
        }));
    }

    @Test
    public void counterShowsBytesAndWarnsOnceOverLimit() throws Exception {
        JLabel counter = edt(() -> {
            for (JLabel l : all(main, JLabel.class)) {
                if (l.getText().endsWith("bytes used")) {
                    return l;
                }
            }
            return null;
        });
        run(() -> area.setText("abc"));
        waitFor(() -> counter.getText().equals("3 bytes used"));
        // 4096 one-byte characters; reaching this count is expected to warn.
        char[] big = new char[4096];
        Arrays.fill(big, 'x');
        run(() -> area.setText(new String(big)));
        JOptionPane warn = waitFor(() -> shown(JOptionPane.class));
        assertTrue(warn.getMessage().toString().contains("file size limit for Xbox CFGs"));
        run(() -> SwingUtilities.getWindowAncestor(warn).dispose());
        run(() -> area.setText(new String(big) + "y"));
        waitFor(() -> counter.getText().equals("4097 bytes used"));
        // Gives a second warning time to appear; staying over the limit must not warn again.
        Thread.sleep(1000);
        assertNull(edt(() -> shown(JOptionPane.class)));
        // Back under the limit, the warning may show again
        run(() -> area.setText(""));
        waitFor(() -> counter.getText().equals("0 bytes used"));
        run(() -> area.setText(new String(big)));
        JOptionPane again = waitFor(() -> shown(JOptionPane.class));
        run(() -> {
            SwingUtilities.getWindowAncestor(again).dispose();
            // Leaves the area empty so later tests start under the limit.
            area.setText("");
        });
    }

    @Test
    public void caretLineIsHighlightedAndFollowsCaret() throws Exception {
        run(() -> {
            area.setText("one\ntwo\nthree");
            // In "one\ntwo\nthree", offsets 0-3 are line one, 4-7 line two and 8-12 line three, so
            // 4 puts the caret on "two".
            area.setCaretPosition(4);
        });
        assertTrue(edt(() -> lit(4) && !lit(0) && !lit(8)));
        run(() -> area.setCaretPosition(9));
        assertTrue(edt(() -> lit(8) && !lit(4)));
    }

    // Whether the far right of the line at offset differs from the background
    private static boolean lit(int offset) throws Exception {
        // Paints into an off-screen image and samples 3 pixels from the right edge at the line's
        // middle; short text never reaches there, so only the line highlight changes that pixel.
        BufferedImage img = new BufferedImage(area.getWidth(), area.getHeight(), BufferedImage.TYPE_INT_RGB);
        area.paint(img.getGraphics());
        Rectangle r = area.modelToView(offset);
        return img.getRGB(area.getWidth() - 3, r.y + r.height / 2) != area.getBackground().getRGB();
    }

    private static void insert(Frame form) {
        // The form's first AWT Button is taken as its insert button.
        Button go = all(form, Button.class).get(0);
        go.dispatchEvent(new ActionEvent(go, ActionEvent.ACTION_PERFORMED, go.getActionCommand()));
    }

    private static Frame frame(String title) {
        // getFrames also lists frames that are not showing, hence the isShowing check.
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && f.getTitle().contains(title)) {
                return f;
            }
        }
        return null;
    }

    // The first component of a type in any showing window
    private static <T extends Component> T shown(Class<T> type) {
        // Windows are taken in getWindows order; the first showing one with a match wins.
        for (Window w : Window.getWindows()) {
            List<T> found = all(w, type);
            if (w.isShowing() && !found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    private static AbstractButton button(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class)) {
            // Calling equals on the wanted text means a button with a null label just doesn't
            // match.
            if (text.equals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    private static JMenuItem item(String text) {
        return item(main.getJMenuBar(), text);
    }

    private static JMenuItem item(MenuElement e, String text) {
        // Recursion passes from the menu bar through menus and their popups to the items via
        // getSubElements.
        if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
            return (JMenuItem) e;
        }
        for (MenuElement sub : e.getSubElements()) {
            JMenuItem found = item(sub, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Depth-first: a component is added before its descendants. Every Swing component is a
        // Container, so the walk also enters compound components such as combo boxes.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    private static void run(Runnable r) throws Exception {
        // Must be called off the event thread; invokeAndWait throws an Error if called on it.
        SwingUtilities.invokeAndWait(r);
    }

    private static <T> T edt(Callable<T> c) throws Exception {
        // FutureTask catches the callable's exception, and get rethrows it wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    // Polls on the event thread until the answer is neither null nor false
    private static <T> T waitFor(Callable<T> c) throws Exception {
        // 200 tries with 50 ms sleeps give about ten seconds before failing.
        for (int i = 0; i < 200; i++) {
            T v = edt(c);
            // Treating Boolean.FALSE as not ready lets boolean conditions and object lookups share
            // this helper.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
