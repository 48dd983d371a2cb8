package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Animated "busy" indicator. Cycles through a set of icon frames
 * on a Swing {@link Timer}. Can also render itself as a static
 * "waiting" indicator: the first frame painted at 45% opacity.
 *
 * <p>The icon paints into whatever component it is given, so the
 * caller controls where {@link #start(JComponent) running} and
 * {@link #showWaiting(JComponent) waiting} indicators appear.
 */
public class AnimatedIcon implements Icon {
	
	/**
	 * At least one frame is required. The timer's modulo, the waiting paint and both size getters
	 * all read from this array, so an empty array fails on the first tick or paint.
	 */
	private final Icon[] frames;
	private final Timer timer;
	private JComponent owner;
	private int frame;
	private boolean waiting;
	
	/**
	 * Creates an animated icon.
	 *
	 * @param frameMillis time each frame is displayed, in milliseconds
	 * @param frames the animation frames, in display order
	 */
	public AnimatedIcon(int frameMillis, Icon... frames) {
		this.frames = frames;
		timer = new Timer(frameMillis, e -> {
			// Wraps back to the first frame after the last one. With 4 frames, the frame after 3
			// is 0.
			frame = (frame + 1) % frames.length;
			if(owner != null) owner.repaint();
		});
	}
	
	/**
	 * Starts the animation, or shows the running indicator instead
	 * of the waiting indicator if it is already running.
	 *
	 * @param owner the component to repaint on each frame change
	 */
	public void start(JComponent owner) {
		this.owner = owner;
		waiting = false;
		// If the timer is already running, the current frame is kept and not restarted. Only the
		// owner and the waiting flag change.
		if(!timer.isRunning()) {
			frame = 0;
			timer.start();
		}
	}
	
	/**
	 * Shows a static "waiting" indicator (faint first frame).
	 * The animation is reset.
	 *
	 * @param owner the component to repaint
	 */
	public void showWaiting(JComponent owner) {
		this.owner = owner;
		// The timer is stopped before the reset so no later tick can move it off frame 0.
		timer.stop();
		frame = 0;
		waiting = true;
		owner.repaint();
	}
	
	/**
	 * Stops the animation / waiting indicator.
	 */
	public void stop() {
		// Nothing is repainted here. The owner keeps showing what was last painted until something
		// repaints it.
		timer.stop();
		waiting = false;
	}
	
	public boolean isRunning() {
		return timer.isRunning();
	}
	
	public boolean isWaiting() {
		return waiting;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if(waiting) {
			// Uses a copy of the Graphics so the 45% composite does not carry over into the
			// caller's painting.
			Graphics2D g2 = (Graphics2D)g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
			frames[0].paintIcon(c, g2, x, y);
			g2.dispose();
		} else {
			frames[frame].paintIcon(c, g, x, y);
		}
	}
	
	@Override
	public int getIconWidth() {
		return frames[0].getIconWidth();
	}
	
	@Override
	public int getIconHeight() {
		return frames[0].getIconHeight();
	}
	
}
