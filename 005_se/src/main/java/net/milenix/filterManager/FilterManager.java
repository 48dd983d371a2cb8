package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.dradedex.util.BeanBinder;
import se.dradedex.util.GraphicsUtilities;

/**
 * The filter manager controls the image filters. This class acts as a 
 * central repository for all image filters used for an image.
 * 
 */
public class FilterManager implements FilterManagerInterface {

	// Callbacks into the hosting application.
	FilterManagerFriend friend;
	
	/**
	 * Built only when there is a friend; without one, getFilterManagerControls returns null.
	 */
	FilterManagerUI filterManagerUI;

	
	// What is stored with the image.
	private FilterList filterList;
	
	// The pipeline the filter list describes, rebuilt whenever that list is
	// replaced.
	private FilterPipeline pipeline;

	// The input image
	private BufferedImage inputImage;

	// The image with filters applied
	private BufferedImage filteredImage;

	/**
	 * The filter opened most recently. It stays set after apply or cancel.
	 */
	MileNixImageFilter openedFilter;

	boolean alreadyUsed = false;

	// Whether a filter has been opened and not yet applied or cancelled. The
	// state of a stateful filter at opening is remembered so closing can tell
	// whether anything changed.
	private boolean open;
	private Object openState;

	// A deep copy of an already listed filter that cannot express its state,
	// taken when it is opened; cancel puts it back into the list.
	private MileNixImageFilter openCopy;
	
	public FilterManager(FilterManagerFriend friend) {
		this.friend = friend;
		if (friend != null)
			filterManagerUI = new FilterManagerUI(this);
	}

	public BufferedImage setImage(BufferedImage bi, FilterList filterList)
	{
		if (filterList == null)
		{
			setFilterList(new FilterList());
			// A fresh list carries the current version number; a list passed in keeps its own.
			getFilterList().setVersionNumber(FilterList.VERSION_NUMBER);
		}
		else
			setFilterList(filterList);
		
		this.inputImage = bi;
	    // setFilterList above must come first, because render reads the pipeline it builds. With
	    // scale set, this needs a friend.
	    filteredImage = render(bi, true, null);
		return filteredImage;
	}

	public BufferedImage getImage()
	{
		return inputImage;
	}
	
	public FilterList getFilterList()
	{
		return filterList;
	}
	
	public void setFilterList(FilterList filterList)
	{
		this.filterList = filterList;
		// The pipeline reads the list on every call, so it only needs rebuilding when the list
		// object itself is replaced.
		pipeline = new FilterPipeline(filterList);
	}
	
	public boolean hasFiltersInList()
	{
		return filterList != null && !filterList.getFilters().isEmpty();
	}
	
	/**
	 * Calculate the resulting size of an image, after all prescale filters 
	 * have been applied.
	 * 
	 * @param dim The original size of the image
	 * @return The size after the image has been modified by prescale filters
	 */
	public Dimension getPrescaleFilteredSize(Dimension dim)
	{
		return pipeline.getPrescaleFilteredSize(dim);
	}

	/**
	 * Calculate the resulting size of an image, after all postscale filters
	 * have been applied. This is to give the correct size on the Save As
	 * dialog.
	 * 
	 * @param dim The size of the image before postscale filters
	 * @return The size after the image has been modified by postscale filters
	 */
	public Dimension getPostscaleFilteredSize(Dimension dim)
	{
		return pipeline.getPostscaleFilteredSize(dim);
	}

	/**
	 * Runs the pipeline over one image: prescale filters, then the friend's
	 * scaling when scale is set, then postscale filters.
	 * <p>
	 * skip leaves one filter's own contribution out and keeps everything else.
	 */
	private BufferedImage render(BufferedImage image, boolean scale, MileNixImageFilter skip)
	{
		BufferedImage im = image;
		if (pipeline.hasPrescaleFilters())
			im = pipeline.processPrescaleFilters(cloneBufferedImage(im), f -> f != skip);
		if (scale)
			im = friend.scaleImage(im);
		if (pipeline.hasPostscaleFilters())
			im = pipeline.processPostscaleFilters(cloneBufferedImage(im), f -> f != skip);
		return im;
	}

	public MileNixImageFilter addFilter(MileNixImageFilter filter) {
		return addFilter(filter, null);
	}

