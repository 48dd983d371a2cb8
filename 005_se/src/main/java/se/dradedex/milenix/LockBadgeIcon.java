package se.dradedex.milenix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

/**
 * Wraps an icon and draws a lock in the bottom right corner. The wrapped
 * icon is cut away around the lock, and the size stays that of the wrapped
 * icon.
 */
public final class LockBadgeIcon implements Icon {

	/** Width and height of the lock overlay in pixels */
	private static final float W = 6.5F, H = 8f;

	/** Clear space around the lock, also the inset of the shackle */
	private static final float GAP = 1.2F;

	private final Icon base;

	public LockBadgeIcon(Icon base){
		this.base = base;
	}

	public int getIconWidth(){
		return base.getIconWidth();
	}

	public int getIconHeight(){
		return base.getIconHeight();
	}

	@Override
	public void paintIcon(Component component, Graphics graphics, int x, int y){
		int w = getIconWidth();
		int h = getIconHeight();

		// Top-left corner of the lock box. For a 16x16 icon at 0,0 that is 9.5, 8.
		float bx = x + w - W;
		float by = y + h - H;
		
		// Work on a copy so hints, color and stroke don't leak into the caller's Graphics. It is
		// disposed in finally.
		Graphics2D g2 = (Graphics2D) graphics.create();

		try{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			// Draw the icon with a slightly larger erased area around the lock
			Area clip = new Area(new Rectangle(x, y, w, h));

			// The body cut-out is GAP larger on each side: width 6.5 + 2 * 1.2 = 8.9, height 4.5 +
			// 2 * 1.2 = 6.9.
			clip.subtract(new Area(new RoundRectangle2D.Float(
				bx - GAP, by + 3.5f - GAP, 8.9f, 6.9f, 4f, 4f)));

			clip.subtract(new Area(new RoundRectangle2D.Float(
				bx + GAP - GAP, by - GAP, W, 7.4f, W, W)));

			Graphics2D gb = (Graphics2D) g2.create();
			gb.clip(clip);
			base.paintIcon(component, gb, x, y);
			gb.dispose();

			// Draw the lock with the component's foreground color
			g2.setColor(component != null ? component.getForeground() : Color.DARK_GRAY);

			// The body
			g2.fill(new RoundRectangle2D.Float(bx, by + 3.5f, W, 4.5f, 1.6f, 1.6f));

			// The shackle
			float sw = 1.2F;
			float left = bx + GAP + sw / 2;
			float right = bx + W - GAP - sw / 2;
			float top = by + sw / 2;
			// Half the distance between the stroke centers, so the two curves form the arch. Left
			// is bx + 1.8, right is bx + 4.7, and r is 1.45.
			float r = (right - left) / 2;

			var shackle = new Path2D.Float();
			// The legs end at by + 4, half a pixel inside the body that starts at by + 3.5, so no
			// seam shows.
			shackle.moveTo(left, by + 0.5f * H);
			shackle.lineTo(left, top + r);
			shackle.quadTo(left, top, left + r, top);
			shackle.quadTo(right, top, right, top + r);
			shackle.lineTo(right, by + 0.5f * H);

			g2.setStroke(new BasicStroke(sw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			g2.draw(shackle);
		} finally{
			g2.dispose();
		}
	}

}
