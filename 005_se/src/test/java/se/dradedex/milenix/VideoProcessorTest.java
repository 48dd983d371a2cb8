/*
 * Generates a one-second test clip with the ffmpeg command line, runs the console make on its
 * folder, and checks the web video, poster, thumbnail and slide page it writes. It then copies the
 * Tiger skin into the config directory's skins folder as DataTiger, adds a data-config.json that
 * includes videoDuration, makes the album again into another folder and reads the duration back
 * from data1.json. ffmpeg must be on the PATH, since the ProcessBuilder starts it by name.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.IO;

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
        // The lavfi testsrc source with -t 1 gives a clip of one second, the duration expected at
        // the end; inheritIO lets ffmpeg's errors show in the test output.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
                "-t", "1", "-pix_fmt", "yuv420p", new File(in, "clip.mp4").getPath()).inheritIO().start();
        // A non-zero exit means no clip was made, so the test stops here rather than failing later
        // on missing outputs.
        assertEquals(0, p.waitFor());
        File out = tmp.resolve("out").toFile();
        MileNixConsoleTest.start();
        MileNixConsoleTest.console("-directory", in.getPath(), "-outputDirectory", out.getPath(), "-skin", "Tiger");

        // Checks the length rather than isFile, because an empty video file would pass isFile.
        assertTrue(new File(out, "slides/clip.mp4").length() > 0);
        assertTrue(new File(out, "slides/clip.jpg").isFile());
        assertTrue(new File(out, "thumbs/clip.jpg").isFile());
        // The slide page names the video and its poster without a folder, as both sit beside it in
        // slides.
        assertTrue(Files.readString(new File(out, "slides/clip.html").toPath()).contains("<video src=\"clip.mp4\" poster=\"clip.jpg\""));

        // A skin whose data takes the video's duration writes it as a JSON string
        File skin = new File(MiniConfig.getMiniConfig().configDir, "skins/DataTiger");
        IO.copyDirectoryContent(new File(Config.getConfig().skinsDir, "Tiger"), skin, true);
        // Overwrites any data-config.json copied from Tiger, so the data includes videoDuration.
        Files.writeString(new File(skin, "data-config.json").toPath(), "{\"include\": [\"videoDuration\"]}");
        File dataOut = tmp.resolve("data").toFile();
        MileNixConsoleTest.console("-directory", in.getPath(), "-outputDirectory", dataOut.getPath(), "-skin", "DataTiger");
        JsonObject data = (JsonObject) Jsoner.deserialize(Files.readString(new File(dataOut, "data1.json").toPath()));
        // The clip is the folder's only object, so it is objects[0]; the duration is a string in
        // hours, minutes and seconds, 00:00:01 for the one-second clip.
        assertEquals("00:00:01", ((JsonObject) ((JsonArray) data.get("objects")).get(0)).get("videoDuration"));
    }
}
