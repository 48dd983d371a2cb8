package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.image.BufferedImage;

/**
 * This interface is what the FilterManager uses for contacting the GUI.
 *
 */
public interface FilterManagerInterface {
	public void setGUIImage(BufferedImage bi);
	public void setCursor(Cursor cursor);
	public Cursor getCursor();
	/**
	 * The result is passed to filters instead of the source, so it must not share the source's
	 * pixels.
	 */
	public BufferedImage cloneBufferedImage(BufferedImage sourceImage);
}
