/*
 * Shows an enlarged preview of the single selected item as a modal overlay when the left button is
 * held for 850 ms, or at once on a force click when trackpad gestures are enabled. mousePressed
 * stores the image supplier in pending and schedules peek. mouseReleased and dragGestureRecognized
 * clear pending, cancel the scheduled peek and close the overlay if it is showing. A press while
 * the overlay is showing swaps the image without waiting. Images are loaded at bounds from the
 * filter pipeline so the filtered result fits 90% of the panel, then centred; drag gestures are
 * passed on to a chained listener.
 */
package se.dradedex.explorer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import net.milenix.filterManager.FilterPipeline;

import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JModalPanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.MacGestures;
import se.dradedex.milenix.MacTrackpad;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.Orientation;

public class JPeekPanel extends JModalPanel implements DragGestureListener {
	private DragGestureListener secondListener;

	
	/**
	 * Fraction of the panel's width and height the preview may fill.
	 */
	private static final double COVERAGE = 0.9;
	
	/**
	 * Never smaller than 1x1, so a panel not yet laid out still gives a usable bound; a 1000x800
	 * panel gives 900x720.
	 */
	private Dimension targetSize() {
		Dimension size = getSize();
		return new Dimension(Math.max(1, (int) (size.width*COVERAGE)), 
				Math.max(1, (int) (size.height*COVERAGE)));
	}
	
	// Scale buffered images down to fit the target size
	Image scaleToFit(Image im) {
		// Null and non-buffered images are passed through unscaled.
		if (im == null || !(im instanceof BufferedImage)) {
			return im;
		}
		Dimension newSize = GraphicsUtilities.fitWithinBounds(im.getWidth(null), im.getHeight(null),
				targetSize());
		// Returns the same instance when it already fits, avoiding a rescale.
		if (newSize.width == im.getWidth(null) && newSize.height == im.getHeight(null)) {
			// No scaling needed
			return im;
		}
		return GraphicsUtilities.getFasterScaledInstance((BufferedImage) im, newSize.width, newSize.height,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
	}
	
	
	public Image loadImage(AlbumObject ao) throws IOException {
		Dimension target = targetSize();
		// If the load yields null, the representing icon at the target size is shown instead.
		Image im = ao.loadImage(true, loadBounds(ao, target), true);

		if (im == null) {
			// Fall back to the representing icon
			return ao.getRepresentingIcon(target, false).getImage();
		}
		
		return scaleToFit(im);
	}
	
	// Ask the filter pipeline for the output size and compute the source
	// bounds to load so that the filtered result fits the target
	static Dimension loadBounds(AlbumObject ao, Dimension target) {
		try {
			FileFilters.BasicImageInfo info = ao.getImageInfo();
			if (info == null || info.width <= 0 || info.height <= 0) {
				return target;
			}
			
			AlbumObject orientationSource = ao.getRepresentingAlbumObject() != null ? 
				ao.getRepresentingAlbumObject() : ao;
			Orientation orientation = orientationSource.getOrientation();
			// A rotated orientation swaps width and height so the bounds match the displayed
			// image. The orientation comes from the representing album object when there is one.
			Dimension original = orientation != null && orientation.isRotated() ?
				new Dimension(info.height, info.width) : new Dimension(info.width, info.height);
			
			FilterPipeline pipeline = new FilterPipeline(ao);
			Dimension filtered = pipeline.getPostscaleFilteredSize(pipeline.getPrescaleFilteredSize(original));
			if (filtered == null || filtered.width <= 0 || filtered.height <= 0) {
				return target;
			}
			
			Dimension fitted = GraphicsUtilities.fitWithinBounds(filtered.width, filtered.height, target);
			// The larger axis ratio is taken so rounding never leaves the load too small, and it
			// is applied to the unfiltered original so crops or resizes in the pipeline are
			// covered. If filtered is 2000x3000 and fitted comes back as 480x720, scale is 0.24
			// and a 4000x3000 original loads at 960x720.
			double scale = Math.max((double) fitted.width / filtered.width,
					(double) fitted.height / filtered.height);
			
			return new Dimension((int) Math.ceil(original.width*scale),
					(int) Math.ceil(original.height*scale));
		}
		catch (IOException | RuntimeException ex) {
			return target;
		}
	}

	
	/**
	 * A fresh ARGB image is fully transparent, so this cursor hides the pointer over the panel.
	 */
	private static final BufferedImage cursorImg = new BufferedImage(1,1,
            BufferedImage.TYPE_INT_ARGB);
    private static final Cursor invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorImg,
            new Point(0,0),"invisibleCursor");

	
	private JBackgroundPanel image = new JBackgroundPanel();
	
