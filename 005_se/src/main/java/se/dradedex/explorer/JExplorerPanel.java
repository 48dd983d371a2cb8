/*
 * Shows the current folder's objects and handles the ways they change in place. Drags of album
 * objects go to dropObjects, which moves them into a target folder, moves them in from elsewhere,
 * or reorders the components. Dropped file lists go to addFiles, which places them at a computed
 * index. Cut and paste share the moving list between initiateMove and completeMove. Changes made
 * on disk end with the folder invalidated and the current node and view refreshed. Insert
 * positions come from insertIndexAt for drops and findInsertIndex for pastes and adds, which uses
 * the inherited closestObject and the selection.
 */
package se.dradedex.explorer;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import net.milenix.util.Work;

import se.dradedex.component.WaitCursor;
import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;

/**
 * The thumbnails of the current folder. Files dropped or pasted here are added to the folder,
 * objects dragged within it are rearranged, and objects dropped on a folder are moved into it.
 * Typing the start of a name selects the object.
 */
@SuppressWarnings("serial")
public class JExplorerPanel extends MileNixObjectsPanel implements Scrollable {

    /** The rubber band being dragged, or null */
    Rectangle rubberband;

    /**
     * Painted only while no object is visible; null paints nothing.
     */
    private String backgroundText;

    /**
     * Iterating a copy-on-write list works on a snapshot, so a listener may add listeners while an
     * event is being fired.
     */
    private final List<Consumer<StructureEvent>> structureListeners = new CopyOnWriteArrayList<>();

    /** Objects cut and waiting to be pasted */
    private List<AlbumObject> moving = new ArrayList<>();

    /** Reads the folder again from disk and shows it */
    public final Action refreshAction = new LambdaAction<>(() -> {
        // Without a current folder or a loaded project the action does nothing; the folder is
        // invalidated before the node and view are refreshed, so they are built after
        // invalidation.
        AlbumObject folder = context.getCurrentFolder();
        if (folder != null && context.isProjectLoaded()) {
            folder.invalidate();
            context.refreshCurrentNode();
            context.refreshView();
        }
    });

    /** Selects the object whose name starts with the letters typed */
    final KeyListener typeNavigator = new KeyAdapter() {
        // The lowercase prefix built across keystrokes, and the event time in milliseconds of the
        // last key accepted.
        private final StringBuilder typed = new StringBuilder();
        private long lastTyped;

        @Override
        public void keyTyped(KeyEvent e) {
            char c = e.getKeyChar();
            // Keys with Control, Meta or Alt are shortcuts and are not added, and neither are
            // spaces or punctuation.
            if (!Character.isLetterOrDigit(c) || e.isControlDown() || e.isMetaDown() || e.isAltDown()) {
                return;
            }
            long now = e.getWhen();
            // A pause of a second starts a new name
            if (now - lastTyped > 1000) {
                // For example "a" at 0 ms and "b" at 600 ms give "ab", but "c" at 1700 ms comes
                // 1100 ms after "b" and starts over with "c".
                typed.setLength(0);
            }
            lastTyped = now;
            typed.append(Character.toLowerCase(c));
            String prefix = typed.toString();
            // The first visible object in component order whose lowercased name starts with the
            // prefix; with no match the selection stays as it was.
            objects().filter(jao -> jao.isVisible() && jao.ao.getName().toLowerCase().startsWith(prefix))
                    .findFirst()
                    .ifPresent(jao -> {
                        selectionModel.selectSingle(jao);
                        scrollRectToVisible(jao.getBounds());
                        jao.requestFocusInWindow();
                    });
        }
    };

    public JExplorerPanel(MileNixExplorer context) {
        super(context);
        setLayout(explorerThumbsLayout);
        setFocusable(true);
        setIconScale(1);
        // Drags are refused until a project is loaded; album objects are always offered as a move
        // and files as a copy, whatever action the user chose.
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent e) {
                accept(e);
            }

            @Override
            public void dragOver(DropTargetDragEvent e) {
                accept(e);
            }

