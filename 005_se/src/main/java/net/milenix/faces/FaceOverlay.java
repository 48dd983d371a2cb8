package net.milenix.faces;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.milenix.component.JImageComponent;

import se.dradedex.component.Autocompleter;
import se.dradedex.component.JPlainButton;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;

/**
 * Face overlay drawn on top of the image in the preview: frames the faces of the
 * displayed picture and a name label under each, and lets a face be named by
 * clicking it.  While the regions are computed (via {@link FaceService}) a short
 * message is shown.
 */
public class FaceOverlay extends JComponent {

    private static final Color FRAME = Color.WHITE;
    private static final Stroke EDITING_STROKE = new BasicStroke(3f);
    // the frame is painted light so it shows on dark pictures -- and therefore needs
    // a dark halo to show on light ones: the label has its background for that, the
    // frame has two strokes
    private static final Color SHADOW = new Color(0, 0, 0, 140);
    private static final Color PILL = new Color(0, 0, 0, 170);
    private static final Stroke SOLID = new BasicStroke(2f);
    private static final Stroke DASHED = new BasicStroke(2f, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER, 10f, new float[]{6f, 4f}, 0f);
    private static final Stroke THIN = new BasicStroke(1.2f);
    private static final int PAD = 6;

    private final JImageComponent imageComp;
    private final FaceService service = FaceService.getInstance();
    private AlbumObject ao;
    private List<Face> faces = Collections.emptyList();
    private List<FaceService.FaceLabel> labels = Collections.emptyList();
    private String message;
    private final List<JPlainButton> confirmButtons = new ArrayList<>();
    /** The text field that is open on a face, the index of that face -- one at a time. */
    private NameField field;
    private int editingIndex = -1;
    /** Where focus goes when the field closes; the image component when null. */
    private Component focusReturnTarget;
    private JComponent layer;

