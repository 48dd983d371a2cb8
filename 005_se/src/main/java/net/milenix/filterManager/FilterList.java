package net.milenix.filterManager;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class contains a list of filters (tools), and an integer indicating the position
 * of the redo list.
 * 
 * Example: 
 * 
 * filters:
 * tool1
 * tool2
 * tool3
 * tool4
 * 
 * position: 
 * 2
 * 
 * This implies that tool3 and tool4 is in the redo list. They have been undone but at any position
 * the user can perform an undo. If the user at this stage does a tool-operation,
 * tool3 and tool4 will be discarded, and the new tool-operation will be applied at the third tool, 
 * resulting in this:
 * 
 * filter:
 * tool1
 * tool2
 * tool5 (example)
 * 
 * Note that there can also be several items in the filter list without any undo at all:
 * filter:
 * tool1
 * tool2
 * tool3
 * 
 * position:
 * 3
 * 
 * In this case there are obviously no redo's available.
 * 
 *
 */
public class FilterList implements Serializable {

	private static final long serialVersionUID = 779419071601057783L;

	/**
	 * The number of filters in effect; those from index position on form the redo list.
	 * setPosition does not check it, so it can exceed the list size.
	 */
	int position = 0;

	List<MileNixImageFilter> filters;
	
	int versionNumber = 0;
	public final static int VERSION_NUMBER = 1;
	
	public FilterList() {
		filters = new ArrayList<MileNixImageFilter>();
	}

	public int getPosition() {
		// Clamped, so a position past the end reads as the list size.
		return position <= filters.size() ? position : filters.size();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public MileNixImageFilter findExisting(MileNixImageFilter filter) {
		// Only filters in effect are searched. Only an exact class match counts, not a subclass,
		// and the first match is returned.
		for (int i = 0; i < getPosition(); i++) {
			if (filters.get(i).getClass().equals(filter.getClass()))
				return filters.get(i);
		}
		return null;
	}
	
	public List<MileNixImageFilter> getFilters() {
		// This is the live list: changes made through it go straight into this filter list.
		return filters;
	}

	public void setFilters(List<MileNixImageFilter> filters) {
		this.filters = filters;
	}

	/**
	 * Undone filters in the redo list are disposed too.
	 */
	public void disposeAll() {
		for (MileNixImageFilter f : filters) {
			f.dispose();
		}
	}

	public void dropUndone() {
		// Removes from the end so the remaining indices stay valid. It uses the raw position, so
		// nothing is removed when the position is at or past the size.
		for (int i = filters.size() - 1; i >= position; i--)
			filters.remove(i);
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	public static FilterList clone(FilterList fl) {
		return copy(fl);
	}

	public static MileNixImageFilter clone(MileNixImageFilter filter) {
		return copy(filter);
	}

	/**
	 * Deep-copies an object through an XMLEncoder / XMLDecoder round trip.
	 */
	private static <T> T copy(T o)
	{
		if (o == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the encoder flushes the buffered stream, which must happen before its bytes are
		// read below.
		try (XMLEncoder e = new XMLEncoder(new BufferedOutputStream(bos)))
		{
			e.writeObject(o);
		}
		try (XMLDecoder d = new XMLDecoder(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray()))))
		{
			// Only what XMLEncoder writes survives the copy: the bean properties with getters and
			// setters.
			return (T) d.readObject();
		}
	}
}
