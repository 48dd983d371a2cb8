package se.dradedex.milenix.event;

import java.util.EventListener;

/**
 * Receives the main window's skin and style events. The methods do nothing, so a subclass
 * overrides only those it needs.
 */
public class MileNixAdapter implements EventListener {

    public void skinChanged(MileNixEvent e) {
        // Nothing by default
    }

    public void skinLoaded(MileNixEvent e) {
        // Nothing by default
    }

    public void styleChanged(MileNixEvent e) {
        // Nothing by default
    }

    public void skinUIDisplayed(MileNixEvent e) {
        // Nothing by default
    }

    public void skinUIHidden(MileNixEvent e) {
        // Nothing by default
    }
}
