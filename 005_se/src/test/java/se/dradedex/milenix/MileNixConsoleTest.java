/*
 * Runs MileNixConsole on command-line options parsed by BeanBinder.parseArgsOptions and checks the
 * files each album job writes under a fresh temporary folder. Each test reads the output as soon
 * as the constructor returns, so the whole job has to finish inside it. The helper images writes
 * numbered blank JPEGs as input, and console turns a varargs option list into a finished job. The
 * tests cover a plain make, a missing input folder, the free-version limits, an appending remake,
 * a project file, a tool script and the help listing.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.BeanBinder;

/**
 * The album jobs of the command line, run as MileNix.main hands its options to the console.
 */
class MileNixConsoleTest {

    /**
     * An instance field, so JUnit gives each test its own folder and one test's input and output
     * never meet another's.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        // The launcher's static block sets the file encoding the engine reads
        Class.forName("se.dradedex.milenix.Main");
    }

    /**
     * Writes n black JPEGs of width by height pixels into dir, creating dir first; n = 3 gives
     * img00.jpg, img01.jpg and img02.jpg, and the two-digit names keep name order up to 100
     * images.
     */
    static File images(File dir, int n, int width, int height) throws Exception {
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, String.format("img%02d.jpg", i)));
        }
        return dir;
    }

    static void console(String... args) throws Exception {
        // Any exception the console throws reaches the caller, which is what
        // missingFolderGivesTheProgramsError relies on.
        new MileNixConsole(BeanBinder.parseArgsOptions(args));
    }

    @Test
    void makesAlbumOfFolder() throws Exception {
        File in = images(tmp.resolve("in").toFile(), 3, 800, 600);
        File out = tmp.resolve("out").toFile();
        console("-directory", in.getPath(), "-outputDirectory", out.getPath(), "-skin", "Tiger");

        String index = Files.readString(new File(out, "index.html").toPath());
        for (int i = 0; i < 3; i++) {
            String name = String.format("img%02d", i);
            // Each thumbnail on the Tiger index page links to its slide page, both named after the
            // source file without its extension.
            assertTrue(index.contains("<a href=\"slides/" + name + ".html\"><img src=\"thumbs/" + name + ".jpg\""), index);
            assertTrue(new File(out, "thumbs/" + name + ".jpg").isFile());
            assertTrue(new File(out, "slides/" + name + ".html").isFile());
            // Without -imageSize the 800x600 source comes out 640 wide in slides; the thumbnails
            // are only checked for existence.
            assertEquals(640, ImageIO.read(new File(out, "slides/" + name + ".jpg")).getWidth());
        }
    }

    @Test
    void missingFolderGivesTheProgramsError() {
        File missing = tmp.resolve("missing").toFile();
        NotADirectoryException ex = assertThrows(NotADirectoryException.class, () -> console("-directory", missing.getPath(),
                "-outputDirectory", tmp.resolve("out").toString(), "-skin", "Tiger"));
        // The message is compared with the text Msg gives for the key rather than a fixed string,
        // and only with contains, so it may carry more around it.
        assertTrue(ex.getMessage().contains(Msg.get("engine.notADirectoryError")), ex.getMessage());
    }

    @Test
    void freeVersionMakesAtMost24ImagesWithCreditAndWidget() throws Exception {
        // 25 images, one more than the free version makes.
        File in = images(tmp.resolve("in").toFile(), 25, 64, 48);
        File out = tmp.resolve("out").toFile();
        // Without a licence neither the widget injection nor the credit link can be switched off
        console("-directory", in.getPath(), "-outputDirectory", out.getPath(), "-skin", "Tiger", "-widgetInjection", "false",
                "-excludeBacklinks", "true");

        // The count covers every file in thumbs, so that folder must hold only the images; slides
        // also holds HTML pages, hence the filter on the next line.
        assertEquals(24, new File(out, "thumbs").list().length);
        assertEquals(24, new File(out, "slides").list((d, n) -> n.endsWith(".jpg")).length);
        String index = Files.readString(new File(out, "index.html").toPath());
        assertTrue(index.contains("<a class=\"credit\""), index);
        assertTrue(index.contains("widgetapi/load.js"), index);
    }

    @Test
    void appendImagesMakesOnlyTheChangedImage() throws Exception {
        File in = images(tmp.resolve("in").toFile(), 2, 800, 600);
        File out = tmp.resolve("out").toFile();
        console("-directory", in.getPath(), "-outputDirectory", out.getPath(), "-skin", "Tiger");
        // Moves img01's modified time 10 seconds ahead, so it counts as changed even if the first
        // make ended within the same clock second.
        new File(in, "img01.jpg").setLastModified(System.currentTimeMillis() + 10_000);
        // A new image size as well: a make of all the images would resize the unchanged one too
        console("-directory", in.getPath(), "-outputDirectory", out.getPath(), "-skin", "Tiger", "-imageSize", "400x300", "-appendImages");

        // img00 keeps the 640 width of the first make, so the append left it alone and only img01
        // was remade at 400.
        assertEquals(640, ImageIO.read(new File(out, "slides/img00.jpg")).getWidth());
        assertEquals(400, ImageIO.read(new File(out, "slides/img01.jpg")).getWidth());
    }

    @Test
    void makesAlbumOfProjectFile() throws Exception {
        File in = images(tmp.resolve("in").toFile(), 1, 80, 60);
        File out = tmp.resolve("out").toFile();
        File project = tmp.resolve("album.jap").toFile();
        // The project file holds key=value lines named like the options without their dash.
        Files.writeString(project.toPath(), "directory=" + in.getPath() + "\noutputDirectory=" + out.getPath() + "\nskin=Tiger\n");
        console("-projectFile", project.getPath());

        assertTrue(new File(out, "slides/img00.html").isFile());
    }

    @Test
    void runsToolScriptWithTheEngine() throws Exception {
        File script = tmp.resolve("tool.bsh").toFile();
        File result = tmp.resolve("result.txt").toFile();
        // The script writes the engine's skin name into result.txt, so the file's text shows which
        // engine the tool was given.
        Files.writeString(script.toPath(), "se.dradedex.util.IO.writeChangedTextFile(engine.getSkin(), new File(\""
                + result.getPath() + "\"), \"UTF-8\");");
        // No output folder is given, since the tool writes only its own file.
        console("-directory", tmp.toString(), "-skin", "Tiger", "-runTool", script.getPath());

        assertEquals("Tiger", Files.readString(result.toPath()));
    }

    @Test
    void helpListsTheOptionsWithTheirDefaults() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so later tests print
        // normally even if the console throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            console("-help");
        } finally {
            System.setOut(stdout);
        }
        String help = buf.toString("UTF-8");
        // The help shows each option with its default, here album for -outputDirectory.
        assertTrue(help.contains("-outputDirectory album") && help.contains("-runTool"), help);
    }
}
