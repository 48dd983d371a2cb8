/*
 * Opens a main window on an empty project, shows the file receiving window, reads its key and
 * posts multipart uploads to the local server the way a phone's browser would. The checks cover an
 * upload stored byte for byte in the project folder, a second upload of the same name kept under a
 * numbered name, and a request without the key being refused with 403 while nothing is written.
 * The free port is looked up before the window opens, so the test and the server are expected to
 * arrive at the same one.
 */
package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.MileNixFrame;
import se.dradedex.net.NetUtil;

/**
 * Adding images from a phone: the phone's browser posts them to the program's web server, which
 * puts them into the folder shown in the main window.
 */
class FileReceivingServerTest {

    @TempDir
    Path tmp;

    @Test
    void postedImageLandsInTheCurrentFolder() throws Exception {
        Class.forName("se.dradedex.milenix.Main");
        Path project = Files.createDirectories(tmp.resolve("project"));
        Files.writeString(project.resolve("milenix-settings.jap"), "");
        MileNixFrame[] frame = new MileNixFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MileNixFrame(project.resolve("milenix-settings.jap").toFile()));
        try {
            // The port the server takes, as it finds it
            int port = NetUtil.getFreeServerPort(8090);
            // Queued with invokeLater so that show can open its window, or an error dialog,
            // without blocking the test thread.
            SwingUtilities.invokeLater(() -> FileReceivingServer.show(frame[0].albumExplorer));
            // Returns once the window is up, or an error dialog is
            SwingUtilities.invokeAndWait(() -> { });
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

            // Read from whichever open window is the receiving window. If there is none, key stays
            // null and the query becomes key=null.
            String key = null;
            for (Window w : Window.getWindows()) {
                if (w instanceof FileReceivingServer) {
                    key = ((FileReceivingServer) w).key;
                }
            }
            HttpResponse<String> reply = post(port, "?key=" + key, jpeg.toByteArray());

            assertEquals(200, reply.statusCode());
            // The reply reports one received file.
            assertTrue(reply.body().contains("\"fileCount\":1"), reply.body());
            // Stored in the folder shown, under the filename given in the form part, with the same
            // bytes that were sent.
            assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(project.resolve("phone.jpg")));

            // A second image of the same name is kept beside the first
            assertEquals(200, post(port, "?key=" + key, new byte[] {1, 2}).statusCode());
            assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(project.resolve("phone.jpg")));
            assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(project.resolve("phone (2).jpg")));

            // Without the key of the shown code, nothing is taken
            assertEquals(403, post(port, "", new byte[] {3}).statusCode());
            assertTrue(Files.notExists(project.resolve("phone (3).jpg")));
        } finally {
            // Disposes every window, the frame and the receiving window alike.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            });
        }
    }

    /**
     * Builds a multipart body by hand, with a fileCount field of 1 and one file part named
     * phone.jpg, and posts it to /send on localhost with the given query. Parts are separated by
     * CRLF and the boundary, the image bytes go in unchanged, and the closing boundary ends with
     * two dashes.
     */
    private static HttpResponse<String> post(int port, String query, byte[] image) throws Exception {
        String boundary = "----phone";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileCount\"\r\n\r\n1\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"phone.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(image);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/send" + query))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
