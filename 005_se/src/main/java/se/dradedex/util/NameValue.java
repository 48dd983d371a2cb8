package se.dradedex.util;

/**
 * A named value, shown by its name in lists and combo boxes.
 */
public class NameValue<T> {
	public final String name;
	public final T value;

	public NameValue(String name, T value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name;
	}
}
