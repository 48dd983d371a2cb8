/*
 * Keeps the settings for one line of text and draws it through a TextFilter built afresh on each
 * render call. Sizes are percentages of the image's shorter side, converted to filter pixels
 * through the scale value of shorter side divided by 1000. bounds rebuilds the same font and
 * margin the filter uses, so the editing frame, the hit test and the cursor line up with the drawn
 * text. Dragging snaps the placement to the third of the image under the pointer. state and
 * restore pass the seven settings as a list in a fixed order.
 */
package net.milenix.filters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import net.milenix.filterManager.EditableFilter;
import net.milenix.filterManager.FilterGeometry;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JColorSelector;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;

/**
 * The text tool: writes a line of text on the image with the {@link TextFilter} of album making.
 * The text sits in one of nine places, along an edge, in a corner or in the middle; dragging it
 * moves it to the place nearest the pointer. Its size is a share of the shorter side of the
 * image.
 */
public class TextFilterPlugin extends AbstractImageTool implements EditableFilter {

    private static final long serialVersionUID = 1L;

    /** The scale variable of the text filter at which its sizes are pixels of this image side. */
    private static final float REFERENCE_SIDE = 1000f;
    /** The margin of the text filter, at its scale 1. */
    private static final int MARGIN = 10;

    private String text = "";
    /**
     * Default matches the size slider's initial value of 6.
     */
    private int size = 6;
    private Color color = Color.WHITE;
    private boolean shadow = true;
    private int opacity = 100;
    private Alignment align = Alignment.right;
    private VerticalAlignment valign = VerticalAlignment.bottom;

