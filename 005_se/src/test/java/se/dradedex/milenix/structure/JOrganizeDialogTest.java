/*
 * Builds a small folder of one-colour JPEGs, opens the main window on it through a settings file,
 * and drives the organize dialogs as a user would: open the dialog, wait for OK to be enabled,
 * press it, and wait for the dialog to close. tree lists the result as sorted relative paths, so a
 * whole layout is compared in one assertion. The frame is shared by both tests, opened once in
 * open and disposed in dispose. showing and organize poll through onEDT up to 100 times at 100 ms,
 * so a slow event thread gets about ten seconds. image is public and other tests of the package
 * use it.
 */
package se.dradedex.milenix.structure;

import static se.dradedex.milenix.SwingTests.onEDT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.undo.UndoHandler;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.MileNixFrame;

/**
 * Organizing the objects of the main window's current folder into folders on disk, and undoing it.
 */
public class JOrganizeDialogTest {

    /**
     * Static because the folder is filled once in open and shared by both tests.
     */
    @TempDir
    static Path tmp;

    /**
     * Set on the event thread in open and read from the test thread through onEDT.
     */
    static MileNixFrame frame;

    /**
     * A JPEG of one colour, so that files of other colours are no duplicates.
     */
    public static void image(File file, int rgb) throws Exception {
        file.getParentFile().mkdirs();
        // The 40x30 image is filled whole, so every pixel has the given colour up to JPEG loss;
        // the flatten test samples its centre at (20, 15).
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        ImageIO.write(image, "jpg", file);
    }

    /**
     * The files and folders under the folder, the program's own files left out.
     */
    static List<String> tree(File dir) throws Exception {
        try (Stream<Path> all = Files.walk(dir.toPath())) {
            // Paths are made relative to dir with backslashes turned to slashes, so expected lists
            // match on any OS; the empty path is dir itself. Entries containing .milenix or ending
            // in .jap are dropped, which hides the program's data folder and the settings file,
            // and sorting makes the order independent of the walk.
            return all.map(p -> dir.toPath().relativize(p).toString().replace('\\', '/'))
                    .filter(p -> !p.isEmpty() && !p.contains(".milenix") && !p.endsWith(".jap"))
                    .sorted().collect(Collectors.toList());
        }
    }

