package net.milenix.filterManager;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * A class that implements this interface can be contacted by FilterManager for
 * relevant tasks.
 *
 */
public interface FilterManagerFriend {
	/**
	 * When the preview image is being scaled to the screen, FilterManager
	 * needs to know this. So this is a callback method.
	 * 
	 * @param image The unscaled image
	 * @return The scaled image
	 */
	public BufferedImage scaleImage(BufferedImage image);
	/**
	 * When the filter manager menu has been closed, this method is called
	 */
	public void filterMenuClosed(BufferedImage biOut, boolean shouldShowBusyCursor);
	/**
	 * Sets the image on the preview panel
	 * 
	 * @param image
	 */
	public void setImage(BufferedImage image);
	/**
	 * Returns the GUI component that displays the image.
	 */
	public JComponent getImageComponent();
}
