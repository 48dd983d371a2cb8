/*
 * Points system properties at build folders for the program's data and settings, makes three JPEGs
 * and a PNG, a project file and a CSV table, and opens the main window on the project. It then
 * opens the WeldeRio window on the JavaFX thread as the plugin does, loads the table through the
 * private loadFile by reflection, presses Start and polls the status label until it reports. The
 * XMP of each image is then read back to check the mapped columns.
 */
package welderio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.XmpManager;

/**
 * A table loaded in the WeldeRio window is written into the XMP data of the album's JPEG images.
 */
class WeldeRioControllerTest {

    @TempDir
    Path tmp;

    @Test
    void startWritesTheMappedColumnsIntoTheImages() throws Exception {
        // The program's data, and settings kept in target/, as in the program's own tests
        System.setProperty("milenix.installation.dir", new File("../005_se/src/main/app").getAbsolutePath());
        System.setProperty("appdata", new File("target/test-appdata").getAbsolutePath());
        System.setProperty("user.home", new File("target/test-home").getAbsolutePath());
        System.setProperty("java.util.prefs.userRoot", new File("target/test-prefs").getAbsolutePath());
        System.setProperty("milenix.site", "http://localhost:18585");
        // The system properties are set before Main is loaded, so its startup reads them.
        Class.forName("se.dradedex.milenix.Main");
        new JavaFXInit();
        File album = tmp.resolve("album").toFile();
        album.mkdirs();
        // img0 to img2 are plain JPEGs with no metadata; img2.jpg has no row in the table.
        for (int i = 0; i < 3; i++) {
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(album, "img" + i + ".jpg"));
        }
        // Not a JPEG: left as it is, but counted in the progress
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", new File(album, "img3.png"));
        // The project file names the album folder and the output folder.
        File project = tmp.resolve("album.jap").toFile();
        Files.writeString(project.toPath(), "directory=" + album + "\noutputDirectory=" + tmp.resolve("out") + "\n");
        // Ids by file name and by base name; keyword cells split at the separator pattern
        File table = tmp.resolve("table.CSV").toFile();
        // img0.jpg is matched by its full name and img1 by its base name, img3.png is not a JPEG,
        // and the quoted cell "red,colour" is one cell split later into two keywords.
        Files.writeString(table.toPath(), "File name,Title,Keywords,Rating\nimg0.jpg,Red one,\"red,colour\",3\nimg1,Green one,green,5\nimg3.png,Blue one,blue,1\n");
        MileNixFrame[] frame = new MileNixFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MileNixFrame(project));

        // Opened as the plugin's menu item opens it
        CompletableFuture<Stage> opened = new CompletableFuture<>();
        // All JavaFX work runs on the FX thread; failures go into the future, so get rethrows them
        // on the test thread instead of losing them.
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(WeldeRioPlugin.class.getResource("WeldeRio.fxml"));
                Parent root = loader.load();
                WeldeRioController controller = loader.getController();
                controller.setContext(MileNixContext.getInstance().getPluginContext());
                Stage stage = new Stage();
                stage.setScene(new Scene(root));
                controller.setStage(stage);
                controller.postInit();
                stage.show();
                // In place of the file chooser
                Method loadFile = WeldeRioController.class.getDeclaredMethod("loadFile", File.class);
                loadFile.setAccessible(true);
                // Calls loadFile directly, so no file chooser is shown.
                loadFile.invoke(controller, table);
                ((Button) root.lookup("#startButton")).fire();
                opened.complete(stage);
            } catch (Exception ex) {
                opened.completeExceptionally(ex);
            }
        });
        // Blocks until the window is shown and Start was pressed, or throws the FX thread's
        // exception.
        Stage stage = opened.get();
        Label status = (Label) stage.getScene().getRoot().lookup("#statusBar");
        // Polls up to 200 times at 50 ms, about ten seconds, until the status reports.
        for (int i = 0; i < 200 && !status.getText().startsWith("Processed"); i++) {
            Thread.sleep(50);
        }
        Platform.runLater(stage::close);
        SwingUtilities.invokeAndWait(() -> frame[0].dispose());

        // Only img0.jpg and img1.jpg had rows and are JPEGs, so two files are written, while the
        // progress bar still ends at 1.0.
        assertEquals("Processed 2 files", status.getText());
        assertEquals(1.0, ((ProgressBar) stage.getScene().getRoot().lookup("#progressBar")).getProgress());
        XmpManager red = new XmpManager(new File(album, "img0.jpg"));
        assertEquals("Red one", red.getTitle());
        // The two keywords split from the cell are read back joined by ", ".
        assertEquals("red, colour", red.getKeywords());
        // The cell "3" is stored as the number 3.
        assertEquals(3, red.getRating());
        assertEquals("Green one", new XmpManager(new File(album, "img1.jpg")).getTitle());
        // img2.jpg had no row, so it gets no title.
        assertNull(new XmpManager(new File(album, "img2.jpg")).getTitle());
    }
}
