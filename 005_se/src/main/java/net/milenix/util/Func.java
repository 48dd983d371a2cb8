package net.milenix.util;

/**
 * A function from A to R.
 */
@FunctionalInterface
public interface Func<A, R> {
	R apply(A a);
}
