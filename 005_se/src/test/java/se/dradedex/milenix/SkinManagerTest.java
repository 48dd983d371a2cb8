/*
 * Opens a project frame through JSettingsWindowTest.openFrame and builds .jaskin zip files in the
 * test from path=text pairs. One test installs a skin on its own thread and closes the report box
 * by its title, then checks the files were unpacked and the skin chosen in the frame. The other
 * has unpack refuse a zip with no template and one with an entry leading out of its skin folder,
 * and checks nothing was left. Both clean the shared skins folder in finally blocks, and the class
 * timeout caps each test at 60 seconds.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.milenix.SwingTests.onEDT;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installing a skin from a .jaskin file, as a start of the program with that file does.
 */
@Timeout(60)
class SkinManagerTest {

    /**
     * Static, since the static start and jaskin both use it.
     */
    @TempDir
    static Path tmp;

    static MileNixFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = JSettingsWindowTest.openFrame(tmp);
    }

    @AfterAll
    static void dispose() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * A zip file of the given entries, each "path=text".
     */
    static File jaskin(String name, String... entries) throws IOException {
        File file = tmp.resolve(name).toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                // The limit of 2 splits at the first = only, so the text may hold more:
                // "Okapi/index.htt=<h1>${title}</h1>" gives the entry Okapi/index.htt with the
                // text <h1>${title}</h1>.
                String[] pathText = entry.split("=", 2);
                zip.putNextEntry(new ZipEntry(pathText[0]));
                zip.write(pathText[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /**
     * Waits for a message dialog of the given title, closes it and gives its message.
     */
    static String closeDialog(String title) throws Exception {
        // Looks every 100 ms, up to 200 times or 20 seconds, and gives null if no such dialog came
        // up.
        for (int i = 0; i < 200; i++) {
            String message = onEDT(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                        w.dispose();
                        // A message dialog made by JOptionPane holds the option pane as the first
                        // component of its content pane, so its message can be read after the
                        // dialog is disposed.
                        return String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
                    }
                }
                return null;
            });
            if (message != null) {
                return message;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void jaskinIsInstalledIntoTheSkinsFolderAndChosen() throws Exception {
        // The index.htt template makes this a skin, unlike the Notes file below.
        File file = jaskin("Okapi.jaskin", "Okapi/index.htt=<h1>${title}</h1>", "Okapi/styles/Plain.css=body {}");
        File installed = new File(SkinManager.getSkinsDir(), "Okapi");
        try {
            // installSkin waits on its report box, so it runs on its own thread while this one
            // closes the box.
            Thread install = new Thread(() -> new SkinManager().installSkin(file));
            install.start();
            assertEquals(Msg.get("ui.skinInstalled", "Okapi"), closeDialog(Msg.get("ui.skin")));
            // Joined after the box is closed, so the install has finished before its files and the
            // chosen skin are checked.
            install.join();
            assertTrue(new File(installed, "styles/Plain.css").isFile());
            assertEquals("Okapi", onEDT(() -> frame.engine.getSkin()));
        } finally {
            onEDT(() -> {
                // Tiger is chosen again so the frame's skin is back to what the other tests
                // expect.
                frame.mainSettingsPanel.setSelectedSkin("Tiger");
                return null;
            });
            JSettingsWindowTest.deleteTree(installed);
        }
    }

    @Test
    void fileWithoutSkinOrWithEntriesOutsideIsRefusedAndLeavesNothing() throws Exception {
        File skins = SkinManager.getSkinsDir();
        try {
            File notASkin = jaskin("Notes.jaskin", "Notes/readme.txt=no templates");
            // A zip with no template is refused with the ui.notASkin message naming the file, and
            // no Notes folder is made.
            IOException ex = assertThrows(IOException.class, () -> new SkinManager().unpack(notASkin, null));
            assertEquals(Msg.get("ui.notASkin", "Notes.jaskin"), ex.getMessage());
            assertFalse(new File(skins, "Notes").exists());

            // A valid template beside an entry whose path leads out of the skin folder.
            File outside = jaskin("Sneaky.jaskin", "index.htt=x", "../../sneaky.txt=x");
            assertThrows(IOException.class, () -> new SkinManager().unpack(outside, null));
            assertFalse(new File(skins, "Sneaky").exists());
            assertFalse(new File(skins, "sneaky.txt").exists());
            // No temporary .install folder is left behind in the skins folder.
            assertEquals(0, skins.list((dir, name) -> name.startsWith(".install")).length);
        } finally {
            // Everything these files could have made is deleted whether or not the checks passed.
            for (String left : new String[] {"Notes", "Sneaky", "sneaky.txt"}) {
                JSettingsWindowTest.deleteTree(new File(skins, left));
            }
        }
    }
}
