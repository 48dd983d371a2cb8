/*
 * Makes an album with server-based preview switched on, then fetches it over HTTP at the address
 * JPhonePreviewer.reachableURL returns. The page and a thumbnail must come back as written, and a
 * path climbing out of the output folder must be refused. The finally block turns the shared
 * Config preference off again, stops the frame's preview server and disposes the frame, so later
 * tests start clean.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Previewing the made album on a phone: the preview server serves the album to other devices.
 */
@Timeout(60)
class JPhonePreviewerTest {

    @TempDir
    Path tmp;

    static HttpResponse<String> get(String url) throws Exception {
        // A new client for each request; bodies are read as strings, which is enough for the
        // status and header checks on the image.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void phoneGetsTheMadeAlbumFromThePreviewServer() throws Exception {
        MileNixFrame frame = JSettingsWindowTest.openFrame(tmp);
        Config.getConfig().setServerBasedPreview(true);
        try {
            frame.engine.makeAlbum();
            URL url = JPhonePreviewer.reachableURL(frame, frame.getPreviewURL());
            // A phone can't reach the computer at the loopback address, so the URL must name
            // another host.
            assertNotEquals("127.0.0.1", url.getHost());

            HttpResponse<String> index = get(url.toString());
            assertEquals(200, index.statusCode());
            // The served page must match the made index.html exactly.
            assertEquals(Files.readString(new File(tmp.toFile(), "out/index.html").toPath()), index.body());
            HttpResponse<String> thumb = get(new URL(url, "thumbs/img00.jpg").toString());
            assertEquals(200, thumb.statusCode());
            assertEquals("image/jpeg", thumb.headers().firstValue("Content-Type").orElse(""));
            // The image folder beside the album is not served
            assertEquals(404, get(new URL(url, "/%2e%2e/in/milenix-settings.jap").toString()).statusCode());
        } finally {
            Config.getConfig().setServerBasedPreview(false);
            frame.previewServer.stop();
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }
}
