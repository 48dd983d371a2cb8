/*
 * Opens one main window for the whole class, on a project of four images and a subfolder in a
 * folder with a long name, and runs each test against its explorer, starting at the root folder.
 * Helpers find tiles by name, select them, run actions on the event thread and answer dialogs by
 * polling the open windows from the test thread. The tests share the window and the disk, so
 * folders and files made by one stay for the rest. The test that closes and reloads the project
 * carries the highest order so that it runs last; the others carry no order.
 */
package se.dradedex.explorer;

import static se.dradedex.milenix.SwingTests.onEDT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.filterManager.FilterList;
import net.milenix.filters.AdjustPlugin;
import net.milenix.undo.UndoHandler;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Orientation;

/**
 * The rules the explorer of the main window rests on: undo of rotations, including and excluding,
 * the folder panel's title, the edit view's tools, the remembered place in a project, renaming
 * and deleting.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MileNixExplorerTest {

    @TempDir
    static Path tmp;

    static MileNixFrame frame;

    static MileNixExplorer x;

    static File settings;

    /** Longer than the 70 characters the key of its remembered place keeps */
    static final String NAME = "Summer by the sea with the whole family, the neighbours and all their friends";

    /**
     * Makes the folder if needed and writes a black 80 x 60 JPEG into it.
     */
    static void image(File dir, String name) throws Exception {
        dir.mkdirs();
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, name));
    }

    /**
     * Returns the explorer's tile for the named object, or null when no tile shows that name.
     */
    static MileNixObject tile(String name) throws Exception {
        return onEDT(() -> x.explorer.objects().filter(jao -> jao.ao.getName().equals(name)).findFirst().orElse(null));
    }

    /**
     * Replaces the selection with the named tiles, and the last one named becomes the focused one.
     * With no names, the selection ends up empty; a name with no tile throws.
     */
    static void select(String... names) throws Exception {
        onEDT(() -> {
            x.explorer.selectionModel.deselectAll();
            for (String name : names) {
                MileNixObject jao = tile(name);
                jao.setSelected(true);
                x.explorer.selectionModel.setFocusedObject(jao);
            }
            return null;
        });
    }

    /**
     * Runs the action on the event thread with the explorer as its source, as a menu click would.
     */
    static void act(Action action) throws Exception {
        onEDT(() -> {
            action.actionPerformed(new ActionEvent(x, ActionEvent.ACTION_PERFORMED, null));
            return null;
        });
    }

    /**
     * Collects the text of every label under the container, depth first, one per line.
     */
    static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel && ((JLabel) k).getText() != null) {
                sb.append(((JLabel) k).getText()).append('\n');
            } else if (k instanceof Container) {
                sb.append(texts((Container) k));
            }
        }
        return sb.toString();
    }

    /**
     * Searches depth first for the first component of the type. When text is given, the component
     * must also be a button with exactly that text. Returns null when nothing matches.
     */
    static <T> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))) {
                return (T) k;
            } else if (k instanceof Container) {
                T found = find((Container) k, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for a dialog with the button, types the text into its text field if one is given and
     * presses the button.
     *
     * @return the labels of the dialog
     */
    public static String answer(String button, String text) throws Exception {
        // Windows already found with the button; each is clicked only when it is found again on a
        // later pass.
        Set<Window> seen = new HashSet<>();
        // Up to 100 passes, 100 ms apart (about ten seconds), before giving up.
        for (int i = 0; i < 100; i++) {
            String said = onEDT(() -> {
                for (Window w : Window.getWindows()) {
                    AbstractButton b = w instanceof Dialog && w.isShowing() ? find(w, AbstractButton.class, button) : null;
                    // Clicked on the next look only: a JOptionPane clears its answer once it has been shown
                    if (b != null && !seen.add(w)) {
                        if (text != null) {
                            // Fills the first text component found in the dialog.
                            find(w, JTextComponent.class, null).setText(text);
                        }
                        // The labels are read before the click, while the dialog still shows them.
                        String labels = texts(w);
                        b.doClick();
                        return labels;
                    }
                }
                return null;
            });
            if (said != null) {
                return said;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog with " + button);
    }

    @BeforeAll
    static void open() throws Exception {
        // Loading Main runs its static setup before any window is built.
        Class.forName("se.dradedex.milenix.Main");
        // JavaFX is up before the window is built, as at the program's start
        new JavaFXInit();
        // The project folder takes the long NAME, so the place restored by the last test has a key
        // longer than it keeps.
        File root = new File(tmp.toFile(), NAME);
        for (int i = 0; i < 4; i++) {
            image(root, "img" + i + ".jpg");
        }
        image(new File(root, "sub"), "s.jpg");
        settings = new File(root, "milenix-settings.jap");
        // The album reads the project folder and writes its output outside it, under tmp/out.
        Files.writeString(settings.toPath(), "directory=" + root.getPath() + "\noutputDirectory=" + tmp.resolve("out") + "\nskin=Tiger\n");
        SwingUtilities.invokeAndWait(() -> {
            frame = new MileNixFrame(settings);
            // A size of its own, as bounds saved by other windows' tests may be of any size
            frame.setBounds(0, 0, 1000, 700);
            frame.setVisible(true);
        });
        // Read after invokeAndWait has returned, so the frame is already built.
        x = frame.albumExplorer;
    }

    @BeforeEach
    void atTheRoot() throws Exception {
        onEDT(() -> {
            // Every test starts at the root folder, whatever folder the previous test left shown.
            x.selectNode(x.getRootFolder());
            return null;
        });
    }

    @AfterAll
    static void dispose() throws Exception {
        // Turns off the setting that the last test turns on, since Config is shared with other
        // test classes.
        Config.getConfig().setRememberLastSelectedItem(false);
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    void rotatingAndFlippingAreUndoneFromTheEditMenu() throws Exception {
        select("img0.jpg");
        // Two edits, a rotation and then a flip, each taking its own undo step, so two undos bring
        // the orientation back to normal.
        act(x.rotateRightAction);
        act(x.flipAction);
        AlbumObject ao = tile("img0.jpg").ao;
        assertNotEquals(Orientation.normal, ao.getOrientation());
        act(UndoHandler.getInstance().getUndoAction());
        act(UndoHandler.getInstance().getUndoAction());
        assertEquals(Orientation.normal, ao.getOrientation());
    }

    @Test
    void excludingAndIncludingAgain() throws Exception {
        // Nothing selected: nothing happens
        select();
        // With nothing selected, no tile is excluded.
        act(x.excludeSelectedAction);
        assertTrue(onEDT(() -> x.explorer.objects().allMatch(jao -> jao.ao.isIncluded())));

        select("img1.jpg");
        act(x.excludeSelectedAction);
        AlbumObject ao = tile("img1.jpg").ao;
        assertFalse(ao.isIncluded());
        // The folder changes on disk meanwhile, so it is read again when the image is included
        Thread.sleep(20);
        image(ao.getParent().getFile(), "new.jpg");
        Thread.sleep(20);
        select("img1.jpg");
        act(x.includeSelectedAction);
        assertTrue(ao.isIncluded());
        // Invalidating makes the folder read again, so the check sees what was kept and not just
        // the object in memory.
        ao.getParent().invalidate();
        assertTrue(ao.getParent().getChild("img1.jpg").isIncluded());
    }

    @Test
    void aTitleSetOnTheFolderShownIsKeptWhenTheFolderIsLeft() throws Exception {
        AlbumObject root = x.getRootFolder();
        // The folder panel shows the root, which atTheRoot selected.
        assertEquals(root, x.folderPropertyPanel.getAlbumObject());
        // Set elsewhere, as by the new project dialog, while the folder panel shows the root
        onEDT(() -> root.setTitle("Harbour Days"));
        onEDT(() -> {
            // Leaving the folder must not write the panel's old title back over the title set
            // meanwhile.
            x.selectNode(root.getChild("sub"));
            return null;
        });
        assertEquals("Harbour Days", root.getTitle());
    }

    @Test
    void aCancelledToolIsNotCarriedIntoTheNextOne() throws Exception {
        select("img2.jpg");
        // Opens the edit view for img2.jpg.
        act(x.propertiesAction);
        AdjustPlugin cancelled = new AdjustPlugin();
        AdjustPlugin next = new AdjustPlugin();
        onEDT(() -> {
            // A saturation change on the first tool is cancelled, then a second tool is opened and
            // cancelled. The second must still be neutral, so nothing of the first was carried
            // into it.
            x.editor.useFilter(cancelled);
            cancelled.setSaturation(-97);
            find(x.editor, AbstractButton.class, Msg.get("cancel")).doClick();
            x.editor.useFilter(next);
            find(x.editor, AbstractButton.class, Msg.get("cancel")).doClick();
            // Back to the explorer view, so that later tests find the tiles.
            x.setExplorerView();
            return null;
        });
        assertTrue(next.isNeutral());
    }

    @Test
    void pastingFiltersBeforeAnyWereCopiedLeavesTheImage() throws Exception {
        AlbumObject ao = tile("img0.jpg").ao;
        FilterList filters = new FilterList();
        filters.getFilters().add(new AdjustPlugin());
        // Position 1, as after one tool has been applied.
        filters.setPosition(1);
        ao.getProperties().putHidden("filterList", filters);
        select("img0.jpg", "img1.jpg");
        // Nothing has been copied yet, so pasting over both selected images changes neither: img0
        // keeps its one tool and img1 gets no filter list.
        act(x.pasteFiltersAction);
        assertEquals(1, ((FilterList) ao.getProperties().get("filterList")).getFilters().size());
        assertFalse(tile("img1.jpg").ao.getProperties().containsKey("filterList"));
        // Removed so that later tests see img0.jpg without tools.
        ao.getProperties().remove("filterList");
    }

    @Test
    void aNewFolderShowsTheNameItIsGiven() throws Exception {
        act(x.newFolderAction);
        // The new folder's tile carries the default new-folder name until it is given another.
        MileNixObject jao = tile(Msg.get("edit.newFolder"));
        onEDT(() -> {
            ((AbstractEditor) jao.editor).getEditArea().setText("Trips");
            // Ending the edit gives the folder the typed name on disk.
            jao.setEditing(false);
            return null;
        });
        assertTrue(new File(x.getCurrentFolder().getFile(), "Trips").isDirectory());
        String shown = "";
        // Polls for about five seconds, scrolling the tile into view each time, until its label
        // shows the new name; the label may change only after the tile has been shown.
        for (int i = 0; i < 50 && !shown.contains("Trips"); i++) {
            Thread.sleep(100);
            shown = onEDT(() -> {
                x.explorer.scrollRectToVisible(jao.getBounds());
                return jao.editor instanceof AbstractEditor ? ((AbstractEditor) jao.editor).label.getText() : "";
            });
        }
        assertTrue(shown.contains("Trips"), shown);
    }

    @Test
    void aClickedImageIsRenamedWithF2() throws Exception {
        // Uses a real mouse click and real keys, so this test needs a screen and a window that can
        // take focus.
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        Point p = onEDT(() -> {
            frame.toFront();
            MileNixObject jao = tile("img3.jpg");
            x.explorer.scrollRectToVisible(jao.getBounds());
            Point on = jao.getLocationOnScreen();
            // Clicks the tile halfway across and a third of the way down.
            return new Point(on.x + jao.getWidth() / 2, on.y + jao.getHeight() / 3);
        });
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // The clicked image takes the keyboard focus
        for (int i = 0; i < 50 && onEDT(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != tile("img3.jpg")); i++) {
            Thread.sleep(100);
        }
        // F2 starts the rename once the tile has focus; the next loop waits until a text editor
        // takes the focus.
        robot.keyPress(KeyEvent.VK_F2);
        robot.keyRelease(KeyEvent.VK_F2);
        for (int i = 0; i < 50 && !onEDT(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextComponent); i++) {
            Thread.sleep(100);
        }
        // A name given without extension keeps the file's one
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        // Types "sea" and Enter key by key; since .jpg is kept, the file becomes sea.jpg.
        for (char c : "sea\n".toCharArray()) {
            int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(code);
            robot.keyRelease(code);
        }
        robot.waitForIdle();
        // An empty task on the event thread, which runs after the events the keys queued.
        onEDT(() -> null);
        assertTrue(new File(x.getCurrentFolder().getFile(), "sea.jpg").exists());
    }

    @Test
    void aFolderHoldingOtherFilesIsKeptAndTheUserIsTold() throws Exception {
        // A folder holding an image and a text file that is not an album file.
        File keep = new File(x.getCurrentFolder().getFile(), "keep");
        image(keep, "k.jpg");
        Files.writeString(new File(keep, "notes.txt").toPath(), "not an album file");
        // Refreshes so that the explorer shows the new folder before it is selected.
        act(x.refreshAction);
        select("keep");
        // Queued with invokeLater, because the delete confirmation does not return until it is
        // answered, and answer does that from the test thread.
        SwingUtilities.invokeLater(() -> x.deleteAction.actionPerformed(new ActionEvent(x, ActionEvent.ACTION_PERFORMED, null)));
        // First confirms the delete, then closes the message that names the folder kept.
        answer("Yes", null);
        String said = answer("OK", null);
        assertTrue(said.contains("keep"), said);
        assertTrue(keep.isDirectory());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void theLastPlaceInAProjectWithALongNameIsRestored() throws Exception {
        // Remembering the last place is on for this test only; dispose turns it off again.
        Config.getConfig().setRememberLastSelectedItem(true);
        onEDT(() -> {
            x.selectNode(x.getRootFolder().getChild("sub"));
            return null;
        });
        select("s.jpg");
        onEDT(() -> {
            // Closing and loading the same settings file must bring back sub with s.jpg selected.
            frame.closeProject();
            frame.loadProject(settings);
            return null;
        });
        // The place is gone to once the project is shown
        onEDT(() -> null);
        assertEquals("sub", x.getCurrentFolder().getName());
        assertEquals("s.jpg", x.explorer.selectionModel.getSingleSelected().ao.getName());
    }
}
