package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * A filter holding coordinates that must follow an orientation change of the image.
 */
public interface Reorientable {
	/**
	 * @param transform maps normalized coordinates of the old orientation to those of the new one.
	 * @param frameSize the image size the coordinates currently live in.
	 */
	void reorient(AffineTransform transform, Dimension frameSize);
}
