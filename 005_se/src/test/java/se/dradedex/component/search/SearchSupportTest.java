/*
 * Drives the main window's search bar end to end, and checks UITarget.Provider, which gathers the
 * settings found in windows. The first test writes a project with two images, opens it with
 * indexing on, types a query and presses Enter, then polls until the explorer shows the hit or the
 * preferences window opens. The second builds a frame and a dialog by hand and checks which texts
 * the providers collect and how a dialog's setting is placed. Swing calls go through onEDT, while
 * sleeps and waits stay on the test thread.
 */
package se.dradedex.component.search;

import static se.dradedex.milenix.SwingTests.onEDT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.structure.JOrganizeDialogTest;

/**
 * The search bar of the main window, and the settings it finds in windows.
 */
class SearchSupportTest {

    @TempDir
    Path tmp;

    /**
     * Checks the condition on the event thread up to 100 times, 100 ms apart (about ten seconds).
     * It returns without failing when the condition never holds, leaving the assertion that
     * follows to fail.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !onEDT(condition::getAsBoolean); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Types the text into the search bar and takes the first hit with Enter.
     */
    static void search(MileNixFrame frame, JTextField field, String text) throws Exception {
        onEDT(() -> {
            frame.searchBar.activate();
            field.setText(text);
            return null;
        });
        // Gives the bar half a second to list hits for the typed text before Enter takes the first
        // one.
        Thread.sleep(500);
        onEDT(() -> {
            // The key press is sent straight to the field rather than through a robot, so the
            // window does not need real focus.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            return null;
        });
    }

    @Test
    void searchBarFindsASettingAndAnAlbumObject() throws Exception {
        Class.forName("se.dradedex.milenix.Main");
        new JavaFXInit();
        File in = tmp.resolve("in").toFile();
        JOrganizeDialogTest.image(new File(in, "apple.jpg"), 0xff0000);
        JOrganizeDialogTest.image(new File(in, "sub/banana.jpg"), 0x00ff00);
        File settings = new File(in, "milenix-settings.jap");
        Files.writeString(settings.toPath(), "directory=" + in.getPath() + "\noutputDirectory=" + tmp.resolve("out") + "\nskin=Tiger\n");
        // Indexing lets the search find images by name. It is switched off again in finally
        // because Config is shared.
        Config.getConfig().setIndexAlbumObjects(true);
        MileNixFrame frame = onEDT(() -> {
            MileNixFrame made = new MileNixFrame(settings);
            made.packThis();
            made.setVisible(true);
            return made;
        });
        try {
            JTextField field = onEDT(() -> (JTextField) frame.searchBar.getComponent(0));
            // A partial name: the hit opens sub in the explorer and selects banana.jpg.
            search(frame, field, "banan");
            waitFor(() -> frame.albumExplorer.getCurrentFolder().getName().equals("sub"));
            assertEquals(List.of("banana.jpg"), onEDT(() -> frame.albumExplorer.explorer.selectionModel.getSelectedObjects()
                    .stream().map(jao -> jao.ao.getName()).collect(Collectors.toList())));

            // Searches for a setting by its preferences label, with the colon removed and
            // lower-cased; the hit opens the preferences window.
            search(frame, field, Msg.get("prefs.projectsDirectory").replace(":", "").toLowerCase());
            waitFor(() -> frame.preferencesWindow.isVisible());
            assertTrue(onEDT(() -> frame.preferencesWindow.isVisible()));
        } finally {
            Config.getConfig().setIndexAlbumObjects(false);
            SwingUtilities.invokeAndWait(() -> {
                frame.preferencesWindow.dispose();
                frame.dispose();
            });
            // Clears the frame kept by the context once the frame has been disposed.
            frame.context.setFrame(null);
        }
    }

    @Test
    void settingsAreFoundByLabelOnceAndPlacedByDialogAndTab() throws Exception {
        List<String> found = onEDT(() -> {
            JFrame main = new JFrame("project - Program");
            main.add(new JButton("Make Album"));
            JDialog prefs = new JDialog(main, "Prefs");
            JTabbedPane tabs = new JTabbedPane();
            JPanel general = new JPanel();
            JLabel label = new JLabel("Recent projects:");
            JSpinner recent = new JSpinner();
            recent.setToolTipText("How many projects are listed");
            // The label is tied to the spinner, so the setting is listed under the label's text,
            // not the tooltip.
            label.setLabelFor(recent);
            general.add(label);
            general.add(recent);
            tabs.addTab("General", general);
            prefs.add(tabs);
            try {
                return List.of(new UITarget.Provider(main), new UITarget.Provider(prefs)).stream()
                        .flatMap(p -> p.getTargets().stream()).map(Target::getText).collect(Collectors.toList());
            } finally {
                prefs.dispose();
                main.dispose();
            }
        });
        // The main window's title names the project; a spinner's arrow buttons are no settings
        assertTrue(found.contains("Make Album") && found.contains("Recent projects  (Prefs › General)"), found.toString());
        // The label loses its colon and gains the dialog title and tab name after the ›. Exactly
        // three texts are collected in all across both windows.
        assertEquals(3, found.size(), found.toString());
    }
}
