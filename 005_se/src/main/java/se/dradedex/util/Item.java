package se.dradedex.util;

/**
 * A list or combo box entry that shows a label for a value.
 */
public class Item {
	public final Object value;
	public final String label;

	public Item(Object value, String label) {
		this.value = value;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
