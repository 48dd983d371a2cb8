/*
 * Draws shapes stored by the markup base class as parts whose kind is a Kind name, with a colour
 * and a thickness. The kind, color and thickness fields are the style for new shapes: newPart
 * copies them into each part, selectionChanged loads them from the selected part, and continueFrom
 * copies them from the previous tool. A user change in the controls writes the style back into the
 * fields and restyles the selected part. paintPart turns each part into a round-capped stroke,
 * using the normalised box for rectangles and ellipses and the raw end points for lines and
 * arrows.
 */
package net.milenix.filters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JColorSelector;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;

/**
 * The shapes tool: draws rectangles, ellipses, lines and arrows on the photo. The kind, colour and
 * thickness set in the controls go to new shapes and to the selected one. The thickness is in
 * units of 1/250 of the shorter side of the photo.
 */
public class ShapesPlugin extends AbstractMarkupTool {

    private static final long serialVersionUID = 1L;

    /** The kinds of shapes. */
    public enum Kind {
        /**
         * Parts store these by name(); toString gives the translated label shown in the combo box.
         */
        RECTANGLE, ELLIPSE, LINE, ARROW;

        @Override
        public String toString() {
            return Msg.get("tools.shape" + name());
        }
    }

    private Kind kind = Kind.RECTANGLE;
    private Color color = Color.RED;
    /**
     * Default matches the slider's initial value of 3.
     */
    private int thickness = 3;

    /** The shapes, as written by the base class. */
    public String getShapes() {
        return encodeParts();
    }

    public void setShapes(String shapes) {
        decodeParts(shapes);
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        // A null kind falls back to the default rectangle.
        this.kind = kind != null ? kind : Kind.RECTANGLE;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        // A null colour falls back to red.
        this.color = color != null ? color : Color.RED;
    }

    /** 1 to 10. */
    public int getThickness() {
        return thickness;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    @Override
    protected String textKey() {
        return "tools.shapes";
    }

    @Override
    protected String iconName() {
        return "shapes";
    }

    @Override
    protected Part newPart(float x1, float y1, float x2, float y2) {
        return new Part(x1, y1, x2, y2, kind.name(), color, thickness);
    }

    @Override
    protected boolean isLine(Part part) {
        // True only for the LINE and ARROW names; any other string, including an unknown one,
        // counts as not a line.
        return part.kind.equals(Kind.LINE.name()) || part.kind.equals(Kind.ARROW.name());
    }

    @Override
    protected void paintPart(BufferedImage image, Graphics2D g, Part part, Point2D a, Point2D b, double side) {
        // Example: on a shorter side of 1000, thickness 3 gives 12 pixels; on a side of 200,
        // thickness 1 gives 0.8, raised to 1.
        float width = (float) Math.max(1, side * part.thickness / 250);
        g.setColor(part.color);
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The box is normalised for either corner order; lines and arrows use a and b directly
        // instead, so the arrow's direction and head stay at b.
        Rectangle2D r = new Rectangle2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                Math.abs(b.getX() - a.getX()), Math.abs(b.getY() - a.getY()));
        Kind k;
        // A kind string that names no Kind, for example from decoded text, is drawn as a rectangle
        // instead of failing.
        try {
            k = Kind.valueOf(part.kind);
        } catch (IllegalArgumentException ex) {
            k = Kind.RECTANGLE;
        }
        switch (k) {
            case ELLIPSE:
                g.draw(new Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
                break;
            case LINE:
                g.draw(new Line2D.Double(a, b));
                break;
            case ARROW:
                g.draw(new Line2D.Double(a, b));
                // the head at the end, its sides at 25 degrees from the line
                double angle = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
                // The head grows with the stroke but never takes more than half the line; at width
                // 12 it would be 64, but on a 100-pixel line it is held to 50.
                double length = Math.min(width * 5 + 4, a.distance(b) / 2);
                Path2D head = new Path2D.Double();
                // Subtracting steps back from the tip towards a, at 0.44 radians on each side of
                // the line's direction.
                head.moveTo(b.getX() - length * Math.cos(angle - 0.44), b.getY() - length * Math.sin(angle - 0.44));
                head.lineTo(b.getX(), b.getY());
                head.lineTo(b.getX() - length * Math.cos(angle + 0.44), b.getY() - length * Math.sin(angle + 0.44));
                g.draw(head);
                break;
            default:
                g.draw(r);
                break;
        }
    }

    @Override
    protected void selectionChanged() {
        Part p = getSelectedPart();
        if (p != null) {
            // An unknown kind name keeps the current kind; isKind is checked first because
            // Kind.valueOf would throw.
            setKind(isKind(p.kind) ? Kind.valueOf(p.kind) : kind);
            // Assigned directly, bypassing setColor's null fallback.
            color = p.color;
            thickness = p.thickness;
            BeanBinder.getProperties(this, getControls());
        }
    }

    /**
     * Linear search over the four Kind names, without the exception that Kind.valueOf throws.
     */
    private static boolean isKind(String name) {
        for (Kind k : Kind.values()) {
            if (k.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** A new shape is drawn like the previous one. */
    @Override
    public void continueFrom(MileNixImageFilter predecessor) {
        // The cast assumes the predecessor is a ShapesPlugin and throws ClassCastException
        // otherwise.
        ShapesPlugin p = (ShapesPlugin) predecessor;
        kind = p.kind;
        color = p.color;
        thickness = p.thickness;
    }

    @Override
    protected JPanel createControls() {
        return new Controls();
    }

    private class Controls extends ControlPanel {
        @Text("tools.shape")
        JLabel kindLabel = new JLabel();
        JComboBox<Kind> kind = new JComboBox<>(Kind.values());
        @Text("tools.color")
        JLabel colorLabel = new JLabel();
        JTextField color = new JTextField(7);
        JColorSelector colorSelector = new JColorSelector(color);
        @Text("tools.thickness")
        JLabel thicknessLabel = new JLabel();
        JSlider thickness = new JSlider(1, 10, 3);

        Controls() {
            Msg.maintainTranslated(this);
            add(kindLabel);
            add("tab", kind);
            add("br", colorLabel);
            add("tab", color);
            add(colorSelector);
            add("br", thicknessLabel);
            add("tab hfill", thickness);
            BeanBinder.getProperties(ShapesPlugin.this, this);
            // A change in any of the three controls copies all of them into the properties,
            // restyles the selected shape, and refreshes.
            StateMonitor.monitoring(kind, colorSelector, thickness).onUserChange(c -> {
                BeanBinder.setProperties(ShapesPlugin.this, this);
                Part p = getSelectedPart();
                if (p != null) {
                    replaceSelected(p.withStyle(getKind().name(), getColor(), getThickness()));
                }
                refresh();
            });
        }
    }
}
