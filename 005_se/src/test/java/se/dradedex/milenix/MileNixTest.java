package se.dradedex.milenix;

import static se.dradedex.milenix.SwingTests.onEDT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.util.SingleInstance;

import se.dradedex.explorer.MileNixExplorerTest;

/**
 * The program's start: Main starts MileNix, which shows the main window; a project is made there
 * from a folder of images, and a second start hands its files over to it.
 */
class MileNixTest {

    @TempDir
    static Path tmp;

    static MileNixFrame frame;

    static File image(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    static List<String> shown() throws Exception {
        return onEDT(() -> frame.albumExplorer.explorer.objects().map(jao -> jao.ao.getName()).sorted().collect(Collectors.toList()));
    }

    @BeforeAll
    static void start() throws Exception {
        Config.getConfig().setRestorePreviousSettings(false);
        Main.main(new String[0]);
        for (int i = 0; i < 100 && !onEDT(() -> MileNix.mainFrame != null && MileNix.mainFrame.isShowing()); i++) {
            Thread.sleep(100);
        }
        frame = MileNix.mainFrame;
    }

    @AfterAll
    static void dispose() throws Exception {
        Config.getConfig().setFileAddMethod(Config.FileAddMethod.ask);
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    void aProjectMadeFromAFolderOfImagesListsThem() throws Exception {
        File dir = tmp.resolve("Holiday").toFile();
        image(dir, "a.jpg");
        image(dir, "b.jpg");
        image(dir, "c.jpg");
        // A folder without project opens the new-project dialog, made from that folder
        SwingUtilities.invokeLater(() -> frame.loadProject(dir));
        MileNixExplorerTest.answer("OK", null);
        for (int i = 0; i < 100 && !frame.albumExplorer.isProjectLoaded(); i++) {
            Thread.sleep(100);
        }
        assertEquals(dir, frame.getRoot().getFile());
        assertTrue(new File(dir, "milenix-settings.jap").exists());
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), shown());

        // A second start of the program hands its files over to this one, which adds them
        Config.getConfig().setFileAddMethod(Config.FileAddMethod.copy);
        File extra = image(tmp.resolve("extra").toFile(), "d.jpg");
        assertTrue(SingleInstance.handOver(new File(MiniConfig.getMiniConfig().configDir, "instance.port"), new String[] { extra.getPath() }));
        for (int i = 0; i < 100 && shown().size() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg", "d.jpg"), shown());
        assertTrue(new File(dir, "d.jpg").exists());
    }
}
