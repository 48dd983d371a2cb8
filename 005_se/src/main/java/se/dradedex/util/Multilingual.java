package se.dradedex.util;

/**
 * A component that refreshes its own texts when the user picks another language.
 */
public interface Multilingual {
	void languageUpdated();
}