            private void accept(DropTargetDragEvent e) {
                if (!context.isProjectLoaded()) {
                    e.rejectDrag();
                } else if (e.isDataFlavorSupported(AlbumObjectTransferable.albumObjectsFlavor)) {
                    e.acceptDrag(DnDConstants.ACTION_MOVE);
                } else if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    e.rejectDrag();
                }
            }

            @Override
            public void drop(DropTargetDropEvent e) {
                drop(e, e.getTransferable(), e.getLocation());
            }

            @SuppressWarnings("unchecked")
            private void drop(DropTargetDropEvent e, Transferable t, Point p) {
                try {
                    // The project state is checked again here, since the drag was accepted
                    // earlier.
                    if (context.isProjectLoaded() && t.isDataFlavorSupported(AlbumObjectTransferable.albumObjectsFlavor)) {
                        e.acceptDrop(DnDConstants.ACTION_MOVE);
                        dropObjects((List<AlbumObject>) t.getTransferData(AlbumObjectTransferable.albumObjectsFlavor), p);
                        e.dropComplete(true);
                    } else if (context.isProjectLoaded() && t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        e.acceptDrop(DnDConstants.ACTION_COPY);
                        addFiles((List<File>) t.getTransferData(DataFlavor.javaFileListFlavor), insertIndexAt(p));
                        e.dropComplete(true);
                    } else {
                        e.rejectDrop();
                    }
                } catch (Exception ex) {
                    e.dropComplete(false);
                    Debug.showErrorDialog(JExplorerPanel.this, ex);
                }
            }
        });
    }

    @Override
    protected MouseAdapter getMouseOnComponentAdapter() {
        return context.mouseOnComponentAdapter;
    }

    /**
     * Where new objects go: before the object nearest to where the user pointed, else after the
     * selection, else last.
     */
    int findInsertIndex() {
        // indexOf gives -1 when the pointed object is no longer a child of this panel, and then
        // the selection is used.
        if (closestObject != null && indexOf(closestObject) >= 0) {
            return indexOf(closestObject);
        }
        List<MileNixObject> selected = selectionModel.getSelectedObjects();
        if (!selected.isEmpty()) {
            // The slot after the last entry of the selection list, e.g. 4 when that object is at
            // index 3.
            return indexOf(selected.get(selected.size() - 1)) + 1;
        }
        return getComponentCount();
    }

    /**
     * The index before the object nearest the point, or after it when the point is right of its
     * middle.
     */
    private int insertIndexAt(Point p) {
        MileNixObject nearest = getNearestObject(p);
        // On an empty panel, or with no nearest object, the drop goes to the end.
        if (nearest == null) {
            return getComponentCount();
        }
        Rectangle b = nearest.getBounds();
        // For an object at index 2 with x 100 and width 80 the middle is 140, so x 150 gives 3 and
        // x 120 gives 2.
        return indexOf(nearest) + (p.x > b.x + b.width / 2 ? 1 : 0);
    }

    /**
     * Adds files to the current folder at the place of findInsertIndex.
     */
    public void handleFileAdd(List<File> files) {
        addFiles(files, findInsertIndex());
    }

    /**
     * Adds files to the current folder as the preferences say: as links, copies or moved there,
     * or as the user chooses. With custom ordering they are put at the index.
     */
    private void addFiles(List<File> files, int index) {
        AlbumObject folder = context.getCurrentFolder();
        // With no folder, no project or no files nothing is added and the view is not refreshed.
        if (folder == null || !context.isProjectLoaded() || files.isEmpty()) {
            return;
        }
        Config.FileAddMethod method = Config.getConfig().getFileAddMethod();
        if (method == Config.FileAddMethod.ask) {
            Config.FileAddMethod[] options = {Config.FileAddMethod.link, Config.FileAddMethod.copy, Config.FileAddMethod.move};
            int answer = JOptionPane.showOptionDialog(this, Msg.get("prefs.fileAddBehavior"), Msg.get("add"),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            // Closing the dialog returns a negative answer and cancels the add; otherwise the
            // answer indexes the options array.
            if (answer < 0) {
                return;
            }
            method = options[answer];
        }
        File dir = folder.getFile();
        List<String> names = new ArrayList<>();
        // The wait cursor token is released by try-with-resources even when copying fails.
        try (WaitCursor.WaitToken _wt = context.parent.waitCursor.getToken()) {
            if (method == Config.FileAddMethod.link) {
                folder.add(files);
                // Linked files keep their own names, which are used below to find and select the
                // new objects.
                files.forEach(f -> names.add(f.getName()));
            } else {
                final boolean move = method == Config.FileAddMethod.move;
                Work.on(files).titled(Msg.get("add")).owner(context).forEach(f -> {
                    File dest = new File(dir, f.getName());
                    // A name taken in the folder is replaced by one from IO.ensureUnique, and that
                    // final name is recorded, so the lookup below finds the new object.
                    if (dest.exists()) {
                        dest = IO.ensureUnique(dir, f.getName());
                    }
                    if (move) {
                        Files.move(f.toPath(), dest.toPath());
                    } else if (f.isDirectory()) {
                        dest.mkdirs();
                        IO.copyDirectoryContent(f, dest, false);
                    } else {
                        IO.copyFile(f, dest);
                    }
                    // Additions to names are synchronized so the list stays whole if Work calls
                    // this from more than one thread.
                    synchronized (names) {
                        names.add(dest.getName());
                    }
                });
            }
            // The folder is invalidated before the new children are looked up by name.
            folder.invalidate();
            // The index is applied only in custom ordering and only when it falls before the last
            // component; otherwise the objects stay where the folder put them.
            if (folder.getOrdering() == AlbumObject.Ordering.custom && index < getComponentCount()) {
                // The linked set keeps the order of the names and drops repeats.
                Set<AlbumObject> added = new LinkedHashSet<>();
                for (String name : names) {
                    AlbumObject ao = folder.getChild(name);
                    if (ao != null) {
                        added.add(ao);
                    }
                }
                folder.add(index, added);
            }
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
        // Cleared so the next insertion does not reuse this position.
        closestObject = null;
        context.refreshCurrentNode();
        context.viewFolder(folder);
        objects().filter(jao -> names.contains(jao.ao.getName())).forEach(jao -> jao.setSelected(true));
    }

    /**
     * Objects dragged here: onto a folder they are moved into it, elsewhere they are put in place.
     */
    private void dropObjects(List<AlbumObject> objects, Point p) throws IOException {
        AlbumObject folder = context.getCurrentFolder();
        MileNixObject target = getNearestObject(p);
        // A move into a folder needs the point inside its bounds and the folder not to be one of
        // the dragged objects.
        if (target != null && target.getBounds().contains(p) && target.ao.isFolder() && !objects.contains(target.ao)) {
            for (AlbumObject ao : objects) {
                ao.moveTo(target.ao);
            }
            folder.invalidate();
            target.ao.invalidate();
            context.refreshCurrentNode();
            context.viewFolder(folder);
            return;
        }
        int index = insertIndexAt(p);
        List<MileNixObject> dragged = new ArrayList<>();
        boolean movedHere = false;
        for (AlbumObject ao : objects) {
            MileNixObject jao = getMileNixObject(ao);
            // No component for the object in this panel means it comes from another folder.
            if (jao == null) {
                // From another folder: moved here
                ao.moveTo(folder, Math.min(index++, folder.getChildren().size()));
                movedHere = true;
                continue;
            }
            dragged.add(jao);
        }
        // When anything came from elsewhere the folder is reloaded, and the dragged objects
        // already here are not reordered.
        if (movedHere) {
            folder.invalidate();
            context.refreshCurrentNode();
            context.viewFolder(folder);
            return;
        }
        // Rearranged within the folder: components before the index shift it
        for (MileNixObject jao : dragged) {
            if (indexOf(jao) < index) {
                index--;
            }
            remove(jao);
        }
        for (MileNixObject jao : dragged) {
            add(jao, index++);
        }
        // The layout is redone since components were removed and added directly.
        validate();
        repaint();
        fireStructureChanged(new StructureEvent(this, dragged, Msg.get("edit.move")));
        // The folder is switched to custom ordering after a rearrangement within it.
        folder.setOrdering(AlbumObject.Ordering.custom);
    }

    /**
     * Marks the objects as cut; a paste moves them to the folder then shown.
     */
    void initiateMove(List<MileNixObject> list) {
        // An earlier cut is cleared first, so only this list is marked.
        resetMove();
        for (MileNixObject jao : list) {
            jao.setCut(true);
            moving.add(jao.ao);
        }
    }

    void resetMove() {
        objects().forEach(jao -> jao.setCut(false));
        // After this isMoveInitiated is false.
        moving = new ArrayList<>();
    }

    boolean isMoveInitiated() {
        return !moving.isEmpty();
    }

    /**
     * Moves the objects cut before into the current folder.
     */
    void completeMove() {
        AlbumObject folder = context.getCurrentFolder();
        int index = findInsertIndex();
        try {
            for (AlbumObject ao : moving) {
                // Objects already in this folder are skipped, and so are folders containing it,
                // which would go into themselves.
                if (ao.getParent() != folder && !folder.isWithin(ao)) {
                    ao.moveTo(folder, Math.min(index++, folder.getChildren().size()));
                }
            }
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
        resetMove();
        folder.invalidate();
        context.refreshCurrentNode();
        context.viewFolder(folder);
    }

    public void addStructureListener(Consumer<StructureEvent> listener) {
        structureListeners.add(listener);
    }

    public void fireStructureChanged(StructureEvent e) {
        // Listeners run on the caller's thread in the order they were added.
        structureListeners.forEach(l -> l.accept(e));
    }

    /**
     * A hint shown over the panel while no object is visible, or null for none.
     */
    public void setBackgroundText(String text) {
        backgroundText = text;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (backgroundText != null && objects().noneMatch(MileNixObject::isVisible)) {
            Rectangle r = getVisibleRect();
            FontMetrics fm = g.getFontMetrics();
            g.setColor(MileNixColor.textInactiveText);
            // Centered across the visible rectangle with its baseline a third of the way down, so
            // it stays in view when scrolled.
            g.drawString(backgroundText, r.x + (r.width - fm.stringWidth(backgroundText)) / 2, r.y + r.height / 3);
        }
    }

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (rubberband != null) {
            // A copy of the graphics keeps the color and composite changes from reaching later
            // painting, and is disposed after.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(MileNixColor.textHighlight);
            // The band is filled at 25% opacity, then outlined opaque.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
            g2.fill(rubberband);
            g2.setComposite(AlphaComposite.SrcOver);
            g2.draw(rubberband);
            g2.dispose();
        }
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return Config.getConfig().getExplorerScrollSpeed();
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block scroll moves by one visible page in the given direction.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // The panel always takes the viewport's width, so there is no horizontal scrolling.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // A panel lower than its viewport fills it, so clicks below the objects reach the panel
        return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
    }
}
