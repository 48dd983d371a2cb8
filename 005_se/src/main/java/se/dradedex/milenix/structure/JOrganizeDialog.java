package se.dradedex.milenix.structure;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;
import javax.swing.undo.CompoundEdit;

import net.milenix.undo.UndoHandler;

import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.CategoryCounters;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;

/**
 * The base of the dialogs that organize the selected objects into folders within the destination
 * folder; the objects within selected folders are organized as well. A subclass adds its content
 * and then calls {@link #init()}, which adds the buttons and counts the files in the background;
 * the OK action is enabled once they are counted. The folders made and the objects moved in one
 * run are undone as one edit.
 */
public abstract class JOrganizeDialog extends JSmartDialog {

    protected final MileNixFrame window;
    protected final List<AlbumObject> selectedObjects;
    protected final AlbumObject destinationFolder;
    /** Where the next folder made directly in the destination folder goes */
    protected int insertIndex;
    /** The selected objects by category, what the selected folders hold included */
    protected CategoryCounters counters = new CategoryCounters();
    /** Files done in the current pass */
    protected int processed;
    protected ProgressMonitor monitor;
    /**
     * Takes in the edits of a run. The run registers it with the undo handler as it starts and
     * ends it when done.
     */
    protected CompoundEdit groupEdit;
    protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

    /** A run after an ended one takes its edits in a new edit of the same name. */
    protected void renewGroupEdit() {
        if (!groupEdit.isInProgress()) {
            String presentationName = groupEdit.getPresentationName();
            groupEdit = new CompoundEdit() {
                @Override
                public String getPresentationName() {
                    return presentationName;
                }
            };
        }
    }

    /** Closing the dialog also stops a run */
    private final Action cancelAction = new AbstractAction(Msg.get("cancel")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };

    /**
     * A step of work that may fail.
     */
    protected interface Job {

        void run() throws Exception;
    }

    protected JOrganizeDialog(MileNixFrame window, String title, List<AlbumObject> selectedObjects, AlbumObject destinationFolder, int insertIndex) {
        super(window, title, true);
        this.window = window;
        this.selectedObjects = selectedObjects;
        this.destinationFolder = destinationFolder;
        this.insertIndex = insertIndex;
        groupEdit = new CompoundEdit() {
            @Override
            public String getPresentationName() {
                return title;
            }
        };
    }

    /**
     * The action that starts organizing.
     */
    protected abstract Action getOkAction();

    /**
     * Adds the buttons below the content the subclass has added, fits the dialog and counts the
     * files to organize. The OK action is enabled when there are any.
     */
    protected void init() {
        registerActions(getOkAction(), cancelAction);
        pack();
        setLocationRelativeTo(window);
        new SwingWorker<CategoryCounters, Void>() {
            @Override
            protected CategoryCounters doInBackground() {
                CategoryCounters count = new CategoryCounters();
                count(selectedObjects, count);
                return count;
            }

            @Override
            protected void done() {
                try {
                    counters = get();
                    getOkAction().setEnabled(counters.getFileCount() > 0);
                } catch (InterruptedException ex) {
                } catch (ExecutionException ex) {
                    Debug.showErrorDialog(JOrganizeDialog.this, ex.getCause());
                }
            }
        }.execute();
    }

    /**
     * A panel with a border, holding the hint, for the content of a dialog.
     */
    protected JPanel hintPanel(String hint) {
        JPanel content = new JPanel(new RiverLayout());
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(new JLabel("<html><div style='width:320px'>" + hint + "</div></html>"));
        return content;
    }

    /**
     * Whether the objects of the folder are organized: links and views are left as they are.
     */
    private static boolean isEntered(AlbumObject ao) {
        return ao.isFolder() && !ao.isLink() && !ao.isView();
    }

    private static void count(List<AlbumObject> objects, CategoryCounters counters) {
        for (AlbumObject ao : objects) {
            counters.increase(ao.getCategory());
            if (isEntered(ao)) {
                count(ao.getChildren(), counters);
            }
        }
    }

    /**
     * Adds the files among the objects, and those within the folders among them, to the list in
     * folder order, passing each to the consumer and counting it on the progress monitor.
     *
     * @throws OperationAbortedException if the monitor was cancelled or the dialog closed
     */
    protected void toList(List<AlbumObject> objects, List<AlbumObject> list, Consumer<AlbumObject> consumer) {
        for (AlbumObject ao : objects) {
            if (ao.isFolder()) {
                if (isEntered(ao)) {
                    toList(ao.getChildren(), list, consumer);
                }
            } else {
                list.add(ao);
                consumer.accept(ao);
                progress(ao);
            }
        }
    }

    /**
     * Counts a file done on the progress monitor.
     *
     * @throws OperationAbortedException if the monitor was cancelled or the dialog closed
     */
    protected void progress(AlbumObject ao) {
        monitor.setProgress(++processed);
        monitor.setNote(ao.getName());
        if (monitor.isCanceled() || !isVisible()) {
            throw new OperationAbortedException();
        }
    }

