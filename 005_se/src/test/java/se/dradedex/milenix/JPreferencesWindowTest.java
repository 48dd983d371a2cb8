/*
 * Tests the preferences window against the shared Config singleton and a preferences file
 * redirected into the temporary folder. The first test saves values from the window, checks both
 * Config and the file, then simulates a restart by scrambling Config, copying the file back with
 * BeanBinder and reloading the window. The second checks that loading preferences leaves the
 * installed look and feel untouched, while picking one in the combo box applies it at once. Both
 * restore what they changed in finally blocks, since Config, UIManager and every open window
 * outlive the test.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.milenix.SwingTests.onEDT;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.LaF;

/**
 * The preferences window: preferences kept from one start to the next, and the look and feel.
 */
@Timeout(60)
class JPreferencesWindowTest {

    @TempDir
    static Path tmp;

    static MileNixFrame frame;

    static File defaults;

    @BeforeAll
    static void start() throws Exception {
        // As the program installs them before it builds its windows
        UIManager.installLookAndFeel("FlatDark", FlatDarkLaf.class.getName());
        // These names are the Item values the window's look and feel list is searched for below.
        UIManager.installLookAndFeel("FlatLight", FlatLightLaf.class.getName());
        frame = JSettingsWindowTest.openFrame(tmp);
        // The real file is kept so that dispose can put it back after savePreferences has written
        // to the temporary copy.
        defaults = MileNixFrame.defaultProjectFile;
        MileNixFrame.defaultProjectFile = tmp.resolve("defaults.jap").toFile();
    }

    @AfterAll
    static void dispose() throws Exception {
        MileNixFrame.defaultProjectFile = defaults;
        SwingUtilities.invokeAndWait(() -> frame.preferencesWindow.dispose());
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    void preferencesAreSavedAndReadBackAtTheNextStart() throws Exception {
        JPreferencesWindow prefs = frame.preferencesWindow;
        Config config = Config.getConfig();
        try {
            onEDT(() -> {
                prefs.recentProjects.setValue(7);
                prefs.serverBasedPreview.setSelected(true);
                // Empty means a port chosen when the server starts
                prefs.previewServerPort.setText("");
                // Runs on the Swing thread through onEDT, with a null return because only the side
                // effects matter.
                prefs.savePreferences();
                return null;
            });
            assertEquals(7, config.getRecentProjects());
            // The empty port field reaches Config as 0.
            assertEquals(0, config.getPreviewServerPort());
            Properties saved = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
            assertEquals("7", saved.getProperty("recentProjects"));
            assertEquals("true", saved.getProperty("serverBasedPreview"));

            // The next start reads the file into the settings, and the window shows them
            config.setRecentProjects(50);
            // Values differing from the saved ones, so the asserts below can only pass if they
            // come from the file.
            config.setServerBasedPreview(false);
            // Copies each property of the file onto the matching setter of Config, as a start
            // does.
            BeanBinder.setProperties(config, saved);
            onEDT(() -> {
                prefs.loadPreferences();
                return null;
            });
            assertEquals(7, prefs.recentProjects.getValue());
            assertTrue(prefs.serverBasedPreview.isSelected());
        } finally {
            // Resets to 50 and false, the values this test assumes before it runs, for the other
            // tests that share Config.
            config.setRecentProjects(50);
            config.setServerBasedPreview(false);
        }
    }

    @Test
    void chosenLookAndFeelIsAppliedButNotWhilePreferencesLoad() throws Exception {
        JPreferencesWindow prefs = frame.preferencesWindow;
        LookAndFeel original = UIManager.getLookAndFeel();
        try {
            // The start applies the look and feel of the preferences
            UIManager.setLookAndFeel(LaF.getClassNameFromName(Config.getConfig().getLookAndFeelName()));
            // Reference kept to prove below that loadPreferences installs no new instance, even
            // though it sets the combo box.
            LookAndFeel started = UIManager.getLookAndFeel();
            onEDT(() -> {
                prefs.loadPreferences();
                return null;
            });
            assertSame(started, UIManager.getLookAndFeel());

            onEDT(() -> {
                // Items are searched by value rather than by index, since the list order depends
                // on the installed look and feels.
                for (int i = 0; i < prefs.lookAndFeelName.getItemCount(); i++) {
                    if ("FlatDark".equals(((Item) prefs.lookAndFeelName.getItemAt(i)).value)) {
                        prefs.lookAndFeelName.setSelectedIndex(i);
                    }
                }
                return null;
            });
            // The message names the current look and feel if the assert fails.
            assertTrue(UIManager.getLookAndFeel() instanceof FlatDarkLaf, UIManager.getLookAndFeel().toString());
        } finally {
            onEDT(() -> {
                // Restores the original and refreshes every window, so later tests don't see dark
                // components.
                UIManager.setLookAndFeel(original);
                for (Window w : Window.getWindows()) {
                    SwingUtilities.updateComponentTreeUI(w);
                }
                return null;
            });
        }
    }
}
