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

	/**
	 * Equal by name, so that a list filled again finds its selected entry.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof NameValue && name.equals(((NameValue<?>) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
