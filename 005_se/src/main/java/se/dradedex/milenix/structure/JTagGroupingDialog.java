package se.dradedex.milenix.structure;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.faces.FaceService;
import net.milenix.tags.Tag;
import net.milenix.tags.TagProvider;
import net.milenix.tags.TagProviders;
import net.milenix.undo.UndoHandler;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;

/**
 * Dialog used to group files into folders by tag. The folder structure is
 * built from the tag names of each file, one nested sub-folder per tag name.
 */
public class JTagGroupingDialog extends JOrganizeDialog {

    /** Checkbox for including uncertain suggestions. */
    protected JCheckBox includeSuggestions = new JCheckBox(Msg.get("view.tagIncludeSuggestions"), false);

    /**
     * Initialize the dialog.
     *
     * @param window -- the owner MileNixFrame
     * @param selectedObjects -- a list of files currently selected in the Tree
     * @param dest -- destination folder
     * @param insertIndex -- index where new folders should be inserted.
     */
    public JTagGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        // The window title uses the "edit.groupByPeople" text, even though the grouping covers the
        // tags of every provider.
        super(window, Msg.get("edit.groupByPeople"), selectedObjects, dest, insertIndex);
        init();
    }

    /**
     * Builds the GUI.
     */
    @Override
    protected void init() {
        Msg.maintainTranslated(this);
        JPanel content = new JPanel(new RiverLayout());
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(new JLabel("<html><div style='width:320px'>" + Msg.get("edit.groupByPeopleHint") + "</div></html>"));
        if (!FaceService.getInstance().isEnabled()) {
            JLabel off = new JLabel(Msg.get("faces.offHint"));
            off.setIcon(Icons.get("info", 16));
            content.add("br", off);
        }
        includeSuggestions.setToolTipText(Msg.get("view.tagIncludeSuggestionsToolTip"));
        content.add("p", includeSuggestions);
        content.add("br", deleteEmptyFolders);
        add(content);
        super.init();
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }

    /**
     * Actually groups the files by tag.
     */
    private final Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {
        {
            // Starts disabled. Its placeholder name is replaced by the file count only when it
            // gets enabled.
            setEnabled(false);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                putValue(NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("Group by tags");
            // Disabled while the worker runs, so a second click cannot start an overlapping run.
            // done() enables it again.
            setEnabled(false);
            renewGroupEdit();
            // The checkbox is read here on the event thread, before the work moves to the
            // background thread.
            final boolean suggestions = includeSuggestions.isSelected();
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // The edit is registered before any folder is created, and done() ends it
                    // whether the run succeeded, failed or was cancelled.
                    UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
                    withoutRefresh(() -> group(selectedObjects, destinationFolder, suggestions));
                    return null;
                }

                @Override
                protected void done() {
                    groupEdit.end();
                    UndoHandler.getInstance().update();
                    window.albumExplorer.redraw();
                    try {
                        // These run before get(), so they happen even when grouping failed or was
                        // cancelled.
                        logSave(destinationFolder);
                        organizingDone();
                        get();
                        setVisible(false);
                    } catch (InterruptedException ex) {
                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        // A cancel surfaces as OperationAbortedException and is not reported as an
                        // error.
                        if (!(cause instanceof OperationAbortedException)) {
                            Debug.showErrorDialog(JTagGroupingDialog.this, cause);
                        }
                    }
                    setEnabled(true);
                }

            };
            worker.execute();
        }
    };

    /**
     * Actually does the tag grouping.
     *
     * @param objects -- a list of AlbumObjects to group
     * @param dest -- the destination folder
     * @param suggestions -- include uncertain suggestions
     *
     * @throws IOException
     * @throws PermissionException
     * @throws InterruptedException
     */
    public void group(List<AlbumObject> objects, AlbumObject dest, boolean suggestions) throws IOException, PermissionException, InterruptedException {
        // Returns before any progress monitor is created.
        if (objects == null) {
            // Do nothing
            return;
        }
        ArrayList<AlbumObject> list = new ArrayList<>();
        processed = 0;
        monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());

        toList(objects, list, ao -> {
        });

        processed = 0;
        monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());

        for (AlbumObject ao : list) {
            processObject(ao, dest, suggestions);
        }
    }

    /**
     * Computes the set of tag names that apply to a file, from all tag
     * providers.
     *
     * @param ao -- the album object to check
     * @param suggestions -- include uncertain suggestions
     *
     * @return A sorted list with the tag names that apply to the album object
     */
    private static List<String> tagNames(AlbumObject ao, boolean suggestions) {
        // Names that differ only by case count once, and the first spelling met is kept, so
        // provider order decides which one. The set iterates in sorted order, e.g. bob, Alice, BOB
        // gives [Alice, bob].
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (TagProvider provider : TagProviders.all()) {
            for (Tag tag : provider.getTags(ao, suggestions)) {
                if (!tag.isUnnamed()) {
                    names.add(tag.getName());
                }
            }
        }
        return new ArrayList<>(names);
    }

    /**
     *
     * Process an AlbumObject.
     *
     * @param ao The AlbumObject
     * @param parent Initial parent folder
     * @param suggestions Include uncertain suggestions
     * @throws IOException
     * @throws PermissionException
     */
    private void processObject(AlbumObject ao, AlbumObject parent, boolean suggestions) throws IOException, PermissionException {
        AlbumObject initialDest = parent;
        List<String> names = tagNames(ao, suggestions);
        // Files without a named tag stay where they are but still count towards progress.
        if (!names.isEmpty()) {
            // Each tag nests one level deeper, in sorted order. Tags Bob and alice put the file
            // under dest/alice/Bob, with each name as mapped by folderName.
            for (String name : names) {
                name = folderName(name);

                // First, seek for suitable sub-directory
                AlbumObject folder = parent.getChild(name);

                if (folder == null) {
                    // Find a directory to use
                    if (parent == initialDest) {
                        // Only folders created directly in the destination take and advance
                        // insertIndex, so successive top-level folders keep their creation order.
                        // Deeper folders use the other createFolder.
                        parent = parent.createFolder(insertIndex++, name);
                    } else {
                        parent = parent.createFolder(name);
                    }
                } else {
                    parent = folder;
                }
            }

            // Place the object in the new parent
            place(ao, parent, -1, initialDest);
        }
        monitor.setProgress(++processed);
        monitor.setNote(ao.getName());
        // This is checked after every file. Cancelling the monitor or hiding the dialog stops the
        // run with OperationAbortedException, after the current file has been placed.
        if (!monitor.isCanceled() && isVisible()) {
            return;
        } else {
            throw new OperationAbortedException();
        }
    }
}
