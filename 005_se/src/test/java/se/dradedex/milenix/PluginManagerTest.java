/*
 * Builds a plugin extension inside the test: a jar holding a service file that names TinyPlugin
 * and TinyPlugin's own class bytes, copied from the test classpath. A project frame is opened once
 * for the class, the jar is installed through PluginManager, and the report box is closed by
 * finding the showing dialog. TinyPlugin records in static fields the context it was started with
 * and whether it was asked at exit, which lets the test check both after the program has called
 * it.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An extension file handed to the running program is installed, its plugins are started with the
 * plugin API and asked at exit.
 */
class PluginManagerTest {

    /**
     * The plugin that the test's extension file names.
     */
    public static class TinyPlugin implements MileNixPlugin {
        /**
         * Static, because the program makes the plugin instance itself and the test can reach what
         * it recorded only through the class.
         */
        static PluginContext context;
        static boolean askedAtExit;

        @Override
        public void init(PluginContext context) {
            TinyPlugin.context = context;
            // The menu item the test later looks for by its text, Tiny.
            context.addToolsMenuItem(new JMenuItem("Tiny"));
        }

        @Override
        public boolean onExit() {
            askedAtExit = true;
            return true;
        }
    }

    static MileNixFrame frame;

    @TempDir
    Path tmp;

    @BeforeAll
    static void start(@TempDir Path album) throws Exception {
        // The launcher's static block sets the file encoding the engine reads
        Class.forName("se.dradedex.milenix.Main");
        // The project folder gets one image so the frame has something to open.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", album.resolve("img0.jpg").toFile());
        File project = album.resolve("album.jap").toFile();
        Files.writeString(project.toPath(), "directory=" + album + "\noutputDirectory=" + album.resolve("out") + "\n");
        // invokeAndWait, so the frame exists before any test runs.
        SwingUtilities.invokeAndWait(() -> frame = new MileNixFrame(project));
    }

    @AfterAll
    static void dispose() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    void installedExtensionIsStartedWithThePluginContext() throws Exception {
        File extension = tmp.resolve("tiny.jaext").toFile();
        // For this nested class the name gives the path
        // se/dradedex/milenix/PluginManagerTest$TinyPlugin.class, both the jar entry and the
        // classpath resource.
        String classFile = TinyPlugin.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(extension))) {
            // The service file is named after the plugin interface and holds the implementing
            // class's name, the layout java.util.ServiceLoader reads.
            jar.putNextEntry(new JarEntry("META-INF/services/" + MileNixPlugin.class.getName()));
            jar.write(TinyPlugin.class.getName().getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(classFile));
            jar.write(TinyPlugin.class.getResourceAsStream("/" + classFile).readAllBytes());
        }

        // invokeLater, because the install reports in a message box and waiting for it here would
        // stop the test from closing it.
        SwingUtilities.invokeLater(() -> PluginManager.installPlugin(extension));
        // The installation is reported in a message box, closed as the user would
        JDialog report = null;
        // Polls every 50 ms, up to 10 seconds, and takes the first showing JDialog as the report.
        for (int i = 0; i < 200 && report == null; i++) {
            Thread.sleep(50);
            report = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
        }
        SwingUtilities.invokeAndWait(report::dispose);

        // The extension file is copied into the program's extension folder.
        assertTrue(new File(MiniConfig.getMiniConfig().chainedExtDir.getDirectory(), "tiny.jaext").isFile());
        assertSame(MileNixContext.getInstance().getPluginContext(), TinyPlugin.context);
        JMenu tools = frame.frameMenus.toolsMenu;
        assertTrue(Arrays.stream(tools.getMenuComponents()).anyMatch(c -> c instanceof JMenuItem && "Tiny".equals(((JMenuItem) c).getText())));
        // The exit: the project is closed, then the plugins are asked
        boolean[] exit = new boolean[1];
        // && stops at a false closeProject, so the plugins are asked only after the project has
        // closed; both run on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> exit[0] = frame.closeProject() && PluginManager.onExit());
        assertTrue(exit[0]);
        assertTrue(TinyPlugin.askedAtExit);
    }
}