    /**
     * Not serialised; set only between a press and its release, and only while there is text.
     */
    private transient boolean dragging;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
    }

    /** The height of the letters, in percent of the shorter side of the image. */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color != null ? color : Color.WHITE;
    }

    public boolean isShadow() {
        return shadow;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    /** In percent. */
    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public Alignment getAlign() {
        return align;
    }

    public void setAlign(Alignment align) {
        this.align = align != null ? align : Alignment.right;
    }

    public VerticalAlignment getValign() {
        return valign;
    }

    public void setValign(VerticalAlignment valign) {
        this.valign = valign != null ? valign : VerticalAlignment.bottom;
    }

    @Override
    protected String textKey() {
        return "tools.text";
    }

    @Override
    protected String iconName() {
        return "text";
    }

    /** The scale of the text filter for an image of the given size. */
    private static float scale(int width, int height) {
        return Math.min(width, height) / REFERENCE_SIDE;
    }

    @Override
    protected BufferedImage render(BufferedImage image, FilterGeometry geometry) {
        if (text.isEmpty()) {
            return image;
        }
        float scale = scale(image.getWidth(), image.getHeight());
        TextFilter f = new TextFilter();
        f.setText(text);
        // At this scale the size of the text filter is in thousandths of the side.
        f.setSize(size * 10);
        f.setColor(color);
        // The shadow is translucent black, whatever the text colour.
        f.setShadowColor(new Color(0, 0, 0, 160));
        // A positive distance gives the offset shadow; size 1 gives 0 and is raised to 1, while
        // size 6 gives 3, which the filter scales by 1.5 to 4.5 and rounds to 5.
        f.setShadowDistance(shadow ? Math.max(1, size / 2) : 0);
        f.setStrengthPercent(opacity);
        f.setAlign(align);
        f.setValign(valign);
        // An immutable map that the filter only reads.
        Map<String, Object> vars = Collections.singletonMap("scale", scale);
        // The filter draws on the given image and returns it.
        return f.filter(image, vars);
    }

    /** Where the text filter puts the text on an image of the given size. */
    private Rectangle bounds(int width, int height) {
        float scale = scale(width, height);
        // The same expression the filter computes from its size and scale, rounded and floored at
        // 1, so the metrics match what gets drawn.
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(1, Math.round(size * 10 * scale)));
        // A 1x1 scratch image exists only to get a Graphics2D that can measure the font.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scratch.createGraphics();
        FontMetrics fm = g.getFontMetrics(font);
        g.dispose();
        int margin = Math.round(MARGIN * scale);
        int w = fm.stringWidth(text), h = fm.getAscent() + fm.getDescent();
        // y is the top of the box; the filter adds the ascent to reach the baseline, so the box
        // spans ascent plus descent from that top.
        return new Rectangle(align.position(w, width, margin), valign.position(h, height, margin), w, h);
    }

    @Override
    protected void paintEditing(BufferedImage shown) {
        if (text.isEmpty()) {
            return;
        }
        Rectangle r = bounds(shown.getWidth(), shown.getHeight());
        // Grows the frame by half a handle on each side so it does not touch the glyphs.
        int pad = handleSize(shown) / 2;
        r.grow(pad, pad);
        Graphics2D g = shown.createGraphics();
        // The white and black strokes share one dash pattern with phases 0 and 4, so their dashes
        // alternate and the frame shows on both light and dark photos.
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f));
        g.setColor(Color.WHITE);
        g.draw(r);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 4f));
        g.draw(r);
        g.dispose();
    }

    // --- EditableFilter -----------------------------------------------------------

    @Override
    public boolean hasPartAt(double screenX, double screenY, int displayWidth, int displayHeight) {
        // Tests in display pixels, with the box computed for the display size.
        return !text.isEmpty() && bounds(displayWidth, displayHeight).contains(screenX, screenY);
    }

    @Override
    public void selectPartAt(double screenX, double screenY, int displayWidth, int displayHeight) {
        // The text is the only part; it is edited through the controls.
    }

    @Override
    public boolean hasParts() {
        return !text.isEmpty();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        Point2D p = toImage(e);
        // toImage gives fractions of the image, scaled here to preview pixels for the hit test.
        boolean over = previewImage != null && hasPartAt(p.getX() * previewImage.getWidth(),
                p.getY() * previewImage.getHeight(), previewImage.getWidth(), previewImage.getHeight());
        setCursor(over ? Cursor.MOVE_CURSOR : Cursor.DEFAULT_CURSOR);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // A press updates the cursor first; dragging then starts anywhere on the image while there
        // is text, not only over the box.
        mouseMoved(e);
        dragging = !text.isEmpty();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!dragging) {
            return;
        }
        // The place is the third of the image the pointer is in.
        Point2D p = toImage(e);
        // Example: a pointer at x 0.5 falls in the middle third and gives center.
        Alignment a = p.getX() < 1 / 3.0 ? Alignment.left : p.getX() < 2 / 3.0 ? Alignment.center : Alignment.right;
        VerticalAlignment v = p.getY() < 1 / 3.0 ? VerticalAlignment.top
                : p.getY() < 2 / 3.0 ? VerticalAlignment.center : VerticalAlignment.bottom;
        // The controls are updated and the image redrawn only when the placement actually changes,
        // not on every mouse move.
        if (a != align || v != valign) {
            align = a;
            valign = v;
            BeanBinder.getProperties(this, getControls());
            refresh();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        dragging = false;
    }

    // --- state --------------------------------------------------------------------

    @Override
    public Object state() {
        // The order must match the indices that restore reads.
        return Arrays.asList(text, size, color, shadow, opacity, align, valign);
    }

    @Override
    public boolean isNeutral() {
        return text.isEmpty();
    }

    @Override
    public void restore(Object state) {
        // The casts expect exactly the list that state builds.
        List<?> s = (List<?>) state;
        text = (String) s.get(0);
        size = (Integer) s.get(1);
        color = (Color) s.get(2);
        shadow = (Boolean) s.get(3);
        opacity = (Integer) s.get(4);
        align = (Alignment) s.get(5);
        valign = (VerticalAlignment) s.get(6);
    }

    /** A new text takes the look of the previous one. */
    @Override
    public void continueFrom(MileNixImageFilter predecessor) {
        // Copies only the look; the text and placement of the new tool keep their defaults, so it
        // starts empty at bottom right.
        TextFilterPlugin p = (TextFilterPlugin) predecessor;
        size = p.size;
        color = p.color;
        shadow = p.shadow;
        opacity = p.opacity;
    }

    @Override
    protected JPanel createControls() {
        return new Controls();
    }

    private class Controls extends ControlPanel {
        @Text("tools.textLabel")
        JLabel textLabel = new JLabel();
        JTextField text = new JTextField(20);
        @Text("tools.size")
        JLabel sizeLabel = new JLabel();
        /**
         * Size runs from 1 to 30 percent of the shorter side, and opacity below from 10 to 100
         * percent.
         */
        JSlider size = new JSlider(1, 30, 6);
        @Text("tools.color")
        JLabel colorLabel = new JLabel();
        JTextField color = new JTextField(7);
        JColorSelector colorSelector = new JColorSelector(color);
        @Text("tools.opacity")
        JLabel opacityLabel = new JLabel();
        JSlider opacity = new JSlider(10, 100, 100);
        @Text("tools.shadow")
        JCheckBox shadow = new JCheckBox();
        @Text("tools.placement")
        JLabel placementLabel = new JLabel();
        JComboBox<Alignment> align = new JComboBox<>(Alignment.values());
        JComboBox<VerticalAlignment> valign = new JComboBox<>(VerticalAlignment.values());

        Controls() {
            Msg.maintainTranslated(this);
            add(textLabel);
            add("tab hfill", text);
            add("br", sizeLabel);
            add("tab hfill", size);
            add("br", colorLabel);
            add("tab", color);
            add(colorSelector);
            add("br", opacityLabel);
            add("tab hfill", opacity);
            add("br tab", shadow);
            add("br", placementLabel);
            add("tab", align);
            add(valign);
            BeanBinder.getProperties(TextFilterPlugin.this, this);
            // A change in any control copies all of them into the properties and redraws; there is
            // no part to restyle, since the text is the only one.
            StateMonitor.monitoring(text, size, colorSelector, opacity, shadow, align, valign).onUserChange(c -> {
                BeanBinder.setProperties(TextFilterPlugin.this, this);
                refresh();
            });
        }
    }
}
