package net.milenix.filterManager;

import java.io.Serializable;

import javax.swing.Icon;

/**
 * What the program shows of an image tool: its short name for buttons and menus, its icon and a
 * description for tool tips.
 */
public class FilterProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String shortName;
	private final transient Icon icon;
	private final String description;

	public FilterProperties(String shortName, Icon icon, String description) {
		this.shortName = shortName;
		this.icon = icon;
		this.description = description;
	}

	public String getShortName() {
		return shortName;
	}

	public Icon getIcon() {
		return icon;
	}

	/**
	 * The description, or null when there is none.
	 */
	public String getDescription() {
		return description;
	}
}
