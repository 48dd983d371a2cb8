package se.dradedex.milenix.event;

import java.util.EventObject;

/**
 * An event of the main window, such as a skin or style change.
 */
public class MileNixEvent extends EventObject {

    public MileNixEvent(Object source) {
        super(source);
    }
}
