/*
 * Checks that tool lists are copied with every setting intact, in two ways. The first test builds
 * five configured tools, clones the list, and compares each tool's bean properties and then the
 * rendered pixels. The second test runs the explorer's copy and paste actions inside a real
 * MileNixFrame. It then reads the pasted list back from disk. The helpers store and selectAndRun
 * prepare each image's stored tool list and drive the actions on the Swing thread.
 */
package net.milenix.filterManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.filters.Alignment;
import net.milenix.filters.AdjustPlugin;
import net.milenix.filters.CroppingFilterPlugin;
import net.milenix.filters.RegionPixelateFilterPlugin;
import net.milenix.filters.ShapesPlugin;
import net.milenix.filters.TextFilterPlugin;
import net.milenix.filters.VerticalAlignment;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.util.BeanBinder;

/**
 * Copying the tools of an image, as copy and paste and the stored properties do, through the
 * bean properties of each tool, and pasting them in the explorer.
 */
class FilterListTest {

    @TempDir
    Path tmp;

    @Test
    void copyKeepsTheSettingsOfEveryTool() {
        CroppingFilterPlugin crop = new CroppingFilterPlugin();
        crop.setCropX(0.1f);
        crop.setCropWidth(0.8f);
        AdjustPlugin adjust = new AdjustPlugin();
        adjust.setContrast(30);
        adjust.setWarmth(-40);
        TextFilterPlugin text = new TextFilterPlugin();
        text.setText("Hello");
        text.setSize(20);
        text.setColor(Color.YELLOW);
        text.setAlign(Alignment.center);
        text.setValign(VerticalAlignment.center);
        ShapesPlugin shapes = new ShapesPlugin();
        shapes.setShapes("0.1,0.1,0.6,0.7,ELLIPSE,ff00ff00,8;0.2,0.8,0.9,0.2,ARROW,ffff0000,3");
        RegionPixelateFilterPlugin pixelate = new RegionPixelateFilterPlugin();
        pixelate.setRegions("0.3,0.3,0.9,0.9,region,ff000000,7");
        FilterList list = new FilterList();
        list.getFilters().addAll(List.of(crop, adjust, text, shapes, pixelate));
        // With five tools, position 5 marks all of them as in effect, and the clone must keep this
        // count.
        list.setPosition(5);

        FilterList copy = FilterList.clone(list);

        assertEquals(5, copy.getPosition());
        for (int i = 0; i < 5; i++) {
            // Comparing each tool's full property map catches any setting that clone loses, not
            // just the ones set above.
            assertEquals(BeanBinder.getProperties(list.getFilters().get(i)), BeanBinder.getProperties(copy.getFilters().get(i)));
        }
        assertEquals("0.3,0.3,0.9,0.9,region,ff000000,7", ((RegionPixelateFilterPlugin) copy.getFilters().get(4)).getRegions());
        // Both lists run over the same generated 300x200 image, so equal pixel arrays show the
        // copies also render alike.
        assertArrayEquals(pixels(new FilterPipeline(list).processFilters(FilterManagerTest.image(300, 200))),
                pixels(new FilterPipeline(copy).processFilters(FilterManagerTest.image(300, 200))));
    }

    /**
     * Tools copied from one image of the explorer and pasted on another take the place of the
     * tools undone there.
     */
    @Test
    void pasteInTheExplorerKeepsSettingsAndDropsUndoneTools() throws Exception {
        // Loads the launcher class so its static setup runs before the frame is built.
        Class.forName("se.dradedex.milenix.Main");
        File in = tmp.resolve("in").toFile();
        in.mkdirs();
        for (int i = 0; i < 2; i++) {
            ImageIO.write(FilterManagerTest.image(80, 60), "jpg", new File(in, "img0" + i + ".jpg"));
        }
        File settings = new File(in, "milenix-settings.jap");
        // The settings file points the frame at the input folder, so its root holds the two images
        // written above.
        Files.writeString(settings.toPath(), "directory=" + in + "\noutputDirectory=" + tmp.resolve("out") + "\nskin=Tiger\n");
        MileNixFrame[] frame = new MileNixFrame[1];
        // JavaFX starts before the window, as at the program's start. The window does without it
        // when a window made by an earlier test of the run has kept it from starting.
        try {
            new JavaFXInit();
        } catch (UnsupportedOperationException ex) {
            System.err.println(ex);
        }
        // The frame is built on the Swing thread; the one-element array carries it out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> frame[0] = new MileNixFrame(settings));
        try {
            CroppingFilterPlugin crop = new CroppingFilterPlugin();
            crop.setCropWidth(0.5f);
            AdjustPlugin adjust = new AdjustPlugin();
            adjust.setBrightness(40);
            // The source's crop is in effect (position 1) while the target's adjust is undone
            // (position 0).
            AlbumObject source = store(frame[0], "img00.jpg", crop, 1);
            AlbumObject target = store(frame[0], "img01.jpg", adjust, 0);

            selectAndRun(frame[0], source, frame[0].albumExplorer.copyFiltersAction);
            selectAndRun(frame[0], target, frame[0].albumExplorer.pasteFiltersAction);

            // A fresh factory reads the properties from disk, so the checks see what paste stored
            // rather than the frame's state in memory.
            AlbumObject stored = new AlbumObjectFactory(new AlbumBean()).createInstance(in).getChild("img01.jpg");
            FilterList pasted = (FilterList) stored.getProperties().get("filterList");
            // Expected: only the pasted crop, with its 0.5 width and position 1; the target's
            // undone adjust is gone.
            assertEquals(1, pasted.getFilters().size());
            assertEquals(0.5f, ((CroppingFilterPlugin) pasted.getFilters().get(0)).getCropWidth());
            assertEquals(1, pasted.getPosition());
        } finally {
            // Disposing in finally closes the window even when an assertion fails.
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    /** Stores a tool with an image, in effect or undone. */
    private static AlbumObject store(MileNixFrame frame, String name, MileNixImageFilter tool, int position) throws Exception {
        AlbumObject ao = frame.getRoot().getChild(name);
        FilterList fl = new FilterList();
        fl.getFilters().add(tool);
        fl.setPosition(position);
        AlbumObjectProperties props = ao.getProperties();
        // The list goes in as a hidden property and store(false) writes it out, where the explorer
        // and the later read find it.
        props.putHidden("filterList", fl);
        props.store(false);
        return ao;
    }

    /**
     * Selects an image as a click does, once the explorer shows it, and runs an action on it at
     * once, before the explorer can show the folder anew.
     */
    private static void selectAndRun(MileNixFrame frame, AlbumObject ao, Action action) throws Exception {
        boolean[] done = new boolean[1];
        // Polls up to 100 times at 50 ms, about five seconds. If the image never shows, done stays
        // false, nothing runs, and the test's assertions fail instead.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                MileNixObject jao = frame.albumExplorer.explorer.getMileNixObject(ao);
                if (jao != null) {
                    frame.albumExplorer.explorer.selectionModel.selectSingle(jao);
                    // Selection and action run in one Swing task, so no refresh of the folder can
                    // come between them; the action gets a null event.
                    action.actionPerformed(null);
                    done[0] = true;
                }
            });
        }
    }

    private static int[] pixels(BufferedImage bi) {
        // Reads every pixel row by row into one int array, the form compared by assertArrayEquals.
        return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
    }
}
