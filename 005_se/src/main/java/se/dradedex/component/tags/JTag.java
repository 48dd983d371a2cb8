/*
 * Draws a label as a filled tag shape, with rounded left corners and a pointed right end, behind
 * its text. The tag is green, and a brighter green while selected. setSelected stores the flag and
 * repaints, and paintComponent reads the flag to choose the fill colour.
 */
package se.dradedex.component.tags;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class JTag extends JLabel {
	/**
	 * Gap in pixels between the component edge and the tag outline on every side.
	 */
	private static final int MARGIN = 2;
	private static final int RADIUS = 5;
	private static final Color darkGreen = new Color(120, 170, 120);
	private static final Color selectedDarkGreen = new Color(120, 255, 120);
	private boolean selected;

	public JTag(String text) {
		super(text);
		init();
	}

	public JTag() {
		init();
	}

	public boolean isSelected() { return selected; }

	public void setSelected(boolean b) {
		selected = b;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		// Drawing size after taking MARGIN off each side; for a 60x20 label, w=56 and h=16.
		int w = getWidth() - (2 * MARGIN);
		int h = getHeight() - (2 * MARGIN);
		Graphics2D g = (Graphics2D) graphics;
		// The transform is saved because translate below shifts the origin, and the text must be
		// painted without that shift.
		AffineTransform backup = g.getTransform();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color color = darkGreen;
		if (selected)
			color = selectedDarkGreen;
		g.setColor(color);
		// Moves the origin so the outline starts MARGIN pixels in from the top-left corner.
		g.translate(MARGIN, MARGIN);
		GeneralPath shape = new GeneralPath();
		// Traced for w=56, h=16: the tip is at (56,8), the slanted edges meet the flat edges at
		// x=50, and the left corners are curved with RADIUS 5.
		shape.moveTo(w, h / 2);
		shape.lineTo(w - 6, h);
		shape.lineTo(RADIUS, h);
		shape.quadTo(0, h, 0, h - RADIUS);
		shape.lineTo(0, RADIUS);
		shape.quadTo(0, 0, RADIUS, 0);
		shape.lineTo(w - 6, 0);
		shape.closePath();
		g.fill(shape);
		g.setStroke(new BasicStroke(1.5f));
		g.setColor(color.darker());
		g.draw(shape);
		// The transform is restored before the label paints its text, so the text is placed by the
		// label's own insets and not offset by MARGIN.
		g.setTransform(backup);
		super.paintComponent(g);
	}

	private void init() {
		setForeground(Color.black);
		// The 8-pixel side padding keeps the text clear of the rounded corners and of the 6-pixel
		// point.
		setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
	}
}
