/*
 * Builds a Rome project inside a Trips group folder, opens it in a main window, clicks the group's
 * rename item in the panel's popup and answers the rename dialog with a new name. It then polls
 * until the window reports the project under the renamed folder. Swing work runs on the event
 * thread through invokeAndWait. The click is queued with invokeLater so that the test thread stays
 * free to answer the dialog it opens.
 */
package net.milenix.projectgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.explorer.MileNixExplorerTest;
import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * The project groups of the main window: a group renamed while one of its projects is open.
 */
class JProjectGroupsPanelTest {

    @TempDir
    Path tmp;

    @Test
    void renamingAGroupKeepsItsOpenProjectOpenInItsNewPlace() throws Exception {
        Class.forName("se.dradedex.milenix.Main");
        new JavaFXInit();
        File trips = tmp.resolve("Trips").toFile();
        File rome = new File(trips, "Rome");
        rome.mkdirs();
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(rome, "a.jpg"));
        File settings = new File(rome, "milenix-settings.jap");
        Files.writeString(settings.toPath(), "skin=Tiger\n");
        // Makes Trips a folder group before the window is built, so that the reloaded tree can
        // list it.
        new FolderProjectGroup(() -> trips).createBackingFiles();
        // A one-element array lets the lambda that runs on the event thread hand the frame back.
        MileNixFrame[] frame = new MileNixFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new MileNixFrame(settings);
            JProjectGroupsPanel panel = frame[0].albumExplorer.projectGroupsPanel;
            panel.tree.reload();
            ProjectGroups groups = ProjectGroups.getInstance();
            // Makes Trips the current group before the popup's rename item is clicked.
            groups.setCurrentGroup(groups.getRootGroup().getChild(new FolderProjectGroup(() -> trips).getPathFromRoot()));
        });
        try {
            // The popup menu is a private field, so it is read by reflection.
            Field menu = JProjectGroupsPanel.class.getDeclaredField("menu");
            menu.setAccessible(true);
            for (Component item : ((JPopupMenu) menu.get(frame[0].albumExplorer.projectGroupsPanel)).getComponents()) {
                // Matched with startsWith, so the item's text may carry more after the message.
                if (item instanceof JMenuItem && ((JMenuItem) item).getText().startsWith(Msg.get("ui.renameGroup"))) {
                    SwingUtilities.invokeLater(((JMenuItem) item)::doClick);
                }
            }
            MileNixExplorerTest.answer("OK", "Travels");
            File moved = tmp.resolve("Travels/Rome/milenix-settings.jap").toFile();
            File[] shown = new File[2];
            // Polls up to 50 times, 100 ms apart (about five seconds), until the window's root is
            // the moved Rome folder; the move may finish after the dialog has closed.
            for (int i = 0; i < 50 && !moved.getParentFile().equals(shown[1]); i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> {
                    shown[0] = frame[0].getCurrentProject() != null ? frame[0].getCurrentProject().getProjectFile() : null;
                    shown[1] = frame[0].getRoot().getFile();
                });
            }
            assertTrue(moved.exists());
            assertEquals(moved, shown[0]);
            assertEquals(moved.getParentFile(), shown[1]);
        } finally {
            // Puts the current group back to recent projects, since ProjectGroups is one shared
            // instance that later tests see.
            SwingUtilities.invokeAndWait(() -> {
                ProjectGroups.getInstance().setCurrentGroup(ProjectGroup.RECENT_PROJECTS_GROUP);
                frame[0].dispose();
            });
        }
    }
}