	/**
	 * Activate a filter for the image.
	 * This method performs all needed initialization, and takes away
	 * any old controls on the GUI-screen.
	 *
	 * previous - the filter most recently adjusted, so its progress can be
	 * carried over when the user chooses a different tool of the same kind.
	 */
	public MileNixImageFilter addFilter(MileNixImageFilter filter, MileNixImageFilter previous)
	{
		// If this is a neither prescale or postscale, it is not useful here
		if (!filter.isPrescale() && !filter.isPostscale())
			return filter;
		
		// Only prescale or postscale filters get here; any other filter is returned above
		// unopened, and the open filter is left as it was.
		MileNixImageFilter existing = getFilterList().findExisting(filter);
		// Adjust a filter of the same class already in the list rather than
		// open a second instance alongside it.
		alreadyUsed = existing != null;
		openedFilter = alreadyUsed ? existing : filter;

		// A listed filter that cannot express its state is copied whole, so
		// cancel can put it back as it was.
		openCopy = alreadyUsed && !(openedFilter instanceof StatefulFilter)
			? FilterList.clone(openedFilter) : null;

		// A listed filter keeps its settings and is not initialized again. Its copy is taken
		// above, before its controls are touched.
		if (alreadyUsed)
		{
			JComponent controls = openedFilter.getControls();
			if (controls != null)
				BeanBinder.getProperties(openedFilter, controls);
		}
		else
		{
			openedFilter.init();
		}
		
		// Set before the preview image, so the filter can already reach the manager at that point.
		openedFilter.setFilterManager(this);

		// A listed filter, or a new prescale filter with postscale filters in
		// the list, previews on the unscaled pipeline output without its own
		// contribution; any other new filter previews on the displayed image.
		if (alreadyUsed || (openedFilter.isPrescale() && pipeline.hasPostscaleFilters()))
			openedFilter.setPreviewImage(render(inputImage, false, openedFilter));
		else
			openedFilter.setPreviewImage(filteredImage);

		// A different tool of the same kind, primed with what the last one was
		// drawing when the user chose it.
		if (previous != null && previous != openedFilter && previous.getClass() == openedFilter.getClass()
				&& openedFilter instanceof StatefulFilter)
		{
			((StatefulFilter) openedFilter).continueFrom(previous);
		}

		// Set last, after priming, so a state carried over from the previous tool counts as
		// unchanged.
		open = true;
		openState = openedFilter instanceof StatefulFilter ? ((StatefulFilter) openedFilter).state() : null;

		return openedFilter;
	}

	/**
	 * Whether the open tool differs from when it was opened.
	 * <p>
	 * A tool that cannot express its state always counts as changed.
	 */
	public boolean isChanged()
	{
		if (!open)
			return false;
		return !(openedFilter instanceof StatefulFilter)
			|| !Objects.equals(((StatefulFilter) openedFilter).state(), openState);
	}

	/**
	 * Whether an adjustment is waiting to be applied or put back.
	 */
	public boolean isOpen()
	{
		return open;
	}

	/**
	 * Add the new filter to the filter list, and apply the filter to the image.
	 * An OK or Apply. Afterwards the panel is cleared. 
	 * <p>
	 * An editable filter without parts is removed from the list if it was
	 * there, and otherwise not added.
	 * <p>
	 * For a tool that can express state: an unchanged tool that was already
	 * listed, or an unchanged new tool on an implicit close, or a new tool that
	 * is neutral, is not applied. A listed tool that has become neutral is
	 * removed from the list.
	 * <p>
	 * A tool that cannot express state is always applied.
	 * <p>
	 * Called by the Apply button with explicit set, and by close() without.
	 */
	public void apply(boolean explicit)
	{
		if (!open)
			return;
		// Cleared before any friend callback, so an apply or close reached from there returns at
		// once.
		open = false;
		openCopy = null;

		if (openedFilter instanceof EditableFilter && !((EditableFilter) openedFilter).hasParts())
		{
			// Nothing to show: a listed filter is removed, a new one is simply
			// not added.
			if (alreadyUsed)
			{
				removeFromList(openedFilter);
				friend.filterMenuClosed(null, true);
			}
			else
			{
				friend.filterMenuClosed(filteredImage, false);
			}
			return;
		}

		if (openedFilter instanceof StatefulFilter)
		{
			StatefulFilter tool = (StatefulFilter) openedFilter;
			boolean changed = !Objects.equals(tool.state(), openState);
			// Skipped when the tool is unchanged and listed, unchanged on an implicit close, or
			// neutral and new. An explicit Apply of an unchanged, non-neutral new tool still adds
			// it.
			if ((!changed && (alreadyUsed || !explicit)) || (tool.isNeutral() && !alreadyUsed))
			{
				// Nothing to apply; the displayed image stays as it is.
				friend.filterMenuClosed(filteredImage, false);
				return;
			}

			if (tool.isNeutral())
			{
				// A listed tool that no longer does anything leaves the list.
				removeFromList(openedFilter);
				friend.filterMenuClosed(null, true);
				return;
			}

			tool.stored();
		}

		// Redo entries go before the new filter is added at the position. A listed filter is among
		// those in effect, so it survives this.
		filterList.dropUndone();
		if (!alreadyUsed)
		{
			filterList.getFilters().add(openedFilter);
			// Example: two filters at position 2 become three filters at position 3.
			filterList.setPosition(filterList.getPosition() + 1);
		}
        friend.filterMenuClosed(null, true);
	}