    /**
     * Lists the files to organize, passing each to the loader, sorts them if an order is given
     * and puts each into the folders that the function names for it, nested in that order within
     * the destination folder. The folders missing are made; those made directly in the
     * destination take the insert index. A file given no names stays where it is.
     */
    protected void group(Consumer<AlbumObject> loader, Comparator<AlbumObject> order, Function<AlbumObject, List<String>> names) throws IOException {
        List<AlbumObject> list = new ArrayList<>();
        processed = 0;
        monitor = new ProgressMonitor(this, Msg.get("engine.readingMetadataInfo"), null, 1, counters.getFileCount());
        toList(selectedObjects, list, loader);
        if (order != null) {
            list.sort(order);
        }
        processed = 0;
        monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());
        for (AlbumObject ao : list) {
            List<String> path = names.apply(ao);
            if (!path.isEmpty()) {
                AlbumObject folder = destinationFolder;
                for (String name : path) {
                    name = folderName(name);
                    AlbumObject child = folder.getChild(name);
                    if (child == null || !child.isFolder()) {
                        // Objects moved away may have left fewer objects than the index
                        child = folder == destinationFolder
                                ? folder.createFolder(Math.min(insertIndex++, folder.getChildren().size()), name)
                                : folder.createFolder(name);
                    }
                    folder = child;
                }
                place(ao, folder, -1, destinationFolder);
            }
            progress(ao);
        }
    }

    /**
     * Moves a file into the folder, unless it is there already. A file of the same name and
     * content in the folder makes it a duplicate, which is deleted; otherwise it gets a name unique
     * in the folder. If chosen, a folder it leaves empty is deleted, with the parents that are left
     * empty, up to the top folder.
     *
     * @param index where in the folder, -1 for last
     */
    protected void place(AlbumObject ao, AlbumObject folder, int index, AlbumObject top) throws IOException, PermissionException {
        if (ao.getFile().getParentFile().equals(folder.getFile())) {
            return;
        }
        AlbumObject oldParent = ao.getParent();
        AlbumObject existing = folder.getChild(ao.getName());
        if (existing != null && isDuplicate(existing, ao)) {
            System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
            ao.delete();
        } else {
            move(ao, folder, folder.getUniqueName(ao.getName()), index);
        }
        // Failing to delete an emptied folder is only logged
        if (deleteEmptyFolders.isSelected() && oldParent.getChildren().isEmpty()) {
            try {
                treeDeleteEmpty(oldParent, top);
            } catch (IOException | PermissionException ex) {
                System.err.println(ex.getMessage());
            }
        }
    }

    /**
     * Whether the two are different files with the same content.
     */
    protected boolean isDuplicate(AlbumObject existing, AlbumObject ao) {
        if (existing.isFolder() || ao.isFolder() || existing.getFile().equals(ao.getFile())) {
            return false;
        }
        try {
            return existing.getFile().length() == ao.getFile().length()
                    && Files.mismatch(existing.getFile().toPath(), ao.getFile().toPath()) == -1;
        } catch (IOException ex) {
            return false;
        }
    }

    protected void move(AlbumObject ao, AlbumObject folder, String name) throws IOException {
        move(ao, folder, name, -1);
    }

    /**
     * @param index where in the folder, -1 for last
     */
    protected void move(AlbumObject ao, AlbumObject folder, String name, int index) throws IOException {
        ao.moveTo(folder, name, index);
    }

    /**
     * Deletes the folder if it holds nothing, then its parents as they are left empty, up to but
     * not including the top folder.
     */
    protected void treeDeleteEmpty(AlbumObject folder, AlbumObject top) throws IOException, PermissionException {
        while (folder != null && folder != top && folder.isWithin(top) && folder.getChildren().isEmpty()) {
            AlbumObject parent = folder.getParent();
            folder.delete();
            folder = parent;
        }
    }

    /**
     * Saves the order of the folder's objects. A failure is only logged: the objects are
     * organized anyway.
     */
    protected void logSave(AlbumObject folder) {
        try {
            folder.setChildren(folder.getChildren());
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Ends a run: closes the progress monitor and tells those watching the destination folder
     * that its objects changed.
     */
    protected void organizingDone() {
        if (monitor != null) {
            monitor.close();
        }
        destinationFolder.fireModelChanged();
    }

    /**
     * Runs the job with the explorer's polling of the current folder off, so that it doesn't
     * reload folders while they change.
     */
    protected void withoutRefresh(Job job) throws Exception {
        window.albumExplorer.setEnableRefresh(false);
        try {
            job.run();
        } finally {
            window.albumExplorer.setEnableRefresh(true);
        }
    }

    /**
     * The name as a folder name: the characters that file names can't hold become '-'.
     */
    protected static String folderName(String name) {
        return name.trim().replaceAll("[/\\\\:*?\"<>|]", "-");
    }

    /**
     * The OK action of a dialog: organizes in the background, as one undoable edit and without
     * the explorer's refreshing, and then hides the dialog. It starts disabled; enabled, it names
     * the number of files.
     */
    protected abstract class OrganizeAction extends AbstractAction {

        private final String event;

        /**
         * @param event the name the run is traced under
         */
        protected OrganizeAction(String event) {
            super(Msg.get("edit.processNObjects", "-----"));
            this.event = event;
            setEnabled(false);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                putValue(NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
            }
        }

        /**
         * Organizes the selected objects; runs in the background.
         */
        protected abstract void organize() throws Exception;

        @Override
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace(event);
            setEnabled(false);
            renewGroupEdit();
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
                    withoutRefresh(OrganizeAction.this::organize);
                    return null;
                }

                @Override
                protected void done() {
                    groupEdit.end();
                    UndoHandler.getInstance().update();
                    window.albumExplorer.redraw();
                    try {
                        logSave(destinationFolder);
                        organizingDone();
                        get();
                        setVisible(false);
                    } catch (InterruptedException ex) {
                    } catch (ExecutionException ex) {
                        // A cancel ends with OperationAbortedException and shows no error
                        if (!(ex.getCause() instanceof OperationAbortedException)) {
                            Debug.showErrorDialog(JOrganizeDialog.this, ex.getCause());
                        }
                    }
                    setEnabled(true);
                }
            }.execute();
        }
    }
}
