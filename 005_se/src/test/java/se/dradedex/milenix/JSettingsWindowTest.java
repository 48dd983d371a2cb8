/*
 * Drives a project's settings window and checks that values pass from window to engine to project
 * file and back. openFrame builds a main window with a one-image Tiger project and is also used by
 * the other window tests. onFX and onEDT run work on the JavaFX and Swing threads and return the
 * result or rethrow the failure. The tests share one frame and one project file. Each test that
 * switches skin sets Tiger again in finally, and the FXML test removes the skin folder it made.
 */
package se.dradedex.milenix;

import static se.dradedex.milenix.SwingTests.onEDT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.IO;

/**
 * The settings window of a project: settings and skin settings reaching the engine
 * and the project file.
 */
@Timeout(60)
class JSettingsWindowTest {

    @TempDir
    static Path tmp;

    static MileNixFrame frame;

    static File project;

    /**
     * A main window with a project of one image, made with the Tiger skin.
     */
    static MileNixFrame openFrame(Path dir) throws Exception {
        // Loads and initialises Main before the frame is built, as the program does at start.
        Class.forName("se.dradedex.milenix.Main");
        // One image of 80×60 pixels in dir/in.
        File in = MileNixConsoleTest.images(dir.resolve("in").toFile(), 1, 80, 60);
        File settings = new File(in, "milenix-settings.jap");
        // The project's settings name the image folder, the output folder and the skin.
        Files.writeString(settings.toPath(), "directory=" + in.getPath() + "\noutputDirectory=" + dir.resolve("out") + "\nskin=Tiger\n");
        // A one-element array lets the lambda run on the Swing thread hand the frame back.
        MileNixFrame[] made = new MileNixFrame[1];
        SwingUtilities.invokeAndWait(() -> made[0] = new MileNixFrame(settings));
        return made[0];
    }

