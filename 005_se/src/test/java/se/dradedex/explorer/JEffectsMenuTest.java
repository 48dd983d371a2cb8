package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.filters.NameTagFilter;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.MileNixFrame;

/**
 * The effects submenu of the explorer's popup, on a project of two images.
 */
class JEffectsMenuTest {

    @TempDir
    static Path tmp;

    static MileNixFrame frame;

    @BeforeAll
    static void start() throws Exception {
        Class.forName("se.dradedex.milenix.Main");
        File in = tmp.resolve("in").toFile();
        in.mkdirs();
        for (int i = 0; i < 2; i++) {
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(in, "img0" + i + ".jpg"));
        }
        File settings = new File(in, "milenix-settings.jap");
        Files.writeString(settings.toPath(), "directory=" + in + "\noutputDirectory=" + tmp.resolve("out") + "\nskin=Tiger\n");
        // JavaFX starts before the window, as at the program's start. The window does without it
        // when a window made by an earlier test of the run has kept it from starting.
        try {
            new JavaFXInit();
        } catch (UnsupportedOperationException ex) {
            System.err.println(ex);
        }
        SwingUtilities.invokeAndWait(() -> frame = new MileNixFrame(settings));
    }

    @AfterAll
    static void dispose() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * The effects of the album, kept as user variables, are offered per image; one switched off is
     * excluded for the selected image only.
     */
    @Test
    void effectSwitchedOffForTheSelectedImage() throws Exception {
        // The engine of the context, which is that of the first window of the program
        frame.context.getEngine().getUserVariables().put("filter1", "class=\"" + NameTagFilter.class.getName() + "\" enabled=\"true\"");
        AlbumObject ao = frame.getRoot().getChild("img00.jpg");
        JEffectsMenu menu = new JEffectsMenu(frame.context);
        JCheckBoxMenuItem[] item = new JCheckBoxMenuItem[1];
        boolean[] wasOn = new boolean[1];
        // The image is selected, as a click does, once the explorer shows it
        for (int i = 0; i < 100 && item[0] == null; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                MileNixObject jao = frame.albumExplorer.explorer.getMileNixObject(ao);
                if (jao != null) {
                    frame.albumExplorer.explorer.selectionModel.selectSingle(jao);
                    menu.updateMenuState(ao);
                    item[0] = (JCheckBoxMenuItem) menu.getItem(0);
                    wasOn[0] = item[0].isSelected();
                    item[0].doClick();
                }
            });
        }
        assertEquals(new NameTagFilter().getName(), item[0].getText());
        assertTrue(wasOn[0]);
        assertEquals(Set.of(NameTagFilter.class.getName()), ao.getProperties().get("excludedFilters"));
        assertEquals(null, frame.getRoot().getChild("img01.jpg").getProperties().get("excludedFilters"));
    }
}
