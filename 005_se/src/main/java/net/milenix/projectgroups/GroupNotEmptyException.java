package net.milenix.projectgroups;

import se.dradedex.milenix.Msg;

/**
 * A group that still lists projects or groups cannot be deleted.
 */
@SuppressWarnings("serial")
public class GroupNotEmptyException extends Exception {

    public GroupNotEmptyException() {
        super(Msg.get("ui.groupNotEmpty"));
    }
}
