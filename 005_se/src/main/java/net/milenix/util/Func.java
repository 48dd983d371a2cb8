package net.milenix.util;

/**
 * A function from A to R that may throw.
 */
@FunctionalInterface
public interface Func<A, R> {
	R apply(A a) throws Exception;
}
