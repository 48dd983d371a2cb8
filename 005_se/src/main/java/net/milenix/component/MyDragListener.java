/*
 * Makes a JDraggableList a drag source. The constructor registers a gesture recognizer on the
 * list. A recognized gesture records the list as the current source and starts a drag that carries
 * its selected items. The end of the drop then clears that record.
 */
package net.milenix.component;

import java.awt.Cursor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

// Simple drag source that only handles drag on the selected items
// of the list, not on individual items.
class MyDragListener<E> implements DragSourceListener, DragGestureListener {

    JDraggableList<E> list;
    /**
     * Static, so it is shared by every listener; it holds the list a drag in progress came from
     * and is null between drags.
     */
    static JDraggableList currentSource;
    DragSource dragSource;

    public MyDragListener(JDraggableList<E> list) {
        dragSource = new DragSource();
        this.list = list;
        // A JStaticList offers only copies, and other lists move their items; this action limits
        // which gestures the recognizer accepts.
        int action = list instanceof JStaticList
                ? DnDConstants.ACTION_COPY
                : DnDConstants.ACTION_MOVE;
        dragSource.createDefaultDragGestureRecognizer(list, action, this);
    }

    // DragGestureListener
    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        currentSource = list;
        // Pick the cursor from the drag action
        Cursor cursor = dge.getDragAction() == DnDConstants.ACTION_COPY
                ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop;
        dragSource.startDrag(dge, cursor, new ListItemsTransferable(list), this);
    }

    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragExit(DragSourceEvent dse) {
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
        if (dsde.getDropSuccess()) {
        }
        currentSource = null;
    }
    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }
}
