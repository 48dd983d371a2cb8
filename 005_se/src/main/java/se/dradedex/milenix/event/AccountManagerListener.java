package se.dradedex.milenix.event;

import java.util.EventListener;

/**
 * Told when accounts are added, removed or changed.
 */
@FunctionalInterface
public interface AccountManagerListener extends EventListener {

    void accountListUpdated();
}
