package net.milenix.filterManager;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.swing.JPanel;

/**
 * Filters live in a FilterList, which is serializable and is deep-copied through XMLEncoder, so a
 * filter's settings must survive both. Only new filters get init(); a listed filter is reopened
 * without it. setFilterManager is called on every opening, before setPreviewImage. A filter
 * reporting both prescale and postscale runs only before scaling. dispose is reached through
 * FilterList.disposeAll, undone filters included.
 */
public interface MileNixImageFilter extends Serializable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
	/**
	 * Do initialization.
	 */
	public void init();
	/**
	 * This JPanel shall display the GUI controls for the filter.
	 */
	public JPanel getControls();
	/**
	 * This method is called every time the previewImage has been changed, or when
	 * the controls for the image are manipulated.
	 * 
	 * @param previewImage In
	 * @return previewImage Out
	 */
	public BufferedImage renderImage(BufferedImage previewImage);
	/**
	 * Do de-initialization: release resources etc.
	 */
	public void dispose();
	/**
	 * This method is called when the image upon which the filter performs
	 * it's operations has been changed. This could be if the image displayed
	 * to the user has been modified.
	 */
	public void setPreviewImage(BufferedImage previewImage);
	/**
	 * This method is called when the FilterManager is initialized. It has to
	 * be called prior to the actual filter work can be performed, as the filter
	 * may use functionality in FilterManager, for example to set the cursor to
	 * a Busy-cursor.
	 */
	public void setFilterManager(FilterManagerInterface filterManager);
	/**
	 * When in a MileNix thread, a filter registers itself using this method.
	 * If it registers itself as a prescale filter, the filter is applied
	 * before scaling for the final image, otherwise it is applied after
	 * scaling.
	 */
	public boolean isPrescale();
	
	/**
	 * When in a MileNix thread, a filter registers itself using this method.
	 * If it registers itself as a postscale filter, the filter is applied
	 * after scaling for the final image
	 */
	public boolean isPostscale();
	/**
	 * Method that should give a one-line description of the filter.
	 * This will be used in the gui to choose filer for the manipulation.
	 * @return A one line description of the filter.
	 */
	public String getName();
	/**
	 * If the filter has any property that may be used in a filter list,
	 * that property list may be returned here. If this method returns null,
	 * the filter is assumed to not have any properties that need to be
	 * remembered.
	 */
	public FilterProperties getProperties();
}
