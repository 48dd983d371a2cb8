package net.milenix.util;

import java.util.ArrayList;

/**
 * An ArrayList whose type says that it has not been sorted yet.
 */
public class UnorderedArrayList<E> extends ArrayList<E> {
}
