package net.milenix.faces;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import se.dradedex.component.JHintText;
import se.dradedex.component.RiverLayout2;
import se.dradedex.explorer.JFolderPropertyPanel;
import se.dradedex.explorer.JPropertyPanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;

/** The region editor: <em>draw</em> a rectangle and a region appears there;
 *  <em>drag</em> one and it moves; <em>Delete</em> removes the selected one;
 *  <em>Escape</em> cancels an in-progress drag or drops the selection.
 *
 *  Each region has a <em>type</em> and an optional free-text <em>description</em>.
 *  A panel lets the user pick or type a type and write a description; the
 *  description is saved when the field loses focus or the selection changes,
 *  with Escape restoring the stored text. With the AI off new regions are
 *  still drawable. */
public final class RegionEditor implements FrameLayer.Model {

    /** The types offered in the type box. It is editable, so any other type can
     *  be typed as well. */
    public static final String[] TYPES = {"Face", "Pet", "Focus", "BarCode"};

    private final FaceService service = FaceService.getInstance();
    private final FaceOverlay overlay;
    private final FrameLayer layer;
    private final JPanel panel = new JPanel(new RiverLayout2());
    private final JComboBox<String> typeBox = new JComboBox<>(TYPES);
    private final JFolderPropertyPanel.JSmallTextArea descriptionField =
            new JFolderPropertyPanel.JSmallTextArea(4, 10);
    private final JHintText hint = new JHintText();

    private Face selected;
    /** Set while the fields are updated from the model, so we don't echo back. */
    private boolean updating;
    /** The type given to newly drawn regions. */
    private String newType = Face.FACE;
    /** Kept so that dispose() can remove them from the overlay. */
    private final PropertyChangeListener editingListener;
    private final PropertyChangeListener facesListener;

    public RegionEditor(FaceOverlay overlay) {
        this.overlay = overlay;
        layer = new FrameLayer(overlay, this);
        layer.setFocusable(true);
        overlay.setLayer(layer);
        overlay.setFocusReturnTarget(layer);

        // When the overlay starts editing a face, select it.
        editingListener = e -> { if (e.getNewValue() != null) select(e.getNewValue()); };
        overlay.addPropertyChangeListener("editingFace", editingListener);

        // After the faces are reloaded, re-pick the selection from the freshly
        // loaded faces - it's still the same region.
        facesListener = e -> {
            // The reload replaces the Face objects. find() returns the same face if it is still
            // listed, else the best overlap of at least SAME_REGION. If nothing overlaps that
            // much, it returns null and the selection is dropped.
            selected = find(selected);
            updateFields();
            layer.repaint();
        };
        overlay.addPropertyChangeListener("faces", facesListener);

        // Reload when this picture's faces change elsewhere (see facesUpdated).
        service.addFaceListener(listener);

        // Bound only while the layer itself has focus, so Delete and Backspace typed in the
        // description field edit text rather than remove the region. removeAction and escapeAction
        // are field initialisers, so they already exist here.
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeRegion", removeAction);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "removeRegion", removeAction);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "removeRegion", removeAction);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeRegion", escapeAction);

