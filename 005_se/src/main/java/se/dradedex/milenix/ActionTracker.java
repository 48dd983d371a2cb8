/*
 * Every Action call except actionPerformed goes straight to the wrapped action, so wrapper and
 * wrapped share one state; actionPerformed first sends a trace entry named after the action, then
 * runs the wrapped action with the same event.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * An action that records its use in the usage trace and otherwise is the action it wraps: name,
 * icon, enabled state and property changes are those of the wrapped action.
 */
public class ActionTracker implements Action {

    private final Action action;

    public ActionTracker(Action action) {
        this.action = action;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The trace name falls back from action command to display name to the wrapped class name,
        // so it is never null; an action with only NAME "Open" is traced as "Open".
        Object name = action.getValue(Action.ACTION_COMMAND_KEY);
        if (name == null) {
            name = action.getValue(Action.NAME);
        }
        if (name == null) {
            name = action.getClass().getName();
        }
        // Tracing runs before delegating, so the use is recorded even if the wrapped action
        // throws.
        Tracer.getInstance().trace("action", name);
        action.actionPerformed(e);
    }

    @Override
    public Object getValue(String key) {
        return action.getValue(key);
    }

    @Override
    public void putValue(String key, Object value) {
        // Writes go to the wrapped action, so the wrapper keeps no copy of its own that could get
        // out of step.
        action.putValue(key, value);
    }

    @Override
    public void setEnabled(boolean b) {
        action.setEnabled(b);
    }

    @Override
    public boolean isEnabled() {
        return action.isEnabled();
    }

    @Override
    public boolean accept(Object sender) {
        return action.accept(sender);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        action.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        action.removePropertyChangeListener(listener);
    }
}
