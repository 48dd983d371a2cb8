package se.dradedex.util;

import java.util.List;

/**
 * A list whose content can be saved and restored as strings.
 */
public interface PersistentList {
	List<String> getContent();

	void setContent(List<String> content);
}
