package net.milenix.util;

/**
 * A piece of work for a MonitoredWorkQueue that may throw.
 */
@FunctionalInterface
public interface Task {
	void call() throws Exception;
}
