/*
 * Shows a large text in a rounded box centred over a reference component, then fades it out over
 * two seconds. The component is added to the window's layered pane on the drag layer and sized to
 * cover the whole window, with a resize listener that keeps it covering. The first paint starts
 * the fade: each animation tick lowers alpha and repaints only the square around the text. When
 * the fade ends, the component hides itself and removes itself from the layered pane.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import net.milenix.util.Animator;

import se.dradedex.milenix.MileNixColor;

/**
 * Large text that fades out over a reference component.
 */
public class JFadingText extends JComponent {
	private String text;
	private JComponent refComp;
	private float alpha = 1.0f;
	private Animator.Control animControl;
	private static JLabel dummyLabel = new JLabel();
	/**
	 * Measured once, on the first getRealBounds call, with this component's font, and reused for
	 * every frame.
	 */
	private Rectangle2D stringBounds;
	private ComponentAdapter resizeListener;

	public JFadingText(String text, JComponent refComp) {
		// The added spaces widen the measured bounds, so the rounded background extends past the
		// glyphs.
		this.text = " " + text + " ";
		this.refComp = refComp;
		setFont(dummyLabel.getFont().deriveFont(Font.PLAIN, 40f));
		setForeground(MileNixColor.textText);
		setBackground(MileNixColor.control);
		setDoubleBuffered(false);
	}

	public float getAlpha() {
		return alpha;
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
		// getGraphics is null until the component is displayable, and getRealBounds needs graphics
		// to measure the text, so the repaint is skipped until then.
		if(getGraphics() != null) repaint(getRealBounds());
	}
	
	Rectangle getRealBounds() {
		if(stringBounds == null) {
			Graphics g = getGraphics();
			FontMetrics metrics = g.getFontMetrics();
			stringBounds = metrics.getStringBounds(text, g);
		}
		// The square's side is 1.2 times the larger string dimension. For example, bounds of
		// 200x48 give a side of 240; over a 300x100 component at (100,50), the square starts at
		// (130,-20).
		double w = Math.max(stringBounds.getWidth(), stringBounds.getHeight());
		int side = (int)(w * 1.2);
		Point compLoc = getLocationRelativeLayeredPane(refComp);
		Dimension compSize = refComp.getSize();
		return new Rectangle(compLoc.x + (compSize.width - side) / 2,
				compLoc.y + (compSize.height - side) / 2, side, side);
	}
	
	private void animate() {
		// Aborting any earlier run keeps a single fade driving alpha.
		if(animControl != null) animControl.abort();
		if ( isShowing() && refComp.isShowing() ) {
			animControl = Animator.getInstance().playFor(2000, (ctrl) -> {
				// If either component stops showing mid-fade, the run is aborted, so the next
				// paint restarts it from full opacity.
				if ( isVisible() && refComp.isShowing() ) {
					setAlpha(1.0f - ctrl.getCurrentTimeNormalized());
					Rectangle bounds = getRealBounds();
					repaint(bounds);
				} else {
					ctrl.abort();
				}
			}).setCycleCount(1);
			
			animControl.onDone(() -> {
				setVisible(false);
				uninstall();
				refComp.repaint();
			});
		}
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		
		// Starts the fade lazily on the first paint, and again after an abort.
		if(animControl == null || animControl.isAborted()) animate();
		
		// anti-aliased painting
		
		Graphics2D g = (Graphics2D)graphics.create();
		
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		if (!refComp.isShowing()) { g.dispose(); return; }
		
		Rectangle bounds = getRealBounds();
		Rectangle2D sb = stringBounds;
		
		// Drawing coordinates below are relative to the square's top-left corner.
		g.translate(bounds.x, bounds.y);

		AlphaComposite composite =
				AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		
		g.setComposite(composite);
		g.setColor(getBackground());
		
		// The arc equals the text height, so the ends are semicircles. Subtracting sb.getX aligns
		// the box with the drawn glyphs.
		g.fillRoundRect(
			(int)((bounds.width - sb.getWidth()) / 2.0 - sb.getX()), 
			(int)((bounds.width - sb.getHeight()) / 2.0),
			(int)sb.getWidth(),
			(int)sb.getHeight(),
			(int)sb.getHeight(),
			(int)sb.getHeight()
		);
		
		g.setColor(getForeground());
		// sb.getY is negative (the ascent), so subtracting it turns the centred top edge into the
		// baseline.
		g.drawString(text,
			(float)((bounds.width - sb.getWidth()) / 2.0 - sb.getX()),
			(float)((bounds.height - sb.getHeight()) / 2.0 - sb.getY())
		);
		
		g.dispose();
	}

	Point getLocationRelativeLayeredPane(JComponent comp) {
		Component layeredPane = getLayeredPane(SwingUtilities.getWindowAncestor(comp));
		// getLocation is in parent coordinates, so the conversion starts from the parent.
		return SwingUtilities.convertPoint(comp.getParent(),
				comp.getLocation(), layeredPane);
	}
	
	static JLayeredPane getLayeredPane(Window window) {
		if(window instanceof JFrame) {
			return ((JFrame)window).getLayeredPane();
		} else if(window instanceof JDialog) {
			return ((JDialog)window).getLayeredPane();
		} else {
			throw new IllegalArgumentException("window not of Swing type");
		}
	}

	public void install(final Window window) {
		setBounds(SwingUtilities.getLocalBounds(window));
		window.addComponentListener(resizeListener = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				setBounds(SwingUtilities.getLocalBounds(window));
			}
		});
		getLayeredPane(window).add(this, JLayeredPane.DRAG_LAYER);
		getLayeredPane(window).validate();
	}

	public void uninstall() {
		// The window is found through refComp, so refComp must still be in the window passed to
		// install.
		Window window = SwingUtilities.getWindowAncestor(refComp);
		window.removeComponentListener(resizeListener);
		getLayeredPane(window).remove(JFadingText.this);
		getLayeredPane(window).validate();
	}

}
