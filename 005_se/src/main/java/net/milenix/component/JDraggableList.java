package net.milenix.component;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * A list of chosen items that the user arranges by dragging: within the list to reorder, from its
 * secondary list (which shows every item that can be chosen) to add, and back to the secondary
 * list to remove.
 */
public class JDraggableList<E> extends JList<E> {
    public static final DataFlavor listItemsFlavor = new DataFlavor(List.class, "List items");

    private final DefaultListModel<E> model = new DefaultListModel<>();
    private JStaticList<E> secondaryList;

    /**
     * @param all every item that can be chosen
     * @param initial the items chosen at first
     */
    @SafeVarargs
    public JDraggableList(E[] all, E... initial) {
        this(initial);
        secondaryList = new JStaticList<>(all, this);
    }

    JDraggableList(E[] content) {
        setModel(model);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setContent(content);
        new MyDragListener<>(this);
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
            @Override
            public void dragOver(DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(listItemsFlavor) && MyDragListener.currentSource != null) {
                    e.acceptDrag(e.getDropAction());
                } else {
                    e.rejectDrag();
                }
            }

            @Override
            public void drop(DropTargetDropEvent e) {
                JDraggableList<?> source = MyDragListener.currentSource;
                if (source == null || !e.isDataFlavorSupported(listItemsFlavor)) {
                    e.rejectDrop();
                    return;
                }
                e.acceptDrop(e.getDropAction());
                int index = locationToIndex(e.getLocation());
                Rectangle cell = index < 0 ? null : getCellBounds(index, index);
                if (cell == null) {
                    index = model.getSize();
                } else if (e.getLocation().y > cell.y + cell.height / 2) {
                    index++;
                }
                itemsDropped(source, source.getSelectedValuesList(), Math.min(index, model.getSize()));
                e.dropComplete(true);
            }
        });
    }

    /**
     * Takes items dropped at the index: moves them within this list, adds the ones not yet in it
     * from the secondary list, or, on the secondary list, removes them from the chosen list.
     */
    void itemsDropped(JDraggableList<?> source, List<?> items, int index) {
        if (source == this) {
            for (Object item : items) {
                int i = model.indexOf(item);
                if (i >= 0) {
                    model.remove(i);
                    if (i < index) index--;
                }
            }
        }
        List<E> inserted = new ArrayList<>();
        for (Object item : items) {
            @SuppressWarnings("unchecked")
            E e = (E) item;
            if (!model.contains(e)) {
                model.add(index++, e);
                inserted.add(e);
            }
        }
        int[] selection = inserted.stream().mapToInt(model::indexOf).toArray();
        setSelectedIndices(selection);
    }

    /**
     * @return the list of every item, to drag chosen items from
     */
    public JList<E> getSecondaryList() {
        return secondaryList;
    }

    public void setContent(E[] content) {
        model.clear();
        if (content != null) model.addAll(Arrays.asList(content));
    }

    /**
     * @return the chosen items, in order
     */
    public List<E> getContent() {
        List<E> list = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) list.add(model.get(i));
        return list;
    }
}
