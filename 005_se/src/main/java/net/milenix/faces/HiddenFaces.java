package net.milenix.faces;

import se.dradedex.milenix.Msg;

/**
 * Which faces are hidden from display.
 */
public enum HiddenFaces {

    EXCLUDED,

    UNNAMED,

    ALL;

    @Override
    public String toString() {
        // The label is the message for "hiddenFaces." plus the lower-case constant name, so
        // renaming a constant changes its key.
        return Msg.get("hiddenFaces." + name().toLowerCase());
    }
}
