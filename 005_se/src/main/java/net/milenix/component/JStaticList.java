package net.milenix.component;

import java.util.List;

/**
 * The secondary list of a JDraggableList: it always shows every item. Items dragged from it are
 * copied into the chosen list; chosen items dropped on it are removed from that list.
 */
public class JStaticList<E> extends JDraggableList<E> {
    private final JDraggableList<E> chosen;

    JStaticList(E[] all, JDraggableList<E> chosen) {
        super(all);
        this.chosen = chosen;
    }

    @Override
    void itemsDropped(JDraggableList<?> source, List<?> items, int index) {
        if (source == chosen) {
            List<E> content = chosen.getContent();
            content.removeAll(items);
            @SuppressWarnings("unchecked")
            E[] array = (E[]) content.toArray();
            chosen.setContent(array);
        }
    }
}
