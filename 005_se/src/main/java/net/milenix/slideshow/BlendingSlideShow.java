/*
 * Paints the image in current, scaled to 80 percent, through an SRC_ATOP composite at 0.01
 * opacity; start and stop only print messages, and the constructor ignores its arguments.
 */
package net.milenix.slideshow;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.util.List;

import javax.swing.JComponent;

import se.dradedex.milenix.AlbumObject;

public class BlendingSlideShow extends JComponent implements SlideShow {

	private Image current, next;
	private boolean running = true;

	BlendingSlideShow(List albumObjects, AlbumObject start) {
	}

	public void start() {
		System.out.println("Enjoy volatile slideshow...");
	}

	public void stop() {
		System.out.println("Stopping");
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, .01f);
		g.setComposite(composite);
		// Scaling by 0.8 on both axes draws a 1000x800 image as 800x640 from the top-left corner.
		AffineTransform toScreenTrans = AffineTransform.getScaleInstance(0.8, 0.8);
		g.drawImage(current, toScreenTrans, this);
	}
}
