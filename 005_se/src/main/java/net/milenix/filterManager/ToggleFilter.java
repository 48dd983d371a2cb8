package net.milenix.filterManager;

/**
 * Marker interface for toggle filters.
 */
public interface ToggleFilter {
}
