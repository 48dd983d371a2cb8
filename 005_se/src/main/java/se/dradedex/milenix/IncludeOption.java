/*
 * Declares two include options, EXCLUDED and HIDDEN, with no further behaviour.
 */
package se.dradedex.milenix;

public enum IncludeOption {
		EXCLUDED,
		HIDDEN
	}
