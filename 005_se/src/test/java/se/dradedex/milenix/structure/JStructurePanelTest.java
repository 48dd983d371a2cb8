/*
 * Opens the main window on a folder of two images, clicks the alphabetical structure button in the
 * settings window, and checks that both the root's transformer property and the .milenix/.info
 * file name AlphabeticalTransformer. It then makes the album unlicensed and expects the folder
 * layout as on disk: sub/index.html and no A folder. The finally block disposes the frame and
 * clears the context's frame even when an assertion fails.
 */
package se.dradedex.milenix.structure;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * The album structure chosen in the settings window, kept with the project's folder and read by
 * the make.
 */
class JStructurePanelTest {

    @TempDir
    Path tmp;

    /**
     * Depth-first search by button text, returning null when no button matches; a matching subtree
     * is searched twice, once to test and once to return.
     */
    static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container && button((Container) child, text) != null) {
                return button((Container) child, text);
            }
        }
        return null;
    }

    @Test
    void chosenStructureIsKeptAndTheFreeVersionMakesTheFoldersAsTheyAre() throws Exception {
        Class.forName("se.dradedex.milenix.Main");
        new JavaFXInit();
        File in = tmp.resolve("in").toFile();
        JOrganizeDialogTest.image(new File(in, "banana.jpg"), 0xff0000);
        JOrganizeDialogTest.image(new File(in, "sub/apple.jpg"), 0x00ff00);
        File settings = new File(in, "milenix-settings.jap");
        File out = tmp.resolve("out").toFile();
        Files.writeString(settings.toPath(), "directory=" + in.getPath() + "\noutputDirectory=" + out + "\nskin=Tiger\n");
        // An array, so that the lambda run on the event thread can set the frame.
        MileNixFrame[] frame = new MileNixFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MileNixFrame(settings));
        try {
            // The button is found by its text from Msg, so the lookup follows the message bundle
            // rather than a fixed string.
            SwingUtilities.invokeAndWait(() -> button(frame[0].settingsWindow, Msg.get("structure.alphabetical")).doClick());
            assertInstanceOf(AlphabeticalTransformer.class, frame[0].getRoot().getProperties().get("transformer"));
            assertTrue(Files.readString(new File(in, ".milenix/.info").toPath()).contains(AlphabeticalTransformer.class.getName()));

            // Unlicensed, the make keeps the structure of the folders
            frame[0].engine.makeAlbum();
            assertTrue(new File(out, "sub/index.html").isFile());
            // Grouped alphabetically, apple.jpg would be under A; no A folder shows the
            // transformer was not applied by the make.
            assertFalse(new File(out, "A").exists());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
            // Leaves the context without a frame, so later tests run as from the command line.
            frame[0].context.setFrame(null);
        }
    }
}
