package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A video in an album: ffmpeg makes the web video and its poster and thumbnail.
 */
class VideoProcessorTest {

    @TempDir
    Path tmp;

    @Test
    void videoOfFolderGetsWebVideoPosterAndThumbnail() throws Exception {
        File in = tmp.resolve("in").toFile();
        in.mkdirs();
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
                "-t", "1", "-pix_fmt", "yuv420p", new File(in, "clip.mp4").getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        File out = tmp.resolve("out").toFile();
        MileNixConsoleTest.start();
        MileNixConsoleTest.console("-directory", in.getPath(), "-outputDirectory", out.getPath(), "-skin", "Tiger");

        assertTrue(new File(out, "slides/clip.mp4").length() > 0);
        assertTrue(new File(out, "slides/clip.jpg").isFile());
        assertTrue(new File(out, "thumbs/clip.jpg").isFile());
        assertTrue(Files.readString(new File(out, "slides/clip.html").toPath()).contains("<video src=\"clip.mp4\" poster=\"clip.jpg\""));
    }
}