        typeBox.setEditable(true);
        typeBox.addActionListener(e -> typeChosen());
        // The description's scroll pane shows its border only while the field
        // has focus; otherwise an empty border of the same size keeps the layout.
        JScrollPane descriptionScroller = new JScrollPane(descriptionField,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Take the default border before replacing it. Its insets size the empty border, so the
        // layout does not shift when focus changes.
        Border focusedBorder = descriptionScroller.getBorder();
        Insets in = descriptionScroller.getInsets();
        Border unfocusedBorder = BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right);
        descriptionScroller.setBorder(unfocusedBorder);
        descriptionField.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { descriptionScroller.setBorder(focusedBorder); }
            @Override public void focusLost(FocusEvent e) {
                descriptionScroller.setBorder(unfocusedBorder); commitDescription(); }
        });
        // Escape in the description field restores the stored text and hands
        // the keyboard back to the layer.
        descriptionField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "undoDescription");
        // Order matters. updateFields() first puts the stored text back, and then moving focus
        // fires focusLost. commitDescription() then sees unchanged text and saves nothing.
        // Swapping the two lines would save the edited text instead.
        descriptionField.getActionMap().put("undoDescription", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                updateFields();
                layer.requestFocusInWindow();
            }
        });

        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(new JPropertyPanel.JSmallLabel(Msg.get("edit.regionType")), "p");
        panel.add(typeBox, "br hfill");
        panel.add(new JPropertyPanel.JSmallLabel(Msg.get("edit.regionDescription")), "p");
        panel.add(descriptionScroller, "br hfill");
        panel.add(hint, "p hfill");

        updateFields();
    }

    /** Reloads the overlay when the shown picture's faces changed, unless the
     *  user is editing a face, dragging or typing a description. */
    private void facesUpdated(AlbumObject ao, ImageFaces faces) {
        // Identity check on the album object. A reload would replace the Face objects and reset
        // the description text, so it is skipped while a face is being edited, a drag is running
        // or the description field has focus.
        if (ao == overlay.getAlbumObject() && overlay.getEditingFace() == null && !layer.isDragging()
                && !descriptionField.isFocusOwner()) overlay.reload();
    }

    /**
     * Kept in a field so that dispose() can remove the same instance; each evaluation of a method
     * reference can create a new object. Field initialisers run before the constructor body, so
     * this is already set when the constructor registers it.
     */
    private final FaceService.FaceListener listener = this::facesUpdated;

    private void bind(KeyStroke ks, String name, Action action) {
        layer.getInputMap(JComponent.WHEN_FOCUSED).put(ks, name);
        layer.getActionMap().put(name, action);
    }

    public JComponent getPanel() { return panel; }

    public FrameLayer getLayer() { return layer; }

    /** Lets go of the overlay, its listeners and the face listener. */
    public void dispose() {
        service.removeFaceListener(listener);
        overlay.removePropertyChangeListener("editingFace", editingListener);
        overlay.removePropertyChangeListener("faces", facesListener);
        overlay.setLayer(null);
    }

    // --- FrameLayer.Model -------------------------------------------------------

    @Override
    public List<Object> frames() {
        // Smallest regions first.
        List<Face> faces = new ArrayList<>(overlay.getFaces());
        // Sorts a copy by area, smallest first, so a small region lying inside a larger one comes
        // before it. The overlay's own list is left untouched.
        faces.sort((a, b) -> Float.compare(a.w() * a.h(), b.w() * b.h()));
        return new ArrayList<Object>(faces);
    }

    @Override
    public Rectangle bounds(Object frame) {
        return overlay.getFaceBounds((Face) frame);
    }

    @Override
    public void paintRegion(Graphics2D g2, Object frame, boolean isSelected) { }

    @Override
    public boolean isResizable(Object frame) { return true; }

    @Override
    public Object getSelected() { return selected; }

    @Override
    public void select(Object frame) {
        // Identity comparison: reselecting the same object neither commits nor refreshes.
        if (frame == selected) return;
        // Runs before selected changes, so pending text is saved to the region it was typed for.
        commitDescription();
        selected = (Face) frame;
        // Keeps the overlay's edit open when the newly selected face is the one it is editing,
        // which is the case when select() comes from the "editingFace" listener.
        if (frame == null || frame != overlay.getEditingFace()) overlay.commitEdit();
        updateFields();
        layer.repaint();
    }

    @Override
    public void editName(Object frame) {
        overlay.editFace((Face) frame);
    }

    @Override
    public Object labelAt(Point p) {
        return null;
    }

    @Override
    public void clickedOutside() {
        overlay.commitEdit();
        select(null);
    }

    @Override
    public void drawn(Rectangle r) {
        AlbumObject ao = overlay.getAlbumObject();
        float[] box = toBox(r);
        // No album object counts as a failure, just like addRegion returning null.
        Face region = ao == null ? null
                : service.addRegion(ao, box[0], box[1], box[2], box[3], newType);
        if (region == null) {
            hint.setText(Msg.get("edit.regionNotStored"));
            return;
        }
        overlay.reload();
        // The reload replaced the faces, so the new region is looked up among them by overlap. If
        // nothing matches well enough, it is not selected.
        Face shown = find(region);
        if (shown != null) {
            select(shown);
            overlay.editFace(shown);
        }
    }

    @Override
    public void changed(Object frame, Rectangle r) {
        AlbumObject ao = overlay.getAlbumObject();
        float[] box = toBox(r);
        Face moved = ao == null ? null
                : service.setRegionBox(ao, (Face) frame, box[0], box[1], box[2], box[3]);
        // Reloads even when the store failed, so the layer shows the stored regions again.
        overlay.reload();
        if (moved != null) select(find(moved));
    }

    @Override
    public List<Rectangle> pending() {
        return Collections.emptyList();
    }

    @Override
    public JPopupMenu popupMenu(Object frame) {
        Face region = (Face) frame;
        JPopupMenu menu = new JPopupMenu();
        // Offer renaming the face's person everywhere, when it has one.
        Person person = null;
        AlbumObject ao = overlay.getAlbumObject();
        try {
            FaceService.FaceLabel label = ao == null ? null : service.label(ao, region);
            person = label == null ? null : label.person();
        } catch (IOException e) { /* label can't be read: no rename entry */ }
        if (person != null) {
            final Person p = person;
            JMenuItem rename = new JMenuItem(Msg.get("faces.renameEverywhere", p.name()) + "...");
            rename.setToolTipText(Msg.get("faces.renameEverywhereToolTip"));
            rename.addActionListener(e -> {
                // Finishes any open name edit before the rename dialog changes names.
                overlay.commitEdit();
                if (PeopleDialog.renameEverywhere(layer, p)) overlay.reload();
            });
            menu.add(rename);
        }

        // The dialog listing the people.
        JMenuItem people = new JMenuItem(Msg.get("faces.people") + "...");
        people.addActionListener(e -> PeopleDialog.showPeople(layer));
        menu.add(people);

        menu.addSeparator();
        JMenuItem delete = new JMenuItem(Msg.get("edit.delete"));
        delete.addActionListener(removeAction);
        menu.add(delete);
        return menu;
    }

    /** The drawn rectangle in normalised image coordinates, clamped to the image. */
    private float[] toBox(Rectangle r) {
        Rectangle ib = SwingUtilities.convertRectangle(overlay.getImageComponent(),
                overlay.getImageComponent().getImageBounds(), layer);
        // Example: image bounds (100,50,400,200) and a drawn rectangle (300,150,300,100) give
        // x=0.5, y=0.5, w=0.75, h=0.5. The width is then cut to 1-0.5=0.5 so the box ends at the
        // image edge.
        float x = (r.x - ib.x) / (float) ib.width;
        float y = (r.y - ib.y) / (float) ib.height;
        float w = r.width / (float) ib.width;
        float h = r.height / (float) ib.height;
        // Width and height first lose any part left of or above the image. The origin is then
        // clamped to 0..1, and width and height are limited so that x+w and y+h never exceed 1.
        w += Math.min(0f, x);
        h += Math.min(0f, y);
        x = Math.max(0f, Math.min(1f, x));
        y = Math.max(0f, Math.min(1f, y));
        return new float[] {x, y, Math.min(1f - x, w), Math.min(1f - y, h)};
    }

    /** Minimum overlap for a face to count as the same region after a reload. */
    private static final float SAME_REGION = 0.8f;

    private Face find(Face old) {
        if (old == null) return null;
        List<Face> faces = overlay.getFaces();
        if (faces.contains(old)) return old;
        // Not in the list any more: the best-overlapping face wins.
        Face best = null;
        float bestScore = SAME_REGION;
        for (Face f : faces) {
            float score = Exemplar.iou(old.x(), old.y(), old.w(), old.h(), f.x(), f.y(), f.w(), f.h());
            // Ties go to the later face. Below SAME_REGION the result is null.
            if (score >= bestScore) { best = f; bestScore = score; }
        }
        return best;
    }

    // --- the panel ---------------------------------------------------------------

    private void updateFields() {
        // Stops setSelectedItem from triggering typeChosen() and setText from being committed. The
        // finally block clears the flag even if an update throws.
        updating = true;
        try {
            boolean any = selected != null;
            // The selected region's type if there is one, else the type new
            // regions will get.
            typeBox.setSelectedItem(any ? selected.type() : newType);
            descriptionField.setText(any && selected.description() != null ? selected.description() : "");
            descriptionField.setEnabled(any);
            removeAction.setEnabled(any);
            typeBox.setToolTipText(Msg.get(any ? "edit.regionTypeToolTip" : "edit.regionNewTypeToolTip"));
            // Overwrites any error message shown in the hint.
            hint.setText(Msg.get(service.isEnabled() ? "edit.regionHint" : "edit.regionHintNoAI"));
        } finally {
            updating = false;
        }
    }

    /** The user picked a type from the dropdown or typed one: move the selected
     *  region to it, or set what the next new region gets. */
    private void typeChosen() {
        if (updating) return;
        Object item = typeBox.getSelectedItem();
        // A null or blank entry is ignored, and the previous type stays in force.
        String type = item == null ? "" : item.toString().trim();
        if (type.isEmpty()) return;
        AlbumObject ao = overlay.getAlbumObject();
        if (selected != null && ao != null) {
            Face updated = service.setRegionType(ao, selected, type);
            overlay.reload();
            // If the store returns null, find(null) gives null and the selection is dropped.
            select(find(updated));
        } else {
            // Stores the normalised form, not the text as typed.
            newType = Face.normalizeType(type);
        }
    }

    /** Saves the edited description to the selected region, if it changed. */
    private void commitDescription() {
        AlbumObject ao = overlay.getAlbumObject();
        if (updating || selected == null || ao == null) return;
        String text = descriptionField.getText().trim();
        String current = selected.description() == null ? "" : selected.description();
        // A trimmed empty field equals a null description, so clearing an empty description saves
        // nothing.
        if (text.equals(current)) return;
        Face updated = service.setRegionDescription(ao, selected, text);
        if (updated != null) {
            // Point at the updated region before reloading, since the reload
            // re-picks the selection from it.
            selected = updated;
            overlay.reload();
            // Re-picks the updated region from the freshly loaded faces.
            selected = find(updated);
            layer.repaint();
        }
    }

    private final AbstractAction removeAction = new AbstractAction() {
        @Override public void actionPerformed(ActionEvent e) {
            AlbumObject ao = overlay.getAlbumObject();
            // Copied first because select(null) clears selected. It also saves a pending
            // description and ends the overlay's edit before the removal.
            Face s = selected;
            if (s == null || ao == null) return;
            select(null);
            try {
                service.removeFace(ao, s);
            } catch (IOException ex) {
                // A failed removal is shown in the hint; the overlay is still reloaded.
                hint.setText(ex.getMessage());
            }
            overlay.reload();
        }
    };

    /** Escape cancels a drag, else drops the selection. With neither it is
     *  disabled, so the key is left to others. */
    private final AbstractAction escapeAction = new AbstractAction() {
        @Override public boolean isEnabled() {
            // The layer is assigned in the constructor, after this field is initialised, so it can
            // still be null here.
            return layer != null && (layer.isDragging() || selected != null);
        }
        @Override public void actionPerformed(ActionEvent e) {
            // Drops the selection only when cancelDrag() reports that no drag was cancelled.
            if (!layer.cancelDrag()) select(null);
        }
    };
}
