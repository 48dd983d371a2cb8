package net.milenix.filterManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.filters.AdjustPlugin;
import net.milenix.filters.CroppingFilterPlugin;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.AlbumObjectProperties;

/**
 * The image tools of the edit view: applied, undone, redone and cancelled through the filter
 * manager as the edit view drives it, and the stored tools applied when the album is made.
 */
class FilterManagerTest {

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        // The launcher's static block sets the file encoding the engine reads
        Class.forName("se.dradedex.milenix.Main");
    }

    /** Stands in for the edit view: keeps what the manager hands back. */
    static class Friend implements FilterManagerFriend {
        final List<BufferedImage> closed = new ArrayList<>();
        final JLabel view = new JLabel();

        @Override
        public BufferedImage scaleImage(BufferedImage image) {
            return image;
        }

        @Override
        public void filterMenuClosed(BufferedImage biOut, boolean shouldShowBusyCursor) {
            closed.add(biOut);
        }

        @Override
        public void setImage(BufferedImage image) {
        }

        @Override
        public JComponent getImageComponent() {
            return view;
        }
    }

    static BufferedImage image(int width, int height) {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLUE);
        g.fillRect(width / 2, 0, width / 2, height);
        g.dispose();
        return bi;
    }

    static CroppingFilterPlugin leftHalf(CroppingFilterPlugin crop) {
        crop.setCropWidth(0.5f);
        return crop;
    }

    @Test
    void toolAppliedUndoneRedoneAndCancelled() {
        Friend friend = new Friend();
        FilterManager fm = new FilterManager(friend);
        BufferedImage bi = image(200, 100);
        fm.setImage(bi, null);

        MileNixImageFilter crop = fm.addFilter(leftHalf(new CroppingFilterPlugin()));
        fm.apply(true);
        assertEquals(1, friend.closed.size());
        FilterList list = fm.getFilterList();
        assertEquals(List.of(crop), list.getFilters());
        assertEquals(1, list.getPosition());
        BufferedImage out = new FilterPipeline(list).processFilters(image(200, 100));
        assertEquals(100, out.getWidth());
        assertEquals(Color.RED.getRGB(), out.getRGB(99, 50));

        fm.undo();
        assertFalse(fm.isUndoPossible());
        assertTrue(fm.isRedoPossible());
        assertEquals(200, new FilterPipeline(list).processFilters(image(200, 100)).getWidth());
        fm.redo();
        assertEquals(100, new FilterPipeline(list).processFilters(image(200, 100)).getWidth());

        // A change to the listed tool that is cancelled leaves it as it was
        CroppingFilterPlugin again = (CroppingFilterPlugin) fm.addFilter(new CroppingFilterPlugin());
        assertSame(crop, again);
        again.setCropWidth(0.25f);
        fm.cancel();
        assertEquals(0.5f, ((CroppingFilterPlugin) list.getFilters().get(0)).getCropWidth());

        // A tool applied after an undo takes the place of the undone one
        fm.undo();
        AdjustPlugin adjust = (AdjustPlugin) fm.addFilter(new AdjustPlugin());
        adjust.setBrightness(50);
        fm.apply(true);
        assertEquals(List.of(adjust), list.getFilters());
        assertEquals(1, list.getPosition());
    }

    /**
     * The edit view stores the tools with the image as the hidden property "filterList"; the make
     * renders the closeup with them.
     */
    @Test
    void editedImageIsMadeWithItsTools() throws Exception {
        File in = tmp.resolve("in").toFile();
        in.mkdirs();
        ImageIO.write(image(800, 600), "jpg", new File(in, "img00.jpg"));
        File out = tmp.resolve("out").toFile();
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(in.getPath());
        engine.setOutputDirectory(out.getPath());
        engine.setSkin("Tiger");

        FilterManager fm = new FilterManager(new Friend());
        fm.setImage(image(800, 600), null);
        fm.addFilter(leftHalf(new CroppingFilterPlugin()));
        fm.apply(true);
        AlbumObject ao = new AlbumObjectFactory(engine).createInstance(in).getChild("img00.jpg");
        AlbumObjectProperties props = ao.getProperties();
        props.putHidden("filterList", FilterList.clone(fm.getFilterList()));
        props.store(false);

        engine.makeAlbum();
        // The left half of 800 x 600 is 400 x 600, scaled down to fit the closeup size
        BufferedImage slide = ImageIO.read(new File(out, "slides/img00.jpg"));
        assertEquals(3 * slide.getWidth(), 2 * slide.getHeight(), 3);
        assertTrue((slide.getRGB(slide.getWidth() - 5, slide.getHeight() / 2) >> 16 & 0xff) > 200, "the blue half is cut away");
    }
}
