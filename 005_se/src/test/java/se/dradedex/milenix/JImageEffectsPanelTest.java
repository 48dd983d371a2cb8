package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.IO;

/**
 * The album's effects in the settings window, kept as the user variables filter1, filter2 and so
 * on of the engine and the project.
 */
class JImageEffectsPanelTest {

    @TempDir
    static Path tmp;

    static MileNixFrame frame;

    @BeforeAll
    static void start() throws Exception {
        Class.forName("se.dradedex.milenix.Main");
        File in = tmp.resolve("in").toFile();
        in.mkdirs();
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(in, "img00.jpg"));
        File settings = new File(in, "milenix-settings.jap");
        Files.writeString(settings.toPath(), "directory=" + in + "\noutputDirectory=" + tmp.resolve("out") + "\nskin=Tiger\n");
        // JavaFX starts before the window, as at the program's start. The window does without it
        // when a window made by an earlier test of the run has kept it from starting.
        try {
            new JavaFXInit();
        } catch (UnsupportedOperationException ex) {
            System.err.println(ex);
        }
        SwingUtilities.invokeAndWait(() -> frame = new MileNixFrame(settings));
    }

    @AfterAll
    static void dispose() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.settingsWindow.dispose());
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * Opens the settings window on a tab, closes the free version notice it brings, and closes the
     * window with OK.
     */
    static void openAndClose(Component tab) throws Exception {
        JSettingsWindow window = frame.settingsWindow;
        SwingUtilities.invokeAndWait(() -> {
            window.setModal(false);
            window.buttonBarPane.show(tab);
            window.setVisible(true);
        });
        Window[] notice = new Window[1];
        for (int i = 0; i < 100 && notice[0] == null; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> notice[0] = Arrays.stream(Window.getWindows())
                    .filter(w -> w.isShowing() && w instanceof Dialog && Msg.get("ui.freeVersion").equals(((Dialog) w).getTitle()))
                    .findFirst().orElse(null));
        }
        SwingUtilities.invokeAndWait(() -> {
            notice[0].dispose();
            window.setVisible(false);
            frame.applySettings();
        });
    }

    @Test
    void effectsGoFromTheWindowToTheEngineAndTheProject() throws Exception {
        String effect = "class=\"net.milenix.filters.HideFacesFilter\" applyTo=\"ALL\"";
        // An effect with no settings of its own, which the Effects tab doesn't show
        String crop = "class=\"net.milenix.filters.CropFilter\"";
        // Typed into the user variables of the Advanced tab
        SwingUtilities.invokeAndWait(() -> frame.settingsWindow.userVariablesTable.setMap(Map.of("filter1", crop, "filter2", effect)));
        openAndClose(frame.settingsWindow.generalPanel);
        assertEquals(effect, frame.engine.getUserVariables().get("filter2"));

        // Shown in the Effects tab, written back in the form of its settings, and the other kept in its place
        openAndClose(frame.settingsWindow.imageEffectsPanel);
        assertEquals(crop, frame.engine.getUserVariables().get("filter1"));
        assertEquals("applyTo=\"ALL\" class=\"net.milenix.filters.HideFacesFilter\"", frame.engine.getUserVariables().get("filter2"));

        SwingUtilities.invokeAndWait(() -> frame.saveProject());
        Map<?, ?> saved = IO.readPropertyFile(frame.getCurrentProject().getProjectFile());
        assertEquals(frame.engine.getUserVariables().get("filter2"), saved.get("user.filter2"));
    }
}