    static <T extends Window> T showing(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Window.getWindows is read on the event thread; the first showing window of the type
            // is taken, or null while none is shown yet.
            T found = onEDT(() -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast).findFirst().orElse(null));
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        // Reached after about ten seconds of polling.
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    /**
     * Presses the dialog's OK once it has counted the files, and waits for the dialog to close.
     */
    static void organize(JOrganizeDialog dialog) throws Exception {
        // Waits up to about ten seconds; if OK never becomes enabled it is still pressed, and the
        // assertions after it fail.
        for (int i = 0; i < 100 && !onEDT(() -> dialog.getOkAction().isEnabled()); i++) {
            Thread.sleep(100);
        }
        onEDT(() -> {
            // Calls the action itself on the event thread, so no lookup of the OK button is
            // needed.
            dialog.getOkAction().actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "ok"));
            return null;
        });
        // Waiting for the dialog to hide lets tree see the finished layout on disk.
        for (int i = 0; i < 100 && onEDT(dialog::isShowing); i++) {
            Thread.sleep(100);
        }
    }

    @BeforeAll
    static void open() throws Exception {
        // Loading Main runs its static initialization before any window is made.
        Class.forName("se.dradedex.milenix.Main");
        // As the program starts JavaFX before its window
        new JavaFXInit();
        File in = tmp.resolve("in").toFile();
        // Four distinct colours, so no two files count as duplicates; two of them sit in sub, so
        // organizing must also gather files from a subfolder.
        image(new File(in, "apple.jpg"), 0xff0000);
        image(new File(in, "banana.jpg"), 0x00ff00);
        image(new File(in, "sub/avocado.jpg"), 0x0000ff);
        image(new File(in, "sub/cherry.jpg"), 0xffff00);
        File settings = new File(in, "milenix-settings.jap");
        // The settings file lies inside in and names the album folder, output folder and skin;
        // tree hides it through its .jap filter.
        Files.writeString(settings.toPath(), "directory=" + in.getPath() + "\noutputDirectory=" + tmp.resolve("out") + "\nskin=Tiger\n");
        SwingUtilities.invokeAndWait(() -> frame = new MileNixFrame(settings));
        // in holds three objects, apple.jpg, banana.jpg and sub, so three components mean the
        // explorer has loaded them; after about ten seconds setup goes on regardless.
        for (int i = 0; i < 100 && onEDT(() -> frame.albumExplorer.explorer.getComponentCount()) < 3; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void dispose() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
        // Later makes run as from the command line, without a window
        frame.context.setFrame(null);
    }

    @Test
    void groupsTheFolderAlphabeticallyOnDiskAndOneUndoPutsItBack() throws Exception {
        File in = tmp.resolve("in").toFile();
        // Taken before organizing, so the undo can be checked to restore the exact tree, sub
        // folder included.
        List<String> before = tree(in);
        // With nothing selected the explorer organizes all objects of the current folder
        SwingUtilities.invokeLater(() -> frame.albumExplorer.groupAlphabeticallyAction.actionPerformed(
                new ActionEvent(frame.albumExplorer, ActionEvent.ACTION_PERFORMED, "organize")));
        // showing polls until the dialog that the action opens is on screen.
        organize(showing(JAlphabeticalGroupingDialog.class));

        // Files go by first letter whatever folder they were in: avocado.jpg from sub joins
        // apple.jpg in A, and sub is gone.
        assertEquals(List.of("A", "A/apple.jpg", "A/avocado.jpg", "B", "B/banana.jpg", "C", "C/cherry.jpg"), tree(in));
        onEDT(() -> {
            // One undo must restore the whole tree, which the comparison with before proves.
            UndoHandler.getInstance().undo();
            return null;
        });
        assertEquals(before, tree(in));
    }

    @Test
    void flattenRenamesNamesakesAndDropsDuplicates() throws Exception {
        // A folder of its own under the shared tmp, so the files of in are left alone.
        File dir = tmp.resolve("flatten").toFile();
        // y.jpg and q/y.jpg have the same colour and count as duplicates, so one y.jpg remains;
        // p/x.jpg and q/x.jpg differ, so one of them is renamed x-1.jpg.
        image(new File(dir, "y.jpg"), 0x808080);
        image(new File(dir, "p/x.jpg"), 0xff0000);
        image(new File(dir, "q/x.jpg"), 0x0000ff);
        image(new File(dir, "q/y.jpg"), 0x808080);
        // Made by the frame's factory, so the dialog works on this folder without the explorer
        // browsing to it.
        AlbumObject folder = frame.context.getAlbumObjectfactory().createInstance(dir);
        // Only the subfolders p and q are passed as the objects to flatten, with folder as their
        // parent.
        JFlattenDialog dialog = onEDT(() -> new JFlattenDialog(frame, folder.getChildren().stream()
                .filter(AlbumObject::isFolder).collect(Collectors.toList()), folder, 0));
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        organize(showing(JFlattenDialog.class));

        assertEquals(List.of("x-1.jpg", "x.jpg", "y.jpg"), tree(dir));
        // A red channel above 200 shows that x.jpg is p's red image, so q's blue one became
        // x-1.jpg.
        assertTrue((ImageIO.read(new File(dir, "x.jpg")).getRGB(20, 15) >> 16 & 0xff) > 200, "p's x keeps its name");
        // Flattening removes the emptied folders from the object tree as well as from disk.
        assertTrue(folder.getChild("p") == null && folder.getChild("q") == null);
    }
}