	private final MileNixObjectsPanel explorer;
	/**
	 * Peek scheduled by the last press; cancelled by a new press, release, drag or force click.
	 */
	private Future longClickFuture = null;
	
	/**
	 * Non-null only between a press and its release or drag; a force click needs it to know what
	 * to show.
	 */
	private ImageSupplier pending;
	
	public JPeekPanel(MileNixObjectsPanel panel) {
		super(panel);
		this.explorer = panel;
		
		// No layout manager: setImage positions the image child itself.
		setLayout(null);
		setCursor(invisibleCursor);		
		setBorder(null);

		add(image);
		image.setOpaque(false);
		image.setImageBorder(MileNixBorders.createImageBorder());
		
		if (MacGestures.ENABLED) {
			// Force click opens the peek without waiting for the long click
			MacTrackpad.addForceClickListener(this::forceClicked);
		} 
	}

	private void forceClicked() {
		// Ignored when no press is pending, the overlay is already up, or the explorer is hidden.
		if (pending == null || isShowing() || !explorer.isShowing()) {
			return;
		}
		if (longClickFuture != null) {
			longClickFuture.cancel(true);
		}
		peek(pending); // Skip the 850 ms wait & open the peek immediately
	}
	
	private void peek(ImageSupplier imageSupplier) {
		try {
			// The selection is checked when the peek fires, so a change during the wait cancels
			// it.
			if (explorer.selectionModel.getSelectionCount() != 1) {
				return;
			}
			setImage(imageSupplier.getImage());
			activate();
		} catch (IOException ex) {
			Logger.getLogger(JPeekPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	
	/**
	 * The child is sized to the image's own pixels and centred in the content pane; an image
	 * larger than the pane gets a negative offset.
	 */
	public void setImage(Image im) {
		image.setBackgroundImage(im );
		image.setSize(im.getWidth(null), im.getHeight(null));
		Rectangle wb = getContentPane().getBounds();
		image.setLocation((wb.width-im.getWidth(null))/2, (wb.height-im.getHeight(null))/2);
	}

	public void mousePressed(MouseEvent e, ImageSupplier imageSupplier) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			// While showing, a press replaces the image immediately instead of scheduling.
			if (isShowing()) {
				try {
					setImage(imageSupplier.getImage());
				} catch (IOException ex) {
					Logger.getLogger(JPeekPanel.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			else {
				if (longClickFuture != null) {
					longClickFuture.cancel(true);
				}
				pending = imageSupplier;
				longClickFuture = MileNixUtilities.schedule(() -> peek(imageSupplier), 850, TimeUnit.MILLISECONDS);
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		pending = null;
		// Closing is tied to a scheduled peek having existed, which is how the overlay was opened.
		if (longClickFuture != null) {
			longClickFuture.cancel(true);
			if (isShowing()) {
				close();
				e.consume();
			}
		}
	}

	/**
	 * Returns this so the panel can be registered in place of the second listener.
	 */
	public JPeekPanel chainListeners(DragGestureListener secondListener) {
		this.secondListener = secondListener;
		return this;
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		pending = null;
		if (longClickFuture != null) {
			longClickFuture.cancel(true);
		}
		// Long click and drag can happen in rapid succession
		if (isShowing()) {
			close();
		}
		// Forwarded after closing, so the drag proceeds with the overlay gone.
		if (secondListener != null) {
			secondListener.dragGestureRecognized(dge);
		}
	}

	@FunctionalInterface
	public interface ImageSupplier {
		Image getImage() throws IOException;
	}
}
