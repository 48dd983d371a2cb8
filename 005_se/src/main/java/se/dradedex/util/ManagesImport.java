package se.dradedex.util;

import java.util.Map;

/**
 * A settings user interface that takes variables imported from elsewhere, e.g. a skin UI.
 */
public interface ManagesImport {
	void importVariables(Map<String, Object> variables);
}
