package net.milenix.undo;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.Platform;

/**
 * The program-wide undo history of album edits. Album objects report their edits here through
 * their factory's {@link UndoNotifier}; the undo and redo actions step through them. An
 * {@link EditGroup} in progress takes in the edits made until it is closed. Listeners are told of
 * every change to the history.
 */
public class UndoHandler implements UndoNotifier {

    /**
     * The kinds of change to the history.
     */
    public enum Change {
        /** A new edit was recorded. */
        EDIT,
        /** The most recent edit was dropped without being undone, e.g. an empty edit group. */
        DISCARD,
        UNDO,
        REDO
    }

    @FunctionalInterface
    public interface ChangeListener {

        void historyChanged(Change change, String editName);
    }

    private static UndoHandler instance;

    private static final UndoNotifier dummyNotifier = (source, edit) -> {
        // Edits outside an undoable context are dropped
    };

    private final History history = new History();
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The thread that is undoing or redoing an edit, so the edits the step itself reports are not recorded.
     */
    private volatile Thread stepping;

    private final Action undoAction = new AbstractAction(Msg.get("edit.undo"), Icons.small("undo")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            undo();
        }
    };

    private final Action redoAction = new AbstractAction(Msg.get("edit.redo"), Icons.small("redo")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            redo();
        }
    };

    private UndoHandler() {
        int mask = GraphicsEnvironment.isHeadless() ? (Platform.isMac() ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK)
                : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        undoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask));
        redoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask | KeyEvent.SHIFT_DOWN_MASK));
        update();
    }

    public static synchronized UndoHandler getInstance() {
        if (instance == null) {
            instance = new UndoHandler();
        }
        return instance;
    }

    /**
     * A notifier that drops every edit, for album objects made outside the explorer.
     */
    public static UndoNotifier getDummyNotifier() {
        return dummyNotifier;
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    @Override
    public void undoableEditHappened(Object source, UndoableEdit edit) {
        if (stepping == Thread.currentThread() || edit == null) {
            return;
        }
        boolean recorded;
        synchronized (history) {
            if (history.contains(edit)) {
                return;
            }
            history.addEdit(edit);
            // An edit taken in by a group in progress is not an entry of its own
            recorded = history.last() == edit;
        }
        if (recorded) {
            fire(Change.EDIT, edit.getPresentationName());
        }
        update();
    }

    /**
     * Drops an edit that turned out to hold nothing, if it is an entry of the history.
     */
    void discard(UndoableEdit edit) {
        boolean removed;
        synchronized (history) {
            removed = history.remove(edit);
        }
        if (removed) {
            fire(Change.DISCARD, edit.getPresentationName());
        }
        update();
    }

    public void undo() {
        step(true);
    }

    public void redo() {
        step(false);
    }

    private void step(boolean back) {
        String name;
        synchronized (history) {
            if (back ? !history.canUndo() : !history.canRedo()) {
                return;
            }
            name = (back ? history.editToBeUndone() : history.editToBeRedone()).getPresentationName();
            stepping = Thread.currentThread();
            try {
                if (back) {
                    history.undo();
                } else {
                    history.redo();
                }
            } catch (RuntimeException ex) {
                Debug.showErrorDialog(null, ex);
                return;
            } finally {
                stepping = null;
                update();
            }
        }
        fire(back ? Change.UNDO : Change.REDO, name);
    }

    /**
     * Brings the undo and redo actions in line with the history: enabled state and tool tips that
     * name the edit.
     */
    public void update() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::update);
            return;
        }
        boolean canUndo, canRedo;
        String undoName, redoName;
        synchronized (history) {
            canUndo = history.canUndo();
            canRedo = history.canRedo();
            undoName = canUndo ? history.editToBeUndone().getPresentationName() : null;
            redoName = canRedo ? history.editToBeRedone().getPresentationName() : null;
        }
        undoAction.setEnabled(canUndo);
        redoAction.setEnabled(canRedo);
        undoAction.putValue(Action.SHORT_DESCRIPTION, describe(Msg.get("edit.undo"), undoName));
        redoAction.putValue(Action.SHORT_DESCRIPTION, describe(Msg.get("edit.redo"), redoName));
    }

    private static String describe(String verb, String editName) {
        return editName != null && !editName.isEmpty() ? verb + " " + editName : verb;
    }

    public Action getUndoAction() {
        return undoAction;
    }

    public Action getRedoAction() {
        return redoAction;
    }

    private void fire(Change change, String name) {
        for (ChangeListener l : listeners) {
            l.historyChanged(change, name);
        }
    }

    /**
     * An UndoManager that can tell its last entry and drop one.
     */
    private static class History extends UndoManager {

        History() {
            setLimit(1000);
        }

        UndoableEdit last() {
            return lastEdit();
        }

        boolean contains(UndoableEdit edit) {
            return edits.contains(edit);
        }

        boolean remove(UndoableEdit edit) {
            int i = edits.indexOf(edit);
            if (i < 0) {
                return false;
            }
            trimEdits(i, i);
            return true;
        }

        @Override
        public UndoableEdit editToBeUndone() {
            return super.editToBeUndone();
        }

        @Override
        public UndoableEdit editToBeRedone() {
            return super.editToBeRedone();
        }
    }
}
