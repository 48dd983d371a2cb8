/*
 * Writes small images into a folder, reads it through the album factory and makes views on it with
 * createView, then checks what each view lists. The first test edits a filter view's spinner
 * through its user interface. Ending the edit keeps the value 3, cancelEdit drops the value 5, and
 * a fresh factory read of the folder sees the kept setting. The second test orders a virtual
 * letter folder of an alphabetical view and checks that its children are reordered without any
 * folder being made on disk.
 */
package net.milenix.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JSpinner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.JOrganizeDialogTest;

/**
 * Views made in a folder, as the main window makes them: what they list, their settings and the
 * ordering of their folders.
 */
class AbstractViewTest {

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        Class.forName("se.dradedex.milenix.Main");
    }

    /**
     * Names may include a subfolder, as in sub/c.jpg. Each file gets a modification time one day
     * after the one before it. Returns the folder as read by a factory over a new engine.
     */
    AlbumObject folder(String... names) throws Exception {
        File dir = tmp.resolve("in").toFile();
        for (int i = 0; i < names.length; i++) {
            JOrganizeDialogTest.image(new File(dir, names[i]), i * 0x3050);
            new File(dir, names[i]).setLastModified(1578225600000L + i * 86400000L);
        }
        return new AlbumObjectFactory(new AlbumBean()).createInstance(dir);
    }

    /**
     * Sorted, so that comparisons do not depend on the order in which a view lists its children.
     */
    static List<String> names(AlbumObject folder) {
        return folder.getChildren().stream().map(AlbumObject::getName).sorted().collect(Collectors.toList());
    }

    /**
     * Searches depth first for the first JSpinner and returns null when there is none. A matching
     * branch is searched twice: once to test and once to return.
     */
    static JSpinner spinner(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JSpinner) {
                return (JSpinner) child;
            }
            if (child instanceof Container && spinner((Container) child) != null) {
                return spinner((Container) child);
            }
        }
        return null;
    }

    @Test
    void viewListsWhatPassesItsFilterAndKeepsTheSettingsEditedWithOk() throws Exception {
        AlbumObject root = folder("a.jpg", "b.jpg", "sub/c.jpg");
        root.getChild("a.jpg").setRating(3);
        root.getChild("sub").getChild("c.jpg").setRating(4);
        // Before any setting, the filter view lets all three images through, including c.jpg from
        // sub.
        ViewAlbumObject view = (ViewAlbumObject) root.createView(new CustomFilterView(), 0, "Filter");
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), names(view));

        // As the view explorer edits it: OK stores the view, Cancel drops the change
        JComponent ui = view.getView().getUserInterface(view, null);
        spinner(ui).setValue(3);
        ((EditListener) ui).setAlbumObject(null);
        spinner(view.getView().getUserInterface(view, null)).setValue(5);
        // The value 5 is dropped, so after invalidate the view filters with 3 again. Only a.jpg
        // (rated 3) and c.jpg (rated 4) pass; unrated b.jpg does not.
        view.getView().cancelEdit();
        view.invalidate();
        assertEquals(List.of("a.jpg", "c.jpg"), names(view));

        // A new factory reading the same folder sees the kept setting, so it did not live only in
        // memory.
        AlbumObject again = new AlbumObjectFactory(new AlbumBean()).createInstance(root.getFile()).getChild("Filter");
        assertEquals(List.of("a.jpg", "c.jpg"), names(again));
    }

    @Test
    void folderOfAViewTakesAnOrderingWithoutWritingToDisk() throws Exception {
        AlbumObject root = folder("b1.jpg", "b2.jpg", "a.jpg");
        // Letter B holds b1.jpg and b2.jpg; a.jpg falls under another letter.
        AlbumObject letter = root.createView(new AlphabeticalView(), 0, "Letters").getChild("B");
        // As the view explorer's ordering menu sets it
        letter.setOrdering(AlbumObject.Ordering.name);
        letter.setReverseOrdering(true);
        ((se.dradedex.milenix.VirtualFolder) letter).reorder();
        assertEquals(List.of("b2.jpg", "b1.jpg"), letter.getChildren().stream().map(AlbumObject::getName).collect(Collectors.toList()));
        // Reordering works on the virtual folder alone, so no Letters/B directory may appear.
        assertFalse(new File(root.getFile(), "Letters/B").exists());
    }
}
