package net.milenix.faces;

import java.util.Locale;

import se.dradedex.milenix.Msg;

/**
 * How certain a face's stored name must be before it is used.
 */
public enum NameSelection {

    /** Only names the user has confirmed. */
    CONFIRMED,

    /** Names recognized with confidence. */
    CONFIDENT;

    /** True when the given region's name should be used. */
    public boolean accepts(FaceRegion r) {
        // An unnamed region is never accepted, whether or not it is confirmed or confident.
        return r.isNamed() && (this == CONFIRMED ? r.isApproved() : r.isConfident());
    }

    @Override
    public String toString() {
        return Msg.get("nameSelection." + name().toLowerCase(Locale.ROOT));
    }
}
