package se.dradedex.milenix;

import java.util.function.Predicate;

/**
 * Decides which album objects are shown or listed.
 */
@FunctionalInterface
public interface AlbumObjectFilter extends Predicate<AlbumObject> {

    /**
     * Lets every object through.
     */
    AlbumObjectFilter ALL = ao -> true;
}
