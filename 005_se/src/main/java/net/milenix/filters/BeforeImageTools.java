package net.milenix.filters;

/**
 * Marks an image filter as one that runs before the Image Tools.
 */
public interface BeforeImageTools {
}
