/*
 * Starts a move drag from a thumbnail component. Mouse gestures made with any button but the left
 * are ignored. The data is the panel's selection when the dragged object is part of it, else only
 * that object. Where the platform supports drag images, a snapshot of the component follows the
 * cursor.
 */
package se.dradedex.explorer;

import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.DragImage;

/**
 * Starts dragging the selected objects of a panel, for a drag with the left mouse button only:
 * the right button selects with a rubber band instead.
 */
class DragGestureButtonFilter implements DragGestureListener {

    private final MileNixObjectsPanel panel;

    DragGestureButtonFilter(MileNixObjectsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        InputEvent trigger = dge.getTriggerEvent();
        if (trigger instanceof MouseEvent && !SwingUtilities.isLeftMouseButton((MouseEvent) trigger)) {
            return;
        }
        MileNixObject jao = (MileNixObject) dge.getComponent();
        List<AlbumObject> objects = panel.listSelectedAlbumObjects();
        // Dragging an unselected object drags it alone and leaves the selection as it is.
        if (!objects.contains(jao.ao)) {
            objects = List.of(jao.ao);
        }
        AlbumObjectTransferable transferable = new AlbumObjectTransferable(objects);
        // Without drag image support, or with a component of zero width, the drag starts without
        // an image.
        if (DragSource.isDragImageSupported() && jao.getWidth() > 0) {
            Image image = DragImage.fromComponent(jao, jao.getGraphicsConfiguration());
            // The offset of minus half the size centres the image on the cursor: a 120 by 90
            // thumbnail gets (-60, -45).
            dge.startDrag(DragSource.DefaultMoveDrop, image, new Point(-jao.getWidth() / 2, -jao.getHeight() / 2), transferable, null);
        } else {
            dge.startDrag(DragSource.DefaultMoveDrop, transferable);
        }
    }
}
