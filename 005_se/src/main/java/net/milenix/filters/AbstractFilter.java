package net.milenix.filters;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import se.dradedex.milenix.MileNixFilter;

/**
 * Base of the album effects: filters with a settings component that report changes of their
 * properties. An effect says whether it applies to the closeups, the thumbnails or both.
 */
public abstract class AbstractFilter implements MileNixFilter {

    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private boolean closeups;
    private boolean thumbnails;

    /**
     * An effect applied to both the closeups and the thumbnails.
     */
    public AbstractFilter() {
        this(true, true);
    }

    public AbstractFilter(boolean closeups, boolean thumbnails) {
        this.closeups = closeups;
        this.thumbnails = thumbnails;
    }

    public boolean isCloseups() {
        return closeups;
    }

    public void setCloseups(boolean closeups) {
        boolean old = this.closeups;
        this.closeups = closeups;
        changeSupport.firePropertyChange("closeups", old, closeups);
    }

    public boolean isThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(boolean thumbnails) {
        boolean old = this.thumbnails;
        this.thumbnails = thumbnails;
        changeSupport.firePropertyChange("thumbnails", old, thumbnails);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
