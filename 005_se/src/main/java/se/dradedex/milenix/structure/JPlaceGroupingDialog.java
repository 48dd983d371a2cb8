/*
 * Moves selected album objects into nested folders built from their place data, with one folder
 * level for each non-empty pattern in the groups panel. Pressing OK starts a SwingWorker that
 * registers an undoable group edit, reads every object's metadata, sorts the objects by camera
 * date and then files each one under its place path. The worker's done() then closes the edit,
 * redraws, logs and reports how many objects had no place. The pattern groups live in a static
 * field shared by all instances: they are saved when the dialog is hidden and restored when its OK
 * action is built.
 */
package se.dradedex.milenix.structure;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoHandler;
import net.milenix.util.Binder;
import net.milenix.util.BooleanPrefsProperty;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.PlaceService;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.annotations.Text;

public class JPlaceGroupingDialog extends JOrganizeDialog {

    /**
     * Tree beside the patterns panel showing a sample; a language change makes the groups panel
     * rebuild that sample so it follows the new translation.
     */
    private class MultilingualTree extends JTree implements Multilingual {

        private MultilingualTree() {
            setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
        }
        
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(130, 200);
        }

        @Override
        public void languageUpdated() {
            groupsPanel.updateSample();
        }
    }
    
    /**
     * Static, so a new dialog starts with the patterns last used in any instance; it stays null
     * until a dialog has been hidden once.
     */
    private static List<String> patternGroups; // Saved whenever the dialog is hidden
    
    /**
     * Counts objects for which no place could be resolved; processObject increments it, and done()
     * reports it after a successful run.
     */
    int skipped = 0;
    
    protected JCheckBox useLocalNames = new JCheckBox(Msg.get("ui.useLocalNames"));

    @Text("ui.example")
    private final JLabel exampleLabel = new JLabel();

    private MultilingualTree tree = new MultilingualTree();
    private JPlaceGroupsPanel groupsPanel = new JPlaceGroupsPanel(tree);

    
    private PlaceService placeService = PlaceService.getInstance();
    
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) {
            patternGroups = groupsPanel.getPatternGroups();
        }
    }
    
   /**
    * The instance initializer runs during field initialization, before the constructor body;
    * groupsPanel is declared above, so it already exists when the saved patterns are pushed into
    * it.
    */
   private final Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {{
      if (patternGroups != null) {
          groupsPanel.setPatternGroups(patternGroups);
      }
      setEnabled(false);
   }
   
   // The label is refreshed only on enabling, so it shows the current file count; disabling keeps
   // the previous text.
   @Override
   public void setEnabled(boolean enabled) {
       super.setEnabled(enabled);
       if (enabled) {
           putValue(NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
       }
   }
   
   @Override
    public void actionPerformed(ActionEvent e) {
        Tracer.getInstance().trace("Group by place");
        // Disabled for the duration of the run so OK cannot start a second worker; done() enables
        // it again.
        setEnabled(false);
        renewGroupEdit();
        final SwingWorker<Void,Void> worker = new SwingWorker<Void,Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
                group(selectedObjects, destinationFolder);
                return null;
            }

            @Override
            protected void done() {
                // For undo
                groupEdit.end();
                UndoHandler.getInstance().update();
                // Redraw
                window.albumExplorer.redraw();
                // Log, finish and hide
                try {
                    // These run before get(), so logging and the organizingDone step happen even
                    // when the worker failed or was aborted.
                    logSave(destinationFolder);
                    organizingDone();

                    get(); // Check for exception
                    setVisible(false);
                    if (skipped > 0) {
                        JOptionPane.showMessageDialog(window, Msg.get("ui.missingLocationMessage", skipped), Msg.get("edit.groupByPlace"), JOptionPane.INFORMATION_MESSAGE);
                    }

                } catch (InterruptedException e) {
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    // An OperationAbortedException comes from a cancel or a hidden dialog in
                    // processObject and is not shown as an error.
                    if (! (cause instanceof OperationAbortedException)) {
                        Debug.showErrorDialog(JPlaceGroupingDialog.this, cause);
                    }
                } 
                // Reached after success and after failure alike, and it relabels the action with
                // the file count.
                setEnabled(true);
            }

        };       
        worker.execute();   
    }};
 
    // Groups the objects into folders named after their places
    public void group(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException, InterruptedException {
        // A null list does nothing, so the monitors are never created.
        if (objects != null) {
            List<AlbumObject> list = new ArrayList<>();
            processed = 0;
            // First phase: reading metadata for each object, so that camera dates are available
            // for the sort below.
            monitor = new ProgressMonitor(this, Msg.get("engine.readingMetadataInfo"), null, 1, counters.getFileCount());
            toList(objects, list, ao -> ao.getMetadata());

            // List created - sort on date
            list.sort((o1, o2) -> {
                long d1 = getCameraDate(o1);
                long d2 = getCameraDate(o2);
                if (d1 == d2) {
                    return 0;
                } else {
                    return d1 > d2 ? 1 : -1;
                }
            });
            // The counter and monitor are reset so that the second phase, the grouping, reports
            // its own progress from the start.
            processed = 0;
            monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());
            
            for (AlbumObject ao : list) {
                processObject(ao, dest);
            }
        }
    }

    /**
     * A camera date of 0 means none is recorded, so the file's last-modified time is used instead.
     */
    private static long getCameraDate(AlbumObject ao) {
        long d = ao.getCameraDate();
        return d != 0 ? d : ao.getLastModified();
    }

    @Override
    protected void init() {
        // Any change to the patterns triggers validate() again.
        groupsPanel.addPropertyChangeListener("patternGroups", evt -> {
            validate();
        });

        // Binds the checkbox to a stored preference whose default is true.
        Binder.bind(useLocalNames, new BooleanPrefsProperty(PlaceService.class, "useLocalNames", true));

        Msg.maintainTranslated(this);

        Box topContent = Box.createHorizontalBox();
        topContent.add(groupsPanel);

        ControlPanel eastPanel = new ControlPanel();
        eastPanel.add(exampleLabel);
        eastPanel.add("br hfill vfill", new JScrollPane(tree));
        topContent.add(eastPanel);
        
        Box content = Box.createVerticalBox();
        groupsPanel.setAlignmentY(CENTER_ALIGNMENT);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(topContent);
        content.add(deleteEmptyFolders);
        content.add(useLocalNames);

        add(content);
        super.init();
    }

    /**
     * Walks the patterns from the destination downward, reusing existing child folders or creating
     * missing ones, then moves the object into the deepest folder.
     */
    private void processObject(AlbumObject ao, AlbumObject parent) throws IOException, PermissionException {
        AlbumObject dest = parent;
        PlaceService.Place place = placeService.getPlace(ao, useLocalNames.isSelected());
        // Skipped objects stay where they are and do not advance the progress monitor.
        if (place == null) {
            skipped++;
            return;
        }
        for (String pattern : groupsPanel.getPatternGroups()) {
            // An empty pattern adds no folder level.
            if (pattern.length() > 0) {
                PlaceFormat formatter = new PlaceFormat(pattern);
                String part = formatter.format(place);

                AlbumObject folder = parent.getChild(part);
                if (folder == null) {
                    // parent equals dest only for the first level, so only folders created
                    // directly in the destination use insertIndex and advance it. For example,
                    // with an index of 3 and the patterns country and city, a new country folder
                    // goes at 3, and its city folder is appended inside it.
                    if (parent == dest) {
                        folder = parent.createFolder(insertIndex ++, part);
                    } else {
                        folder = parent.createFolder(part);
                    }
                }
                parent = folder;
            }
        }
        // An object that is already in its target folder is left untouched.
        if (! ao.getFile().getParentFile().equals(parent.getFile())) {
            AlbumObject oldParent = ao.getParent();
            AlbumObject existing = parent.getChild(ao.getName());
            // If the target already holds a duplicate of this object, the source is deleted rather
            // than moved.
            if (existing != null && isDuplicate(existing, ao)) {
                System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
                ao.delete();
            } else {
                move(ao, parent, parent.getUniqueName(ao.getName()));
            }
            if (deleteEmptyFolders.isSelected()) {
                // Emptied source folders are removed up toward dest; any failure is printed so the
                // grouping can go on.
                if (oldParent.getChildren().isEmpty()) {
                    try {
                        treeDeleteEmpty(oldParent, dest);
                    } catch (IOException | PermissionException ex) {
                        System.err.println(ex.getMessage());
                    }
                }
            }
        }
        monitor.setProgress(++processed);
        monitor.setNote(ao.getName());
        // Cancelling the monitor or hiding the dialog stops the run by throwing.
        if (monitor.isCanceled() || !isVisible()) {
            throw new OperationAbortedException();
        }
    }

    /**
     * init() is called after super(), so the base dialog's fields are set before the layout is
     * built.
     */
    public JPlaceGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupByPlace"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }
}