	/**
	 * Put back the state the open filter had when it was opened, and close it.
	 * <p>
	 * A listed stateful filter restores its remembered state; a listed filter
	 * without state is replaced in the list by the copy taken when it was
	 * opened. A new filter was never added, so there is nothing to put back.
	 */
	public void cancel()
	{
		// A stateful filter whose opened state was null restores nothing, because it never got a
		// copy either.
		if (open && alreadyUsed && openedFilter instanceof StatefulFilter && openState != null)
		{
			((StatefulFilter) openedFilter).restore(openState);
		}
		else if (open && openCopy != null)
		{
			// Found by equals. If the filter has left the list, the copy is dropped.
			int i = filterList.getFilters().indexOf(openedFilter);
			if (i >= 0)
				filterList.getFilters().set(i, openCopy);
		}
		openCopy = null;
		open = false;
		// The image from before opening is shown again; filteredImage is not re-rendered.
		friend.filterMenuClosed(filteredImage, false);
	}
	
	/**
	 * Handle the implicit side of closing the panel: What happens when
	 * another filter is selected, or the whole window is closed?
	 * For example, if the user modifies the image, and hits
	 * Save As, then he probably wants his changes to the image to be saved.
	 */
	public void close() {
		if (!open)
			return;
		// Any other open filter is cancelled here, so its unapplied changes are lost on an
		// implicit close.
		if (openedFilter instanceof StatefulFilter || openedFilter instanceof EditableFilter)
		{
			// These can tell whether anything changed, so apply() decides.
			apply(false);
		}
		else
		{
			cancel();
		}
	}

	private void removeFromList(MileNixImageFilter filter) {
		// Redo entries go first. The position drops only if the removed filter was in effect.
		// Example: A, B, C at position 3; removing B gives A, C at position 2.
		filterList.dropUndone();
		int i = filterList.getFilters().indexOf(filter);
		if (i >= 0)
		{
			int position = filterList.getPosition();
			filterList.getFilters().remove(i);
			if (i < position)
				filterList.setPosition(position - 1);
		}
	}
	
	/**
	 * filterList stays null until setImage or setFilterList is called.
	 */
	public boolean isUndoPossible() {
		return filterList != null && filterList.getPosition() > 0;
	}

	public boolean isRedoPossible() {
		return filterList != null && filterList.getFilters().size() > filterList.getPosition();
	}

	public void undo() {
		if (isUndoPossible())
			filterList.setPosition(filterList.getPosition() - 1);
	}

	public void redo() {
		if (isRedoPossible())
			filterList.setPosition(filterList.getPosition() + 1);
	}
	
	/**
	 * Get the controls (GUI) for the active filter. This is displayed in the
	 * app.
	 */
	public JPanel getFilterControls() {
		// Needs a filter to have been opened, since openedFilter is null before the first addFilter.
		return openedFilter.getControls();	
	}

	public JPanel getFilterManagerControls() {
		return filterManagerUI;
	}
	
	@Override
	public void setGUIImage(BufferedImage bi) {
		friend.setImage(bi);
	}

	@Override
	public void setCursor(Cursor cursor) {
		// Needs a friend; a manager built with null has none.
		friend.getImageComponent().setCursor(cursor);
	}

	@Override
	public Cursor getCursor() {
		return friend.getImageComponent().getCursor();
	}
	
	@Override
	public BufferedImage cloneBufferedImage(BufferedImage img)
	{
		return GraphicsUtilities.duplicate(img);
	}

}
