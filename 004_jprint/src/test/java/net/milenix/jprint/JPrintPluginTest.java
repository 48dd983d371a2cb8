/*
 * Drives the whole program to check the JPrint plugin. The test points the program's data and
 * settings at test folders and writes a two-image album and its project file into a temporary
 * directory. It opens the main frame with the plugin initialised, keeps selecting until both
 * images are selected, and clicks the plugin's menu item. It then answers the two dialogs by
 * button text and counts the pages in the PostScript written to the file assigned to
 * PostScriptFileLookup.file.
 */
package net.milenix.jprint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.PluginContext;

/**
 * The plugin's Print item in the explorer's Extensions menu prints the selected images, one a
 * page, to a PostScript file.
 */
class JPrintPluginTest {

    @TempDir
    Path tmp;

    @Test
    void printsAPagePerSelectedImage() throws Exception {
        // The program's data, and settings kept in target/, as in the program's own tests
        System.setProperty("milenix.installation.dir", new File("../005_se/src/main/app").getAbsolutePath());
        // These properties point the user's data, home and preferences into target/, so the run
        // reads and writes only test folders.
        System.setProperty("appdata", new File("target/test-appdata").getAbsolutePath());
        System.setProperty("user.home", new File("target/test-home").getAbsolutePath());
        System.setProperty("java.util.prefs.userRoot", new File("target/test-prefs").getAbsolutePath());
        System.setProperty("milenix.site", "http://localhost:18585");
        // Class.forName initialises Main, so any static setup in it runs with the properties above
        // already in place. That is why this call comes after them.
        Class.forName("se.dradedex.milenix.Main");
        PostScriptFileLookup.file = tmp.resolve("out.ps").toFile();
        File album = tmp.resolve("album").toFile();
        album.mkdirs();
        for (int i = 0; i < 2; i++) {
            // Two 80x60 black JPEGs, one for each page the test expects.
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(album, "img" + i + ".jpg"));
        }
        File project = tmp.resolve("album.jap").toFile();
        // The project file gives the album folder as directory and the place for generated output
        // as outputDirectory.
        Files.writeString(project.toPath(), "directory=" + album + "\noutputDirectory=" + tmp.resolve("out") + "\n");
        // A one-element array lets the lambda run on the EDT hand the frame back to the test
        // thread.
        MileNixFrame[] frame = new MileNixFrame[1];
        // invokeAndWait builds the frame and initialises the plugin on the EDT, and both exist
        // before the test thread goes on.
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new MileNixFrame(project);
            new JPrintPlugin().init(MileNixContext.getInstance().getPluginContext());
        });
        try {
            PluginContext context = MileNixContext.getInstance().getPluginContext();
            // Selected after the folder's first changes (its .milenix) have refreshed the view, which
            // rebuilds it unselected
            AlbumObjectImpl root = (AlbumObjectImpl) context.getRootFolder();
            // Retries at most 200 times with 50 ms pauses, about 10 s. It stops once two objects
            // are selected and the root folder has not changed since its last refresh.
            for (int i = 0; i < 200 && (context.getSelectedAlbumObjects().length < 2 || root.getFile().lastModified() > root.getLastRefreshed()); i++) {
                SwingUtilities.invokeAndWait(() -> context.getSelectionModel().selectAll());
                Thread.sleep(50);
            }
            // Takes the first entry of the Extensions menu as the plugin's Print item.
            JMenuItem item = (JMenuItem) context.getMileNixContext().getExplorer().extensionsMenu.getMenuComponent(0);
            // invokeLater rather than invokeAndWait, because the click opens modal dialogs. Those
            // would hold the EDT call until they close, and the test thread must stay free to
            // answer them.
            SwingUtilities.invokeLater(item::doClick);
            // The plugin's options, then the printer's dialog, answered as the user would
            click("Print...");
            click("Print");
            String ps = "";
            // Polls for up to about 10 s until the %%EOF end marker appears. ISO-8859-1 maps every
            // byte to a character, so binary image data in the file cannot break the decoding.
            for (int i = 0; i < 200 && !ps.contains("%%EOF"); i++) {
                Thread.sleep(50);
                ps = Files.readString(PostScriptFileLookup.file.toPath(), StandardCharsets.ISO_8859_1);
            }
            // split gives one more piece than there are markers: two pages give three pieces, and
            // 3 - 1 = 2.
            assertEquals(2, ps.split("%%Page: ").length - 1);
        } finally {
            // Runs even when an assertion fails, so the frame is disposed on the EDT either way.
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    /**
     * Polls for up to about 10 s for a showing JDialog that holds a button with exactly this text,
     * then clicks it on the EDT. If none appears, button is null and button::doClick throws
     * NullPointerException at once.
     */
    private static void click(String text) throws Exception {
        AbstractButton button = null;
        for (int i = 0; i < 200 && button == null; i++) {
            Thread.sleep(50);
            button = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof javax.swing.JDialog)
                    .map(w -> find(w, text)).filter(b -> b != null).findFirst().orElse(null);
        }
        // A JOptionPane clears its answer once it has been shown, so the click waits for that
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * Searches the component tree depth first and returns the first AbstractButton whose text
     * equals the given text exactly. "Print..." therefore never matches "Print".
     */
    private static AbstractButton find(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton b = find(child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