    public FaceOverlay(JImageComponent imageComp) {
        this.imageComp = imageComp;
        setOpaque(false);
        // free placement: the label (and later the editor) sits where the frame is
        setLayout(null);
        java.awt.event.MouseAdapter mouse = new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent e) {
                int i = faceAt(e.getX(), e.getY());
                // Only a left press on a region opens the editor. It is consumed, so the image
                // beneath does not also react.
                if (i >= 0 && javax.swing.SwingUtilities.isLeftMouseButton(e)) {
                    startEdit(i);
                    e.consume();
                }
            }
            public void mouseMoved(java.awt.event.MouseEvent e) {
                // A null cursor falls back to the parent's.
                setCursor(faceAt(e.getX(), e.getY()) >= 0 ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        // registers for tool tips; the text comes from getToolTipText(MouseEvent)
        setToolTipText("");
        // reload the regions when the face settings change, unless a name is being edited
        FaceSettings.addChangeListener(() -> javax.swing.SwingUtilities.invokeLater(() -> {
            // Reloading while editing would change the faces under the open field.
            if (field == null && ao != null)
                setAlbumObject(ao);
        }));
    }

    /**
     * Where focus is to go when the field closes; {@code null} returns it to the
     * image component.
     */
    public void setFocusReturnTarget(Component target) {
        this.focusReturnTarget = target;
    }

    public String getToolTipText(java.awt.event.MouseEvent e) {
        int i = faceAt(e.getX(), e.getY());
        // labels can be shorter than faces, or empty, after a catalogue error, so the index is
        // checked against it.
        if (i < 0 || i >= labels.size() || i == editingIndex) return null;
        FaceService.FaceLabel l = labels.get(i);
        Face face = faces.get(i);
        // non-face regions show their type, the name if any, and their description
        if (!face.isFace()) {
            String d = face.description() == null ? "" : " \u2013 " + face.description();
            return l.isUnknown() ? face.type() + d                 // animal, car, focus...
                : l.person().name() + " (" + face.type() + ")" + d;
        }
        if (l.isUnknown()) return Msg.get("ui.facesUnknownToolTip");
        if (l.isConfirmed()) return Msg.get("ui.facesConfirmedToolTip", l.person().name());
        if (l.isConfident()) return Msg.get("ui.facesConfidentToolTip", l.person().name(),
            Math.round(l.score() * 100));
        return Msg.get("ui.facesSuggestionToolTip", l.person().name(), Math.round(l.score() * 100));
    }

    public void setAlbumObject(AlbumObject newAO) {
        // Committed while ao still names the old picture, so the name goes to the right one.
        commitEdit();     // the field must not write on behalf of the picture that is gone
        AlbumObject old = ao;
        this.ao = newAO;
        // have pending XMP writes of the previous picture flushed
        if (old != null && old != newAO)
            service.flushXmpLater(old);
        // Cleared at once, so frames of the previous picture are never drawn over the new one.
        setFaces(Collections.emptyList(), null);
        if (newAO == null || newAO.getCategory() != Category.image) {
            return;
        }
        boolean enabled = service.isEnabled();
        // the computation itself may take seconds and is described by a short message;
        // if the selection has moved on by the time the result arrives, it is dropped
        message = enabled ? Msg.get("ui.facesAnalyzing") : null;
        repaint();
        service.getRegionsAsync(newAO).whenComplete((result, ex) -> javax.swing.SwingUtilities.invokeLater(() -> {
            if (ao != newAO) return;
            // A failed or empty computation shows neither frames nor a message.
            if (ex != null || result == null)
                setFaces(Collections.emptyList(), null);
            else
                setFaces(result.faces(), result.faces().isEmpty()
                    ? Msg.get(enabled ? "ui.facesNone" : "ui.facesOff") : null);
        }));
    }

    public AlbumObject getAlbumObject() {
        return ao;
    }

    private void setFaces(List<Face> newFaces, String newMessage) {
        List<Face> old = this.faces;
        this.faces = newFaces;
        this.message = newMessage;
        refreshLabels();
        firePropertyChange("faces", old, newFaces);
    }

    /**
     * Shows the regions of the current picture again: from the cached analysis when
     * there is one, otherwise they are computed anew.
     */
    public void reload() {
        commitEdit();     // a half-typed name is committed first
        boolean enabled = service.isEnabled();
        // when face detection is off, only look at what is already known
        ImageFaces cached = ao == null ? null
            : enabled ? service.getCachedFaces(ao) : service.peekFaces(ao);
        if (cached != null) {
            setFaces(cached.faces(), cached.faces().isEmpty()
                ? Msg.get(enabled ? "ui.facesNone" : "ui.facesOff") : null);
        } else {
            AlbumObject current = ao;
            // Since old is then null, setAlbumObject() also flushes nothing for the current
            // picture.
            ao = null;     // make setAlbumObject() do the work
            setAlbumObject(current);
        }
    }

    /** The regions of the picture on screen. */
    public List<Face> getFaces() {
        // A read-only view of the live list, not a copy.
        return Collections.unmodifiableList(faces);
    }

    /** The current reading of a region -- nothing when it is not one of this picture's. */
    public FaceService.FaceLabel getLabel(Face face) {
        // Found by equals(), so an equal region from another list also matches.
        int i = faces.indexOf(face);
        return i >= 0 && i < labels.size() ? labels.get(i) : null;
    }

    /** The region being named at the moment, or nothing. */
    public Face getEditingFace() {
        return editingIndex >= 0 && editingIndex < faces.size() ? faces.get(editingIndex) : null;
    }

    /** Opens the editor for a region in editing mode -- named or not. */
    public void editFace(Face face) {
        int i = faces.indexOf(face);
        if (i >= 0)
            startEdit(i);
    }

    /** The image this is an overlay of. */
    public JImageComponent getImageComponent() {
        return imageComp;
    }

    /**
     * Sets the component that covers the whole overlay, replacing the previous one.
     * The edit field and the confirmation buttons stay above it.
     */
    public void setLayer(JComponent newLayer) {
        if (layer != null)
            remove(layer);
        layer = newLayer;
        if (newLayer != null) {
            // appended last, so it lies below the field and the buttons
            super.addImpl(newLayer, null, -1);
            newLayer.setBounds(0, 0, getWidth(), getHeight());
        }
        revalidate();
        repaint();
    }

    protected void addImpl(Component comp, Object constraints, int index) {
        // the layer never goes above the rest -- the name and the buttons must stay
        // reachable, so they are inserted in front of it
        super.addImpl(comp, constraints, comp == layer || layer == null || index != -1 ? index : 0);
    }

    /** Whether a point -- in this component's coordinates -- is a control rather than the picture. */
    public boolean isControlAt(int x, int y) {
        if (field != null && field.getBounds().contains(x, y)) return true;
        for (JPlainButton b : confirmButtons)
            if (b != null && b.isVisible() && b.getBounds().contains(x, y))
                return true;
        // the labels count as controls too
        for (int i = 0; i < faces.size(); i++) {
            Rectangle l = labelRect(i);
            if (l != null && l.contains(x, y))
                return true;
        }
        return false;
    }

    // re-evaluated while this is visible -- naming a person or loading the catalogue
    // elsewhere must not wait for the picture to be selected again
    private final Runnable peopleListener = () -> {
        // Labels stay fixed while a field is open, because commitEdit() reads them by the index
        // being edited.
        if (field == null && ao != null) refreshLabels();
    };
    private final AWTEventListener outsideClick = event -> {
        if (event.getID() != MouseEvent.MOUSE_PRESSED || field == null) return;
        // a mouse pressed anywhere but on this overlay (and its own edit field and
        // buttons) commits the half-typed name
        Object src = event.getSource();
        if (src instanceof Component && javax.swing.SwingUtilities.isDescendingFrom((Component) src, this))
            return;
        // Deferred so the commit runs after the current event has been dispatched, not inside the
        // listener.
        javax.swing.SwingUtilities.invokeLater(this::commitEdit);
    };

    public void addNotify() {
        super.addNotify();
        service.addPeopleListener(peopleListener);
    }

    public void removeNotify() {
        service.removePeopleListener(peopleListener);
        super.removeNotify();
    }

    /** Re-evaluates the people of the current regions against the catalogue. */
    public void refreshLabels() {
        // Built in a separate list and swapped in only when complete, so painting never sees a
        // half-filled list.
        List<FaceService.FaceLabel> newLabels = new ArrayList<>(faces.size());
        try {
            for (Face f : faces)
                newLabels.add(service.label(ao, f));
        }
        catch (IOException ex) {
            newLabels.clear();   // never label a face with somebody else's name
            message = Msg.get("ui.facesPeopleError", ex.getMessage());
        }
        labels = newLabels;
        // one confirmation button per uncertain suggestion -- the one-click way out of
        // most of the work
        for (JPlainButton b : confirmButtons)
            if (b != null) remove(b);
        confirmButtons.clear();
        for (int i = 0; i < labels.size(); i++) {
            JPlainButton b = null;
            FaceService.FaceLabel l = labels.get(i);
            // only suggestions that are not confident get one, and only on faces
            if (!l.isUnknown() && !l.isConfident() && faces.get(i).isFace()) {
                // A per-iteration copy, since the lambda needs an effectively final value.
                int index = i;
                b = new JPlainButton();
                b.setText("✓");
                b.setForeground(Color.WHITE);
                // Not focusable, so clicking the tick does not take focus from an open field.
                b.setFocusable(false);
                b.setToolTipText(Msg.get("ui.facesConfirm", l.person().name()));
                b.addActionListener(e -> confirm(index));
                add(b);
            }
            // Faces without a button get a null entry, so confirmButtons stays index-aligned with
            // labels and faces.
            confirmButtons.add(b);
        }
        revalidate();
        repaint();
    }

    // ---- naming a face ----

    private void startEdit(int index) {
        // Clicking the face already being edited keeps the field and its half-typed text.
        if (index == editingIndex) return;
        commitEdit();
        // commitEdit() has just rebuilt the labels, so the index is checked again against the new
        // list.
        if (index >= labels.size()) return;
        editingIndex = index;
        FaceService.FaceLabel l = labels.get(index);
        field = new NameField();
        field.setText(l.isUnknown() ? "" : l.person().name());
        field.setToolTipText(Msg.get("ui.facesNameToolTip"));
        try {
            Autocompleter completer = new Autocompleter(field, service.personNames());
            completer.setPostfix("");          // nothing is appended after a completed name
            // no separators: the whole field is completed as one name
            completer.setSeparatorChars("");
        }
        catch (IOException ex) {
            // no dictionary -- the field still types
        }
        // enter commits, escape cancels
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "faceCommit");
        field.getActionMap().put("faceCommit", new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                commitEdit();
            }
        });
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "faceCancel");
        field.getActionMap().put("faceCancel", new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                cancelEdit();
            }
        });
        // tab walks the other faces instead of moving focus out of the field
        field.setFocusTraversalKeysEnabled(false);
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "faceNext");
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "facePrevious");
        field.getActionMap().put("faceNext", new javax.swing.AbstractAction() {public void actionPerformed(java.awt.event.ActionEvent e) {editNeighbour(1);}});
        field.getActionMap().put("facePrevious", new javax.swing.AbstractAction() {public void actionPerformed(java.awt.event.ActionEvent e) {editNeighbour(-1);}});
        // losing focus for good commits the name
        final NameField thisField = field;
        field.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // a field already replaced -- by walking the faces -- has nothing to
                // commit, and committing it would write the name twice
                if (!e.isTemporary() && FaceOverlay.this.field == thisField)
                    commitEdit();
            }
        });
        add(field);
        // a click outside the overlay goes past this listener -- it is what commits the edit
        Toolkit.getDefaultToolkit().addAWTEventListener(outsideClick, AWTEvent.MOUSE_EVENT_MASK);
        revalidate();
        repaint();
        field.selectAll();
        field.requestFocusInWindow();
        // a region just opened in editing mode -- e.g. by clicking it on the image
        firePropertyChange("editingFace", null, faces.get(index));
    }

    /** Moves the edit to the next or previous face, wrapping around. */
    private void editNeighbour(int direction) {
        int n = faces.size();
        // Adding n before the second modulo keeps the result non-negative when stepping back from
        // the first face: with 3 faces, editing 0 and direction -1, (-1 % 3 + 3) % 3 = 2. It is
        // computed before commitEdit(), which resets editingIndex to -1.
        int next = ((editingIndex + direction) % n + n) % n;
        commitEdit();
        startEdit(next);
    }

    /** Writes the name in the field -- or removes it, when the field is empty. */
    public void commitEdit() {
        NameField f = field;
        // Captured before endEdit() clears both fields; the write below works from these copies.
        int index = editingIndex;
        if (f == null) return;
        // The field is closed before anything is written. Removing it may take focus away, and its
        // focusLost then sees a different field and commits nothing.
        endEdit();
        if (index < 0 || index >= faces.size() || ao == null) return;
        String name = f.getText().trim();
        FaceService.FaceLabel current = labels.get(index);
        Face face = faces.get(index);
        try {
            if (name.isEmpty()) {
                // Emptying the field of a face nobody has named writes nothing.
                if (!current.isUnknown()) service.clearName(ao, face);
            }
            else if (!current.isConfirmed() || !current.person().name().equals(name)) {
                service.setName(ao, face, name);
            }
        }
        catch (IOException ex) {
            message = Msg.get("ui.facesPeopleError", ex.getMessage());
        }
        refreshLabels();
    }

    /** Closes the field, committing nothing. */
    public void cancelEdit() {
        endEdit();
        repaint();
    }

    private void endEdit() {
        NameField f = field;
        Face old = getEditingFace();
        field = null;
        editingIndex = -1;
        if (old != null) firePropertyChange("editingFace", old, null);
        Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClick);
        if (f != null) {
            // Read before remove(f), since removing the focused field moves focus elsewhere.
            boolean hadFocus = f.isFocusOwner();
            remove(f);
            revalidate();
            // a commit from focus loss must not pull the keyboard in after somebody else
            if (hadFocus)
                (focusReturnTarget != null ? focusReturnTarget : imageComp).requestFocusInWindow();
        }
    }

    private void confirm(int index) {
        // don't let a name half-typed elsewhere end up in another face
        commitEdit();
        // The button was made for this index, but the lists may have been rebuilt by the commit
        // above.
        if (index >= faces.size() || index >= labels.size()) return;
        if (labels.get(index).isUnknown()) return;
        try {
            // Writes the suggested name as it stands, which turns the suggestion into a confirmed
            // name.
            service.setName(ao, faces.get(index), labels.get(index).person().name());
        }
        catch (IOException ex) {
            message = Msg.get("ui.facesPeopleError", ex.getMessage());
        }
        refreshLabels();
    }

    private static final class NameField extends JTextField {

        private static final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        NameField() {
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(MileNixColor.textHighlight, 2),
                BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        }

        protected boolean processKeyBinding(javax.swing.KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
            if (super.processKeyBinding(ks, e, condition, pressed))
                return true;
            // keys with the menu shortcut modifier go on to the menus; the other keys
            // stay with the field so no binding of the window acts on them
            return condition == JComponent.WHEN_FOCUSED && (e.getModifiersEx() & MENU_MASK) == 0;
        }
    }

    // ---- rendering and geometry ----

    /** The bounds of a face in this component's coordinates. */
    public Rectangle getFaceBounds(Face f) {
        return faceRect(f);
    }

    private Rectangle faceRect(Face f) {
        Rectangle ib = imageComp.getImageBounds();
        // Region coordinates are fractions of the displayed image. With f.x() 0.25 and an image
        // 800 wide at ib.x 10, x is 10 + 200 = 210.
        int x = ib.x + Math.round(f.x() * ib.width);
        int y = ib.y + Math.round(f.y() * ib.height);
        // At least 1 pixel wide and high, so a tiny region still has a frame and a hit area.
        return new Rectangle(x, y, Math.max(1, Math.round(f.w() * ib.width)),
                Math.max(1, Math.round(f.h() * ib.height)));
    }

    /**
     * The text of the label, or {@code null} -- a face nobody has named keeps only
     * its frame.  Other regions show their type, after the name when one is set.
     */
    private String labelText(int i) {
        FaceService.FaceLabel l = labels.get(i);
        Face f = faces.get(i);
        if (!f.isFace()) return l.isUnknown() ? f.type() : l.person().name() + " (" + f.type() + ")";
        if (l.isUnknown()) return null;
        // a "?" marks a suggestion that is not confident
        return l.isConfident() ? l.person().name() : l.person().name() + "?";
    }

    /** The bold font of the labels and of the message pill. */
    private Font labelFont() {
        // Falls back to a 12-point bold sans-serif when no font is set yet.
        return getFont() != null ? getFont().deriveFont(Font.BOLD) : new Font("SansSerif", Font.BOLD, 12);
    }

    private Rectangle labelRect(int i) {
        if (i >= labels.size()) return null;
        String text = labelText(i);
        Rectangle face = faceRect(faces.get(i));
        FontMetrics fm = getFontMetrics(labelFont());
        // 4 pixels over the font height, which leaves 2 above and 2 below the text.
        int h = fm.getHeight() + 4;
        int w;
        if (i == editingIndex) {
            // room enough for what is typed
            w = Math.max(140, text == null ? 0 : fm.stringWidth(text) + 18);
        }
        else {
            if (text == null) return null;
            // 12 is PAD on both sides. The confirm button's width is added because doLayout() puts
            // the button inside the label's right end.
            w = fm.stringWidth(text) + 12;
            JPlainButton b = i < confirmButtons.size() ? confirmButtons.get(i) : null;
            if (b != null) w += b.getPreferredSize().width;
        }
        return placeLabel(face, w, h);
    }

    /** Centred under the frame, flipped above when there is no room below. */
    private Rectangle placeLabel(Rectangle frame, int w, int h) {
        // Integer centring: for a frame at x 100, 60 wide, and a label 80 wide, x = 100 + (-20) /
        // 2 = 90.
        int x = frame.x + (frame.width - w) / 2;
        int y = frame.y + frame.height + 4;
        // Only the bottom edge is checked. A label flipped above a frame near the top can still
        // start above 0.
        if (y + h > getHeight())
            y = frame.y - h - 4;
        return new Rectangle(x, y, w, h);
    }

    /** Where a label with the given text would be placed for a frame. */
    public Rectangle getLabelBounds(Rectangle frame, String text) {
        FontMetrics fm = getFontMetrics(labelFont());
        return placeLabel(frame, fm.stringWidth(text) + 12, fm.getHeight() + 4);
    }

    private int faceAt(int x, int y) {
        for (int i = 0; i < faces.size(); i++) {
            // the hit area reaches a few pixels past the frame, so small regions are
            // easy to hit
            Rectangle r = faceRect(faces.get(i));
            // faceRect() returns a new Rectangle, so growing it leaves nothing else changed. The
            // grow is 4 pixels on every side.
            r.grow(4, 4);
            Rectangle l = labelRect(i);
            // The first matching region in list order wins where regions or labels overlap.
            if (r.contains(x, y) || l != null && l.contains(x, y))
                return i;
        }
        return -1;
    }

    // only the layer, the controls and the faces take the mouse; elsewhere it goes
    // through to the image beneath
    public boolean contains(int x, int y) {
        // The layer is tested in its own coordinates, hence the offset.
        if (layer != null && layer.contains(x - layer.getX(), y - layer.getY()))
            return true;
        if (field != null && field.getBounds().contains(x, y))
            return true;
        for (JPlainButton b : confirmButtons)
            if (b != null && b.getBounds().contains(x, y))
                return true;
        return faceAt(x, y) >= 0;
    }

    public void doLayout() {
        // Both bounds are checked, because labels may be shorter than faces.
        for (int i = 0; i < faces.size() && i < labels.size(); i++) {
            Rectangle l = labelRect(i);
            JPlainButton b = i < confirmButtons.size() ? confirmButtons.get(i) : null;
            // the button hides while its face is being edited
            if (b != null) {
                // Hidden when the label has no text.
                b.setVisible(l != null && i != editingIndex);
                if (l != null) {
                    int bw = b.getPreferredSize().width;
                    // Aligned with the right end of the label, in the width labelRect() reserved
                    // for it.
                    b.setBounds(l.x + l.width - bw, l.y, bw, l.height);
                }
            }
            if (i == editingIndex && field != null && l != null) {
                // the field takes the place of the label
                field.setFont(labelFont());
                field.setBounds(l);
            }
        }
    }

    /** Keeps the layer over the whole overlay. */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        if (layer != null)
            layer.setBounds(0, 0, width, height);
        // Layout is null, and label placement depends on getHeight(), so labels and buttons are
        // placed again on every resize.
        doLayout();
    }

    /** What a frame says -- who, with what confidence, or on edit. */
    public enum FrameStyle { UNKNOWN, SUGGESTED, CONFIRMED, EDITING }

    /**
     * The frame of a region, antialiased over a dark halo; usable by other
     * components so a face looks the same wherever it is shown.
     */
    public static void paintFrame(Graphics2D g2, Rectangle r, FrameStyle style) {
        // one stroke per state
        Stroke stroke = style == FrameStyle.EDITING ? EDITING_STROKE
            : style == FrameStyle.UNKNOWN ? THIN
            : style == FrameStyle.CONFIRMED ? SOLID : DASHED;
        Object aa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // the halo is wider, not opaquer -- the frame keeps its shade and only gains a
        // ground that works on a light picture just as well as the label's background
        g2.setStroke(new BasicStroke(((BasicStroke) stroke).getLineWidth() + 2f));
        g2.setColor(style == FrameStyle.EDITING ? Color.BLACK : SHADOW);
        g2.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        g2.setStroke(stroke);
        g2.setColor(style == FrameStyle.EDITING ? MileNixColor.textHighlight : FRAME);
        g2.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        // The caller's graphics is used directly, so its antialiasing hint is put back.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
    }

    /** The label text under a frame, antialiased, on a dark pill. */
    public void paintLabel(Graphics2D g2, Rectangle lr, String text) {
        // Drawn on a copy so the font and hints set here do not stay on the caller's graphics.
        Graphics2D g = (Graphics2D) g2.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(labelFont());
            FontMetrics fm = g.getFontMetrics();
            g.setColor(PILL);
            // An arc equal to the height gives fully round ends.
            g.fillRoundRect(lr.x, lr.y, lr.width, lr.height, lr.height, lr.height);
            g.setColor(FRAME);
            // Vertically centred baseline: the top of the box, plus half the spare height, plus
            // the ascent.
            g.drawString(text, lr.x + PAD, lr.y + (lr.height - fm.getHeight()) / 2 + fm.getAscent());
        }
        finally {
            g.dispose();
        }
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Font font = labelFont();
            g2.setFont(font);
            FontMetrics fm = g2.getFontMetrics();
            for (int i = 0; i < faces.size() && i < labels.size(); i++) {
                FaceService.FaceLabel l = labels.get(i);
                boolean editing = i == editingIndex;
                paintFrame(g2, faceRect(faces.get(i)), editing ? FrameStyle.EDITING
                    : l.isUnknown() ? FrameStyle.UNKNOWN : l.isConfirmed() ? FrameStyle.CONFIRMED : FrameStyle.SUGGESTED);
                
                String text = labelText(i);
                Rectangle lr = labelRect(i);
                // The label of the face being edited is not painted, since the field covers its
                // place.
                if (text != null && lr != null && i != editingIndex)
                    paintLabel(g2, lr, text);
            }
            if (message != null) {
                Rectangle ib = imageComp.getImageBounds();
                // Limited to the visible part of the image, so the message stays in view when the
                // image is scrolled or larger than the viewport.
                Rectangle visible = getVisibleRect().intersection(ib);
                // 2 * PAD on each side, 24 pixels in all. The text starts 12 in, at x + PAD * 2.
                int w = fm.stringWidth(message) + 2 * PAD * 2;
                int h = fm.getHeight() + 8;
                int x = visible.x + (visible.width - w) / 2;
                int y = visible.y + 12;
                // Plain source-over drawing, so the pill's alpha blends with the picture.
                g2.setComposite(AlphaComposite.SrcOver);
                g2.setColor(PILL);
                g2.fillRoundRect(x, y, w, h, h, h);
                g2.setColor(FRAME);
                g2.drawString(message, x + PAD * 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
            }
        }
        finally {
            g2.dispose();
        }
    }
}