    /**
     * Runs the task on the JavaFX thread and passes back its result or exception. It waits at most
     * 10 seconds before get throws a TimeoutException.
     */
    static <T> T onFX(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Exception ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    static void deleteTree(File dir) throws Exception {
        if (!dir.exists()) {
            return;
        }
        try (var all = Files.walk(dir.toPath())) {
            // Reverse order puts each path after its children, so files and subfolders are deleted
            // before the folder holding them.
            all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        frame = openFrame(tmp);
        project = frame.getCurrentProject().getProjectFile();
    }

    @AfterAll
    static void dispose() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.settingsWindow.dispose());
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    void settingsReachTheEngineAndTheProjectKeepsThem() throws Exception {
        JSettingsWindow window = frame.settingsWindow;
        onEDT(() -> {
            window.cols.setText("3");
            window.slides.setSelected(false);
            // saveProject carries the window's values into the engine and writes the project; its
            // result is returned through onEDT.
            return frame.saveProject();
        });
        assertEquals(3, frame.engine.getCols());
        // Raw cast: the file is read as properties, whose values are strings.
        Map<String, String> saved = (Map) IO.readPropertyFile(project);
        assertEquals("3", saved.get("cols"));
        assertEquals("false", saved.get("slides"));

        onEDT(() -> {
            // After closing, the engine and the window get other values, so only loadProject can
            // bring back 3 and false.
            frame.closeProject();
            frame.engine.setCols(5);
            window.cols.setText("5");
            window.slides.setSelected(true);
            frame.loadProject(project);
            return null;
        });
        assertEquals(3, frame.engine.getCols());
        assertEquals("3", window.cols.getText());
        assertEquals(false, window.slides.isSelected());
    }

    /**
     * A skin's Swing settings, as its onload script would set them.
     */
    public static class SkinSettings extends ControlPanel {
        /**
         * The field names match the skin variable keys, and values are bound by those names.
         */
        JTextField headline = new JTextField();
        JCheckBox showFooter = new JCheckBox();
    }

    @Test
    void skinControlPanelIsBoundBothWays() throws Exception {
        // Set before the panel is attached, so setSkinUI must fill the panel from these variables.
        frame.engine.setSkinVariables(new HashMap<>(Map.of("headline", "From the project", "showFooter", "true")));
        SkinSettings ui = onEDT(() -> {
            SkinSettings panel = new SkinSettings();
            frame.setSkinUI(panel);
            return panel;
        });
        assertEquals("From the project", ui.headline.getText());
        assertTrue(ui.showFooter.isSelected());

        onEDT(() -> {
            ui.headline.setText("From the window");
            ui.showFooter.setSelected(false);
            // Copies the panel back into the engine; showFooter comes back as a Boolean, not the
            // text "false".
            frame.ui2Engine();
            // Detached so the panel doesn't stay in place for later tests.
            frame.setSkinUI((ControlPanel) null);
            return null;
        });
        assertEquals("From the window", frame.engine.getSkinVariables().get("headline"));
        assertEquals(false, frame.engine.getSkinVariables().get("showFooter"));
    }

    /**
     * A skin chosen in the top bar makes with its model's values, as when a project is opened.
     */
    @Test
    void aSkinChosenInTheTopBarMakesWithItsValues() throws Exception {
        try {
            String css = onEDT(() -> {
                // The make task is run directly on the Swing thread, so styles.css is written
                // before it is read.
                frame.mainSettingsPanel.setSelectedSkin("Lucid");
                new MakeAlbumTask(MileNixContext.getInstance(), frame).doInBackground();
                return Files.readString(tmp.resolve("out/styles.css"));
            });
            // #cccccc comes from Lucid's model values; the project never set textColor.
            assertTrue(css.contains("color: #cccccc;"), css);
            assertEquals("#cccccc", frame.engine.getSkinVariables().get("textColor"));
        } finally {
            onEDT(() -> {
                frame.mainSettingsPanel.setSelectedSkin("Tiger");
                return null;
            });
        }
    }

    @Test
    void skinUiFxmlIsBoundBothWays() throws Exception {
        // Starts JavaFX, which the FXML skin UI needs.
        new JavaFXInit();
        // Builds a skin named FxSettings in the skins folder from Tiger's index.htt and Linen.css
        // plus a ui.fxml holding one TextField with id headline.
        File skin = new File(SkinManager.getSkinsDir(), "FxSettings");
        new File(skin, "styles").mkdirs();
        File tiger = new File(Config.getConfig().progDir, "skins/Tiger");
        Files.copy(new File(tiger, "index.htt").toPath(), new File(skin, "index.htt").toPath());
        Files.copy(new File(tiger, "styles/Linen.css").toPath(), new File(skin, "styles/Linen.css").toPath());
        Files.writeString(new File(skin, "ui.fxml").toPath(), "<?import javafx.scene.control.*?>\n<?import javafx.scene.layout.*?>\n"
                + "<VBox xmlns:fx=\"http://javafx.com/fxml\"><TitledPane><VBox><TextField id=\"headline\"/></VBox></TitledPane></VBox>");
        try {
            frame.engine.setSkinVariables(new HashMap<>(Map.of("headline", "From the project")));
            onEDT(() -> {
                frame.mainSettingsPanel.scanSkins();
                frame.mainSettingsPanel.setSelectedSkin("FxSettings");
                return null;
            });
            // The FXML UI loads asynchronously. The loop waits up to 200 × 100 ms = 20 s for a
            // JavaFX Parent and for loading to finish.
            for (int i = 0; i < 200 && !(frame.getSkinUI() instanceof Parent && !frame.mainSettingsPanel.isLoadingSkin()); i++) {
                Thread.sleep(100);
            }
            Parent root = (Parent) frame.getSkinUI();
            TextField headline = (TextField) root.lookup("#headline");
            // JavaFX controls are read on their own thread.
            assertEquals("From the project", onFX(headline::getText));

            onFX(() -> {
                headline.setText("From the window");
                return null;
            });
            onEDT(() -> {
                frame.ui2Engine();
                return null;
            });
            assertEquals("From the window", frame.engine.getSkinVariables().get("headline"));
        } finally {
            onEDT(() -> {
                frame.mainSettingsPanel.setSelectedSkin("Tiger");
                return null;
            });
            // Removes the made skin so later skin scans don't find it.
            deleteTree(skin);
        }
    }
}
