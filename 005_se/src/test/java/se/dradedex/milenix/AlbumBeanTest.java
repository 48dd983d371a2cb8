package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.filters.HideFacesFilter;
import net.milenix.filters.NameTagFilter;
import net.milenix.filters.TextFilter;
import se.dradedex.util.AttributeSerializer;

class AlbumBeanTest {

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        MileNixConsoleTest.start();
    }

    /**
     * The Lucid skin names lucid.SkinModel; its fields decide the types of the skin variables.
     */
    @Test
    void skinVariablesTakeTheTypesOfTheSkinModel() {
        AlbumBean engine = new AlbumBean();
        engine.setSkin("Lucid");
        engine.setSkinVariables(new HashMap<>(Map.of("showTitle", "false", "mapZoom", "12", "maxScale", "1.50",
                "afterLast", "true", "newDaysCount", "many", "custom", "true")));

        Map vars = engine.getSkinVariables();
        assertEquals(Boolean.FALSE, vars.get("showTitle"));
        assertEquals(12, vars.get("mapZoom"));
        // Text alone would keep "1.50" and make "true" a Boolean
        assertEquals(1.5, vars.get("maxScale"));
        assertEquals("true", vars.get("afterLast"));
        // An unreadable value keeps the model's default, a name the model lacks is typed by its text
        assertEquals(0, vars.get("newDaysCount"));
        assertEquals(Boolean.TRUE, vars.get("custom"));
        assertEquals(Boolean.TRUE, vars.get("showUpButton"));
    }

    /**
     * The image effects settings keep the album's effects as the user variables filter1, filter2...
     */
    @Test
    void effectsOfUserVariablesRunInTheirStagesOfTheMake() throws Exception {
        File in = MileNixConsoleTest.images(tmp.resolve("in").toFile(), 1, 800, 600);
        File out = tmp.resolve("out").toFile();
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(in.getPath());
        engine.setOutputDirectory(out.getPath());
        engine.setSkin("Tiger");
        HideFacesFilter hide = new HideFacesFilter();
        hide.setPrescale(true);
        NameTagFilter names = new NameTagFilter();
        names.setCloseups(false);
        Map<String, Object> vars = new HashMap<>();
        vars.put("filter1", new AttributeSerializer().toAttributeString(hide));
        vars.put("filter2", new AttributeSerializer().toAttributeString(names));
        vars.put("filter3", "class=\"net.milenix.filters.TextFilter\" text=\"XXXX\" size=\"200\"");
        vars.put("filter4", "class=\"no.such.Effect\"");
        engine.setUserVariables(vars);
        engine.makeAlbum();
        // A second make on the same engine doesn't add them twice
        engine.makeAlbum();

        assertEquals(List.of(HideFacesFilter.class), stage(engine, 1));
        assertEquals(List.of(TextFilter.class), stage(engine, 2));
        assertEquals(List.of(), stage(engine, 3));
        assertEquals(List.of(NameTagFilter.class), stage(engine, 5));
        // The text is written on the black closeup and the thumbnail made from it
        assertTrue(brightPixels(new File(out, "slides/img00.jpg")) > 1000);
        assertTrue(brightPixels(new File(out, "thumbs/img00.jpg")) > 0);
    }

    private static List<Class<?>> stage(AlbumBean engine, int stage) {
        List<Class<?>> classes = new ArrayList<>();
        engine.filterIterator(stage).forEachRemaining(f -> classes.add(f.getClass()));
        return classes;
    }

    private static int brightPixels(File f) throws Exception {
        BufferedImage im = ImageIO.read(f);
        int n = 0;
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                if ((im.getRGB(x, y) & 0xff) > 128) {
                    n++;
                }
            }
        }
        return n;
    }
}
