package net.milenix.util;

/**
 * An operation on one object that may throw.
 */
@FunctionalInterface
public interface Operation<T> {
	void accept(T t) throws Exception;
}
