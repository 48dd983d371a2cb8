package se.dradedex.explorer.event;

import java.util.EventObject;
import java.util.List;

/**
 * Tells that the user has rearranged the objects of the explorer, such as by a drag or an
 * ordering of the selection. Carries the objects concerned, or null for all, and a name of the
 * change for the undo history.
 */
@SuppressWarnings("serial")
public class StructureEvent extends EventObject {

    private final transient List<?> objects;

    private final String message;

    public StructureEvent(Object source, List<?> objects, String message) {
        super(source);
        this.objects = objects;
        this.message = message;
    }

    public List<?> getObjects() {
        return objects;
    }

    public String getMessage() {
        return message;
    }
}
