package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Which objects of an explorer panel are selected and which one has the focus. The selected state
 * itself is held by the objects; this model selects, reports changes to its listeners and finds
 * neighbours for keyboard navigation.
 */
public class ExplorerSelectionModel {

    /** Directions of keyboard navigation */
    public enum Direction {
        NORTH, SOUTH, PREVIOUS, NEXT, PAGE_UP, PAGE_DOWN
    }

    private final MileNixObjectsPanel panel;

    private final List<Consumer<ExplorerSelectionModel>> listeners = new CopyOnWriteArrayList<>();

    private MileNixObject focusedObject;

    /** While true, selection changes are reported once, at the end */
    private boolean adjusting;

    /** Whether the object last pressed was selected already */
    public boolean wasAlreadySelected;

    /** Index of the object of the last click without Shift, the anchor of Shift ranges */
    public int lastClickedIndex = -1;

    public ExplorerSelectionModel(MileNixObjectsPanel panel) {
        this.panel = panel;
    }

    public void addSelectionListener(Consumer<ExplorerSelectionModel> listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(Consumer<ExplorerSelectionModel> listener) {
        listeners.remove(listener);
    }

    private void fire() {
        if (!adjusting) {
            listeners.forEach(l -> l.accept(this));
        }
    }

    /**
     * Called by an object whose selected state has changed.
     */
    void objectSelected(MileNixObject jao, boolean selected) {
        fire();
    }

    /**
     * The selected objects in the panel's order, in a new list the caller may change.
     */
    public List<MileNixObject> getSelectedObjects() {
        List<MileNixObject> selected = new ArrayList<>();
        for (Component c : panel.getComponents()) {
            if (c instanceof MileNixObject && ((MileNixObject) c).isSelected()) {
                selected.add((MileNixObject) c);
            }
        }
        return selected;
    }

    public int getSelectionCount() {
        return getSelectedObjects().size();
    }

    /**
     * @return the selected object if exactly one is selected, else null
     */
    public MileNixObject getSingleSelected() {
        List<MileNixObject> selected = getSelectedObjects();
        return selected.size() == 1 ? selected.get(0) : null;
    }

    public MileNixObject getFocusedObject() {
        // An object no longer in the panel has no focus
        if (focusedObject != null && focusedObject.getParent() != panel) {
            focusedObject = null;
        }
        return focusedObject;
    }

    /**
     * The object also gets the keyboard focus, so the explorer's keys act on it.
     */
    public void setFocusedObject(MileNixObject jao) {
        focusedObject = jao;
        if (jao != null) {
            jao.requestFocusInWindow();
        }
    }

    public int indexOf(MileNixObject jao) {
        return panel.indexOf(jao);
    }

    private void setAll(java.util.function.Predicate<MileNixObject> select) {
        adjusting = true;
        try {
            panel.objects().forEach(jao -> jao.setSelected(jao.isVisible() && select.test(jao)));
        } finally {
            adjusting = false;
        }
        fire();
    }

    /**
     * Selects only the given object and gives it the focus.
     */
    public void selectSingle(MileNixObject jao) {
        setAll(o -> o == jao);
        focusedObject = jao;
        lastClickedIndex = indexOf(jao);
    }

    public void selectAll() {
        setAll(o -> true);
    }

    public void deselectAll() {
        setAll(o -> false);
    }

    public void invertSelection() {
        setAll(o -> !o.isSelected());
    }

    /**
     * Selects the objects excluded from the album, and only them.
     */
    public void selectExcluded() {
        setAll(o -> !o.isIncluded());
    }

    /**
     * Selects the objects from one index to the other, both included, and only them. An anchor of
     * -1 counts as the first object.
     */
    public void selectRange(int from, int to) {
        int low = Math.max(0, Math.min(from, to));
        int high = Math.max(from, to);
        setAll(o -> {
            int i = indexOf(o);
            return i >= low && i <= high;
        });
    }

    /**
     * The visible object next to the given one in a direction, or null if there is none. North and
     * south go to the nearest object of the row above or below, pages go a view's height.
     */
    public MileNixObject getNeighbourObject(MileNixObject jao, Direction dir) {
        List<MileNixObject> visible = new ArrayList<>();
        panel.objects().filter(Component::isVisible).forEach(visible::add);
        int i = visible.indexOf(jao);
        if (i == -1) {
            return null;
        }
        switch (dir) {
            case PREVIOUS:
                return i > 0 ? visible.get(i - 1) : null;
            case NEXT:
                return i < visible.size() - 1 ? visible.get(i + 1) : null;
            default:
                break;
        }
        Rectangle b = jao.getBounds();
        int centerX = b.x + b.width / 2;
        int centerY = b.y + b.height / 2;
        int page = Math.max(b.height, panel.getVisibleRect().height);
        boolean up = dir == Direction.NORTH || dir == Direction.PAGE_UP;
        // The row looked for: the one next to this, or a page away
        int targetY = dir == Direction.NORTH ? centerY - b.height : dir == Direction.SOUTH ? centerY + b.height
                : up ? centerY - page : centerY + page;
        MileNixObject best = null;
        long bestDistance = Long.MAX_VALUE;
        for (MileNixObject o : visible) {
            Rectangle r = o.getBounds();
            // Only objects of other rows in the direction count
            if (up ? r.y + r.height > b.y : r.y < b.y + b.height) {
                continue;
            }
            // Rows count in half object heights, so objects of one row weigh the same
            long dy = Math.abs(r.y + r.height / 2 - targetY) / Math.max(1, b.height / 2);
            long dx = Math.abs(r.x + r.width / 2 - centerX);
            long distance = dy * 100000 + dx;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = o;
            }
        }
        return best;
    }
}
