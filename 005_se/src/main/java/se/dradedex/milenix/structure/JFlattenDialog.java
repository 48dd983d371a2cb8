/*
 * Moves every file under the selected objects directly into the destination folder. It enters
 * folders that are neither links nor views, and each moved file takes the next insert index in
 * turn. The inherited OrganizeAction runs flatten in the background, and flatten makes two passes,
 * listing and then moving, each with its own progress monitor. The inherited checkbox decides
 * whether folders left empty are deleted.
 */
package se.dradedex.milenix.structure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * Dialog that moves the objects within the selected folders, at every level, up into the current
 * folder, where the selection starts.
 */
public class JFlattenDialog extends JOrganizeDialog {

    private final Action okAction = new OrganizeAction("Flatten") {
        @Override
        protected void organize() throws IOException {
            flatten();
        }
    };

    public JFlattenDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.flatten"), selectedObjects, dest, insertIndex);
        // It is called here, not from the base constructor, because okAction is only assigned once
        // that constructor has returned.
        init();
    }

    @Override
    protected void init() {
        Msg.maintainTranslated(this);
        JPanel content = hintPanel(Msg.get("edit.flattenHint"));
        content.add("p", deleteEmptyFolders);
        add(content);
        super.init();
    }

    private void flatten() throws IOException {
        List<AlbumObject> list = new ArrayList<>();
        processed = 0;
        monitor = new ProgressMonitor(this, Msg.get("edit.flatten"), null, 1, counters.getFileCount());
        // The consumer does nothing, since only the list in folder order is wanted.
        toList(selectedObjects, list, ao -> {
        });
        // The count restarts so that the moving pass has its own progress.
        processed = 0;
        monitor = new ProgressMonitor(this, Msg.get("edit.flatten"), null, 1, counters.getFileCount());
        for (AlbumObject ao : list) {
            // The files already in the folder stay; the others follow each other in folder order
            if (!ao.getFile().getParentFile().equals(destinationFolder.getFile())) {
                // Objects deleted from the destination, such as emptied folders, can leave fewer
                // children than the index, so the index is clamped. For example, index 5 with 3
                // children places the file at 3. Folders are deleted up to, but not including, the
                // destination.
                place(ao, destinationFolder, Math.min(insertIndex++, destinationFolder.getChildren().size()), destinationFolder);
            }
            progress(ao);
        }
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }
}
